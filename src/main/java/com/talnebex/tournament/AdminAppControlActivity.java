/*
 * Builds an admin form in code with two cards, one for maintenance mode and one for the update
 * notice, and saves each card to its own child ("maintenance" or "update") of AppStatus.ref().
 * onCreate creates every view through the card, toggle and field helpers and keeps the inputs in
 * fields, then calls load() to fill them from AppStatus.fetch. Each save button sends the card's
 * whole node as one map, stamped with server time, then shows a toast and logs the change. The
 * preview buttons open MaintenanceActivity or the update dialog without writing anything.
 */
package com.talnebex.tournament;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.FancyText;
import com.talnebex.tournament.util.StatusUi;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Admin screen for the maintenance mode and the update notice, both saved
 * under AppStatus.ref().
 */
public class AdminAppControlActivity extends BaseActivity {

    /**
     * Kept as fields because load(), both save methods and previewUpdate() read or write these
     * views long after onCreate has returned.
     */
    private Switch mSwitch, uSwitch, uForce;
    private EditText mTitle, mMessage, mEta, mContact;
    private EditText uName, uCode, uTitle, uDesc, uLink, uAdminLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ScrollView takes a single child, so every section goes into the vertical root. The
        // root gets extra bottom padding (32dp against 16dp) so the last button can scroll clear
        // of the screen edge.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(StatusUi.CANVAS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = StatusUi.dp(this, 16);
        root.setPadding(pad, pad, pad, StatusUi.dp(this, 32));
        scroll.addView(root);
        setContentView(scroll);

        TextView back = StatusUi.text(this, "Back", 14, StatusUi.BLUE, true);
        back.setPadding(0, 0, 0, StatusUi.dp(this, 8));
        back.setOnClickListener(v -> finish());
        root.addView(back);

        root.addView(StatusUi.text(this, "Maintenance and update", 24, StatusUi.INK, true));
        TextView sub = StatusUi.text(this, "Control what players and admins see. Changes go live within seconds.", 13, StatusUi.MUTED, false);
        sub.setPadding(0, StatusUi.dp(this, 4), 0, StatusUi.dp(this, 14));
        root.addView(sub);

