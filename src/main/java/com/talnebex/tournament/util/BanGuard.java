/*
 * Checks whether the signed-in user is banned by reading that user's record once from the
 * database. If the status field reads BANNED, it signs the user out, opens the ban screen in a
 * fresh task with the reason, finishes the calling activity and reports true. Every other outcome
 * reports false, including read errors, Firebase failures and having no signed-in user.
 */
package com.talnebex.tournament.util;

import android.app.Activity;
import android.content.Intent;

import com.talnebex.tournament.BannedActivity;
import com.talnebex.tournament.data.FirebaseRepository;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

/**
 * Checagem de banimento: lê users/{uid} direto do RTDB e, se o status for BANNED,
 * desloga o usuário e abre a BannedActivity.
 */
public final class BanGuard {

    private BanGuard() {}

    /**
     * The callback runs at most once per check, and not at all if the activity is finishing when
     * the read completes.
     */
    public interface Callback {
        /** banido: BannedActivity ja foi aberta e a activity finalizada, o caminho chamador deve abortar em silêncio. */
        void onResult(boolean isBanned);
    }

    /**
     * Lê users/{uid} do RTDB. Erro de leitura é fail-open (onResult(false)).
     * Se a activity já estiver finalizando quando a leitura voltar, o callback não é chamado.
     */
    public static void check(Activity activity, Callback callback) {
        FirebaseUser me;
        try {
            // Wrapped because getInstance throws when Firebase is not initialized; that case
            // reports false, as for a user who is not banned.
            me = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Throwable t) {
            callback.onResult(false); // Firebase indisponível: não impede o uso do app
            return;
        }
        if (me == null) {
            callback.onResult(false); // nao logado: nao ha nada pra checar, nao bloqueia quem chama
            return;
        }

        // The read is asynchronous: check returns at once, and the result arrives in this
        // listener.
        FirebaseRepository.users().child(me.getUid()).get().addOnCompleteListener(task -> {
            // Returning here skips the callback, so callers cannot count on it always running.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (!task.isSuccessful() || task.getResult() == null) {
                callback.onResult(false); // erro de leitura: fail-open
                return;
            }
            // A missing status turns into the string "null" through String.valueOf, which is not
            // BANNED. Uppercasing with a fixed locale lets "banned" or "Banned" match on any
            // device.
            String status = String.valueOf(task.getResult().child("status").getValue()).toUpperCase(Locale.ENGLISH);
            if (!"BANNED".equals(status)) {
                callback.onResult(false);
                return;
            }
            Object reason = task.getResult().child("banReason").getValue();
            try {
                FirebaseAuth.getInstance().signOut();
            } catch (Throwable ignored) {
            }
            Intent intent = new Intent(activity, BannedActivity.class);
            // A missing reason is sent as an empty string, never as null.
            intent.putExtra("banReason", reason == null ? "" : String.valueOf(reason));
            // NEW_TASK with CLEAR_TASK removes the existing back stack, so Back cannot return to
            // the app's earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            // Runs after finish so the caller knows to stop its own flow.
            callback.onResult(true);
        });
    }
}
