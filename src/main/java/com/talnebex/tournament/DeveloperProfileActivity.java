/*
 * The developer page: the text saved at appContent/developer/text (see Page.textPage).
 */
package com.talnebex.tournament;

import android.os.Bundle;

import com.talnebex.tournament.util.Page;

public class DeveloperProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.textPage(this, "Developer", "developer");
    }
}