        // ---------------- Maintenance card ----------------
        LinearLayout m = card(root, R.drawable.ic_status_maintenance, StatusUi.AMBER, StatusUi.AMBER_TINT,
                "Maintenance mode", "Players see a full-screen notice and cannot use the app. Admin app can continue.");
        // Each helper appends to the end of its card, so the order of these calls is the on-screen
        // order of the controls.
        mSwitch = toggle(m, "Maintenance is ON");
        mTitle = field(m, "Title (e.g. We'll be right back)", false);
        mMessage = field(m, "Message shown to players", true);
        mEta = field(m, "Expected back (e.g. Today 6:00 PM)", false);
        mContact = field(m, "Support link (optional, Telegram / URL)", false);
        mContact.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        TextView mSave = StatusUi.button(this, "Save maintenance", StatusUi.AMBER, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) mSave.getLayoutParams()).topMargin = StatusUi.dp(this, 14);
        mSave.setOnClickListener(v -> saveMaintenance());
        m.addView(mSave);
        TextView mPrev = StatusUi.button(this, "Preview screen", 0xFFFFFFFF, StatusUi.INK, StatusUi.LINE);
        ((LinearLayout.LayoutParams) mPrev.getLayoutParams()).topMargin = StatusUi.dp(this, 8);
        // Only opens MaintenanceActivity with the extra canBypass=true. Nothing is saved, and the
        // form fields are not passed along.
        mPrev.setOnClickListener(v -> {
            Intent i = new Intent(this, MaintenanceActivity.class);
            i.putExtra("canBypass", true);
            startActivity(i);
        });
        m.addView(mPrev);

        // ---------------- Update notice card ----------------
        LinearLayout u = card(root, R.drawable.ic_status_update, StatusUi.BLUE, StatusUi.BLUE_TINT,
                "Update notice", "Shown inside older installed versions. Apps with a version code lower than the one below get the notice.");
        uSwitch = toggle(u, "Update notice is ON");
        uForce = toggle(u, "Force update (cannot be skipped)");
        uName = field(u, "New version name (e.g. 2026.10.09-1830)", false);
        uCode = field(u, "New version code (number)", false);
        uCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // The installed code and name are read once, when the screen is built, and shown as a
        // reference for the value typed below.
        TextView codeHelp = StatusUi.text(this, "This admin build: code " + AppStatus.installedCode(this)
                + "  (" + AppStatus.installedName(this) + "). If you build user and admin together in one "
                + "Gradle command they share the same code.", 12, StatusUi.MUTED, false);
        codeHelp.setPadding(0, StatusUi.dp(this, 4), 0, 0);
        u.addView(codeHelp);
        TextView use = StatusUi.text(this, "Use this build's code", 13, StatusUi.BLUE, true);
        use.setPadding(0, StatusUi.dp(this, 6), 0, 0);
        // Always overwrites the code field, but fills the name only when it is blank. The name has
        // every "-admin" removed, so an installed name of "1.4-admin" becomes "1.4".
        use.setOnClickListener(v -> {
            uCode.setText(String.valueOf(AppStatus.installedCode(this)));
            if (uName.getText().toString().trim().isEmpty())
                uName.setText(AppStatus.installedName(this).replace("-admin", ""));
        });
        u.addView(use);
        uTitle = field(u, "Title (e.g. New update available)", false);
        uDesc = field(u, "Description / what's new (one point per line)", true);
        uLink = field(u, "Player app download link (APK / Play Store)", false);
        uLink.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        uAdminLink = field(u, "Admin app download link (optional)", false);
        uAdminLink.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        TextView uSave = StatusUi.button(this, "Publish update notice", StatusUi.BLUE, 0xFFFFFFFF, 0);
        ((LinearLayout.LayoutParams) uSave.getLayoutParams()).topMargin = StatusUi.dp(this, 14);
        uSave.setOnClickListener(v -> saveUpdate());
        u.addView(uSave);
        TextView uPrev = StatusUi.button(this, "Preview dialog", 0xFFFFFFFF, StatusUi.INK, StatusUi.LINE);
        ((LinearLayout.LayoutParams) uPrev.getLayoutParams()).topMargin = StatusUi.dp(this, 8);
        uPrev.setOnClickListener(v -> previewUpdate());
        u.addView(uPrev);

        // Must come after every input field is assigned, because the fetch callback writes into
        // all of them.
        load();
    }

    // ---------------- UI builders ----------------

    private LinearLayout card(LinearLayout parent, int iconRes, int accent, int tint, String title, String hint) {
        // Builds a white box with a 12-radius border. Its header row holds a 44 badge and a text
        // column with weight 1, so the title and hint take all the width the badge leaves. The
        // card is returned so callers can append controls below the header, and a 14dp bottom
        // margin separates it from the next card.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = StatusUi.dp(this, 16);
        c.setPadding(p, p, p, p);
        c.setBackground(StatusUi.box(0xFFFFFFFF, 12, StatusUi.LINE, this));
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(StatusUi.badge(this, iconRes, accent, tint, 44));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(StatusUi.dp(this, 12), 0, 0, 0);
        col.addView(StatusUi.text(this, title, 17, StatusUi.INK, true));
        col.addView(StatusUi.text(this, hint, 12, StatusUi.MUTED, false));
        head.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c.addView(head);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = StatusUi.dp(this, 14);
        parent.addView(c, lp);
        return c;
    }

    private Switch toggle(LinearLayout parent, String label) {
        // Adds a labelled Switch at the end of the parent. The top padding of 12dp separates it
        // from the control above.
        Switch sw = new Switch(this);
        sw.setText(label);
        sw.setTextSize(15);
        sw.setTextColor(StatusUi.INK);
        sw.setPadding(0, StatusUi.dp(this, 12), 0, StatusUi.dp(this, 4));
        parent.addView(sw);
        return sw;
    }

    private EditText field(LinearLayout parent, String hint, boolean multiline) {
        // A multiline field shows at least 3 lines with text anchored at the top and accepts line
        // breaks. Any other field is forced to a single line. Every field is full width with a
        // 10dp top margin.
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(14);
        e.setTextColor(StatusUi.INK);
        e.setHintTextColor(0xFF9CA3AF);
        e.setBackground(StatusUi.box(0xFFF9FAFB, 8, StatusUi.LINE, this));
        int p = StatusUi.dp(this, 12);
        e.setPadding(p, p, p, p);
        if (multiline) {
            e.setMinLines(3);
            e.setGravity(Gravity.TOP);
            e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            e.setSingleLine(true);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = StatusUi.dp(this, 10);
        parent.addView(e, lp);
        return e;
    }

    // ---------------- Data ----------------

    private void load() {
        // If the repository is not ready, nothing is fetched and every field keeps only its hint.
        // A save made in that state writes empty strings and false flags.
        if (!FirebaseRepository.isReady(this)) return;
        AppStatus.fetch(this, s -> {
            // A null state leaves the form exactly as built. Only a toast reports the failure.
            if (s == null) {
                FancyText.toast(this, "Could not load current settings.", Toast.LENGTH_SHORT).show();
                return;
            }
            mSwitch.setChecked(s.mEnabled);
            mTitle.setText(s.mTitle);
            mMessage.setText(s.mMessage);
            mEta.setText(s.mEta);
            mContact.setText(s.mContact);
            uSwitch.setChecked(s.uEnabled);
            uForce.setChecked(s.uForce);
            uName.setText(s.uName);
            // A code of 0 or below is shown as an empty field, so the hint appears instead of "0".
            uCode.setText(s.uCode > 0 ? String.valueOf(s.uCode) : "");
            uTitle.setText(s.uTitle);
            uDesc.setText(s.uDesc);
            uLink.setText(s.uLink);
            uAdminLink.setText(s.uAdminLink);
        });
    }

    /**
     * All saved text goes through this method, so stored values never have leading or trailing
     * spaces. A blank field is stored as "".
     */
    private static String trimmedText(EditText e) {
        return e.getText().toString().trim();
    }

    /**
     * setValue replaces the whole "maintenance" node with this map, so any child not listed here
     * is removed on every save.
     */
    private void saveMaintenance() {
        Map<String, Object> m = new HashMap<>();
        m.put("enabled", mSwitch.isChecked());
        m.put("title", trimmedText(mTitle));
        m.put("message", trimmedText(mMessage));
        m.put("eta", trimmedText(mEta));
        m.put("contactUrl", trimmedText(mContact));
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time in milliseconds, so the stamp does not depend on the device clock.
        m.put("updatedAt", ServerValue.TIMESTAMP);
        AppStatus.ref().child("maintenance").setValue(m)
                .addOnSuccessListener(x -> {
                    // The switch and title are read again when the write succeeds, not captured
                    // when the button was tapped.
                    FancyText.toast(this, mSwitch.isChecked()
                            ? "Maintenance mode is ON." : "Maintenance mode is OFF.", Toast.LENGTH_SHORT).show();
                    FirebaseRepository.logActivity(
                            "Maintenance mode " + (mSwitch.isChecked() ? "ON" : "OFF"),
                            "platform", trimmedText(mTitle));
                })
                .addOnFailureListener(e ->
                        FancyText.toast(this, e.getMessage(), Toast.LENGTH_LONG).show());
    }

    private void saveUpdate() {
        // The code stays 0 when the field is empty or not a whole number. For example, "abc" gives
        // 0, while "-5" parses to -5.
        long code = 0;
        try {
            code = Long.parseLong(trimmedText(uCode));
        } catch (NumberFormatException ignored) {
        }
        // Both checks apply only while the notice is switched on. Turning it off saves even with
        // no code or link, and the stored code can then be 0 or negative; load() shows such a code
        // as blank.
        if (uSwitch.isChecked() && code <= 0) {
            FancyText.toast(this, "Enter the new version code first.", Toast.LENGTH_LONG).show();
            return;
        }
        if (uSwitch.isChecked() && trimmedText(uLink).isEmpty()) {
            FancyText.toast(this, "Enter the player app download link.", Toast.LENGTH_LONG).show();
            return;
        }
        // As with maintenance, setValue replaces the whole "update" node, so it holds exactly
        // these nine children after the save.
        Map<String, Object> u = new HashMap<>();
        u.put("enabled", uSwitch.isChecked());
        u.put("force", uForce.isChecked());
        u.put("versionName", trimmedText(uName));
        u.put("versionCode", code);
        u.put("title", trimmedText(uTitle));
        u.put("description", trimmedText(uDesc));
        u.put("link", trimmedText(uLink));
        u.put("adminLink", trimmedText(uAdminLink));
        u.put("updatedAt", ServerValue.TIMESTAMP);
        // The lambda needs an effectively final copy, because the try block may reassign code.
        long finalCode = code;
        AppStatus.ref().child("update").setValue(u)
                .addOnSuccessListener(x -> {
                    FancyText.toast(this, uSwitch.isChecked()
                            ? "Update notice published." : "Update notice turned off.", Toast.LENGTH_SHORT).show();
                    FirebaseRepository.logActivity(
                            "Update notice " + (uSwitch.isChecked() ? "published" : "off"),
                            "platform", trimmedText(uName) + " / " + finalCode);
                })
                .addOnFailureListener(e ->
                        FancyText.toast(this, e.getMessage(), Toast.LENGTH_LONG).show());
    }

    private void previewUpdate() {
        // Builds a fresh State from the unsaved form values, using only force, name, title and
        // description. The link is passed separately. The enabled switch and version code are not
        // set, so the preview shows whatever their values are.
        // A forced dialog offers no way to close it, so the preview is made cancelable.
        AppStatus.State s = new AppStatus.State();
        s.uForce = uForce.isChecked();
        s.uName = trimmedText(uName);
        s.uTitle = trimmedText(uTitle);
        s.uDesc = trimmedText(uDesc);
        StatusUi.showUpdateDialog(this, s, trimmedText(uLink)).setCancelable(true);
    }
}
