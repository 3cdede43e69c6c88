package com.talnebex.tournament;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RoomReleaseAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
