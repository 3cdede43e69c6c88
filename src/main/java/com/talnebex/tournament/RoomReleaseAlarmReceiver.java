/*
 * Fires at a match's room-release time (RoomReleaseScheduler) and posts the room notification with
 * the room id and password stored on that tournament. The backend releases the room too, so the
 * notification carries one id per match and a repeat replaces it. A tap opens the match.
 */
package com.talnebex.tournament;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.talnebex.tournament.data.FirebaseRepository;
import com.talnebex.tournament.util.NotificationRedirect;

/**
 * One alarm carries one matchId. The tournament is read fresh at delivery time, so the room
 * details reflect what is stored at that moment rather than when the alarm was set.
 */
public class RoomReleaseAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL = "room_release";

    @Override
    public void onReceive(Context context, Intent intent) {
        String matchId = intent.getStringExtra("matchId");
        // Without an id there is nothing to read, so the method returns before goAsync and the
        // broadcast ends at once.
        if (matchId == null || matchId.isEmpty()) return;
        // The application context stays valid after onReceive returns, unlike the receiver's
        // context, and the read completes later.
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive until finish is called. The finally block calls finish
        // even when the read fails or notify throws.
        PendingResult pending = goAsync();
        FirebaseRepository.tournaments().child(matchId).get().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful() && task.getResult() != null) notify(app, matchId, task.getResult());
            } finally {
                pending.finish();
            }
        });
    }

    private static void notify(Context context, String matchId, DataSnapshot match) {
        Object roomId = match.child("roomId").getValue();
        Object password = match.child("roomPassword").getValue();
        // No notification is posted until a room id is stored. A missing password shows as an
        // empty value.
        if (roomId == null || String.valueOf(roomId).trim().isEmpty()) return;
        Object title = match.child("title").getValue();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channels exist only from Android O onward. Creating a channel whose id already exists
        // does not add a second one, so this can safely run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Room release",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(NotificationRedirect.EXTRA_TYPE, NotificationRedirect.TYPE_MATCH)
                .putExtra(NotificationRedirect.EXTRA_ID, matchId);
        // The match id's hash is the request code, so each match gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes that match's extras.
        PendingIntent tap = PendingIntent.getActivity(context, matchId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The same hash is the notification id, so a second release of the same match replaces the
        // first notification instead of stacking a new one.
        manager.notify(matchId.hashCode(), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Room released" + (title == null ? "" : ": " + title))
                .setContentText("Room ID: " + roomId + "  •  Password: " + (password == null ? "" : password))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
