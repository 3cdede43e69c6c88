/*
 * The terms and conditions: the text saved at appContent/terms/text (see Page.textPage).
 */
package com.talnebex.tournament;

import android.os.Bundle;

import com.talnebex.tournament.util.Page;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.textPage(this, "Terms & conditions", "terms");
    }
}
