/*
 * Checks that RoomReleaseScheduler.schedule falls back to an inexact alarm that may fire while
 * idle when exact alarms are not allowed.
 */
package com.talnebex.tournament.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomReleaseSchedulerTest {

    @Test
    public void setsAnInexactAlarmWhenExactAlarmsAreNotAllowed() {
        // Makes the alarm manager report that exact alarms cannot be scheduled, the case this test
        // covers.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Context context = RuntimeEnvironment.getApplication();
        // Schedules a release for id m1 one minute (60,000 ms) ahead.
        RoomReleaseScheduler.schedule(context, "m1", System.currentTimeMillis() + 60_000L);

        // The shadow does not throw as a device does, so the test checks which call was made.
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // A WINDOW_HEURISTIC window length marks an inexact set call rather than an exact one, and
        // the single alarm must also be allowed while idle.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.get(0).getWindowLengthMs());
        assertTrue(alarms.get(0).isAllowWhileIdle());
    }
}
