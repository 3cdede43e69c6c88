/*
 * Opens the support and social links the admin configures under appConfig/profile.
 */
package com.talnebex.tournament;

import android.content.Context;
import android.widget.Toast;

import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.AppStatus;
import com.talnebex.tournament.util.FancyText;

public final class SupportLinks {

    private SupportLinks() {}

    /** The customer-support chat link (a Telegram handle or URL). */
    public static void openTelegramSupport(Context context) {
        openConfiguredLink(context, "supportUrl", "Support");
    }

    /** Reads appConfig/profile/{configKey} once and opens it; label names it when it is missing. */
    public static void openConfiguredLink(Context context, String configKey, String label) {
        String missing = label + " link is not available right now.";
        if (!FirebaseRepository.isReady(context)) {
            FancyText.toast(context, missing, Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseRepository.appConfig().child("profile").child(configKey).get()
                .addOnSuccessListener(snapshot -> {
                    Object link = snapshot.getValue();
                    if (link == null || String.valueOf(link).trim().isEmpty()) {
                        FancyText.toast(context, missing, Toast.LENGTH_SHORT).show();
                    } else {
                        AppStatus.openLink(context, String.valueOf(link));
                    }
                })
                .addOnFailureListener(e -> FancyText.toast(context, missing, Toast.LENGTH_SHORT).show());
    }
}
