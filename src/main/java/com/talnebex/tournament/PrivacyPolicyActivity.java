/*
 * The privacy policy: the text saved at appContent/privacy/text (see Page.textPage).
 */
package com.talnebex.tournament;

import android.os.Bundle;

import com.talnebex.tournament.util.Page;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Page.textPage(this, "Privacy policy", "privacy");
    }
}
