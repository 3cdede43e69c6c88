/*
 * Sends the room-release alarm twice for one stored tournament and checks that exactly one
 * notification is posted, with the room ID and password read from the database as its text.
 */
package com.talnebex.tournament;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomReleaseAlarmReceiverTest {

    @Test
    public void alarmPostsTheStoredRoomOnce() {
        TestSupport.reset();
        TestSupport.put("tournaments/m1/title", "Evening Cup");
        TestSupport.put("tournaments/m1/roomId", "778812");
        TestSupport.put("tournaments/m1/roomPassword", "go55");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Intent alarm = new Intent(app, RoomReleaseAlarmReceiver.class).putExtra("matchId", "m1");

        app.sendBroadcast(alarm);
        TestSupport.waitFor(() -> shadowOf(manager).size() == 1);
        // The repeated broadcast must not add a notification. Idling the main looper lets anything
        // it would post run before the count is checked.
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Room ID: 778812  •  Password: go55",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
