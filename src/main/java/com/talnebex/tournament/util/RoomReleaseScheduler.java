/*
 * Schedules and cancels a per-match wake-up alarm that broadcasts to RoomReleaseAlarmReceiver with
 * the match id in the "matchId" extra. Both methods build the PendingIntent the same way, using
 * the id's hash as the request code. As a result, cancel reaches the alarm that schedule set, and
 * scheduling the same match again replaces the earlier alarm.
 */
package com.talnebex.tournament.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.talnebex.tournament.RoomReleaseAlarmReceiver;

public final class RoomReleaseScheduler {
    // The alarm fires this long before the scheduled release time.
    private static final long NOTIFICATION_DELIVERY_LEAD_MS = 10_000L;

    private RoomReleaseScheduler() {
    }

    public static void schedule(Context context, String matchId, long releaseAt) {
        long now = System.currentTimeMillis();
        // Blank ids and release times that are not in the future are ignored, so no alarm is set
        // for them.
        if (matchId == null || matchId.trim().isEmpty() || releaseAt <= now) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        PendingIntent pendingIntent = buildPendingIntent(context, matchId);
        // On Android 12 and later, when exact alarms are not allowed, the user is told and sent to
        // the system screen that grants the permission, and the alarm below is set inexact, since
        // the exact call would throw SecurityException. NEW_TASK is needed because the context
        // need not be an Activity.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
        if (!exact) {
            FancyText.toast(context, "Enable \"Alarms & reminders\" for this app in Settings, otherwise auto room-release may fire late.", Toast.LENGTH_LONG).show();
            Intent settings = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
        }

        // Fire 10 s before the release time, but never earlier than now + 100 ms.
        long fireAt = Math.max(now + 100L, releaseAt - NOTIFICATION_DELIVERY_LEAD_MS);
        // With a release 60 s away the alarm fires in 50 s; with one 5 s away, release minus 10 s
        // is already past, so it fires 100 ms from now. RTC_WAKEUP with allow-while-idle can wake
        // the device even in Doze.
        if (exact) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent);
        }
    }

    public static void cancel(Context context, String matchId) {
        if (matchId == null || matchId.trim().isEmpty()) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(buildPendingIntent(context, matchId));
    }

    private static PendingIntent buildPendingIntent(Context context, String matchId) {
        Intent intent = new Intent(context, RoomReleaseAlarmReceiver.class);
        intent.putExtra("matchId", matchId);

        int requestCode = matchId.hashCode();
        // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and IMMUTABLE
        // is required for PendingIntents on Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
