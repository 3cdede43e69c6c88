/*
 * The language page: every language the translator offers, the current one marked; a tap applies
 * the choice through LanguageManager, which closes this page.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnebex.tournament.util.LanguageManager;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = Page.open(this, "Language", true);
        String current = LanguageManager.code();
        for (LanguageManager.Lang lang : LanguageManager.all()) {
            boolean chosen = lang.code.equals(current);
            TextView row = StatusUi.text(this, (chosen ? "✓ " : "") + lang.nativeName + "  ·  " + lang.englishName,
                    16, chosen ? StatusUi.BLUE : StatusUi.INK, chosen);
            int pad = StatusUi.dp(this, 12);
            row.setPadding(0, pad, 0, pad);
            row.setOnClickListener(v -> LanguageManager.choose(this, lang));
            column.addView(row);
        }
    }
}
