/*
 * The maintenance notice, live from appConfig/status: title, message, expected time back and a
 * contact link. Players wait here until maintenance ends (Back leaves the app); with the extra
 * canBypass (the admin preview) the screen offers to continue instead.
 */
package com.talnebex.tournament;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.ValueEventListener;
import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.Page;
import com.talnebex.tournament.util.StatusUi;

public class MaintenanceActivity extends BaseActivity {

    private boolean canBypass;
    private LinearLayout column;
    private ValueEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canBypass = getIntent().getBooleanExtra("canBypass", false);
        column = Page.open(this, "Maintenance", true);
        render(AppStatus.last());
        listener = AppStatus.listen(this::render);
    }

    private void render(AppStatus.State s) {
        // Once maintenance is over, a waiting player goes back to the app.
        if (s != null && !s.mEnabled && !canBypass) {
            finish();
            return;
        }
        column.removeAllViews();
        column.addView(StatusUi.badge(this, R.drawable.ic_status_maintenance, StatusUi.AMBER, StatusUi.AMBER_TINT, 64));
        String title = s == null || s.mTitle.isEmpty() ? "We'll be right back" : s.mTitle;
        column.addView(StatusUi.text(this, title, 20, StatusUi.INK, true));
        if (s != null && !s.mMessage.isEmpty()) column.addView(StatusUi.text(this, s.mMessage, 14, StatusUi.MUTED, false));
        if (s != null && !s.mEta.isEmpty()) {
            column.addView(StatusUi.pill(this, "Expected back: " + s.mEta, StatusUi.AMBER, StatusUi.AMBER_TINT));
        }
        if (s != null && !s.mContact.isEmpty()) {
            String contact = s.mContact;
            addButton("Contact support", StatusUi.BLUE, v -> AppStatus.openLink(this, contact));
        }
        if (canBypass) addButton("Continue", StatusUi.INK, v -> finish());
    }

    private void addButton(String label, int fill, android.view.View.OnClickListener onClick) {
        TextView button = StatusUi.button(this, label, fill, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).topMargin = StatusUi.dp(this, 14);
        button.setOnClickListener(onClick);
        column.addView(button);
    }

    /** Without canBypass, Back leaves the app rather than returning to the blocked screen. */
    @Override
    public void onBackPressed() {
        if (canBypass) super.onBackPressed();
        else finishAffinity();
    }

    @Override
    protected void onDestroy() {
        AppStatus.unlisten(listener);
        super.onDestroy();
    }
}
