/*
 * The FAQ: the text saved at appContent/faq/text (see Page.textPage).
 */
package com.talnebex.tournament;

import android.os.Bundle;

import com.talnebex.tournament.util.Page;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.textPage(this, "FAQ", "faq");
    }
}
