package com.talnebex.tournament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class NotificationsActivity extends BaseActivity {

    /** Opens the inbox; a context that is not an Activity starts it in a new task. */
    public static void openAll(Context context) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
