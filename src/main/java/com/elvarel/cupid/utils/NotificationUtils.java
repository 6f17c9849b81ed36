/*
 * Checks whether the app's process is in front by scanning the running processes, and plays the
 * default notification sound through the context given to the constructor.
 */
package com.elvarel.cupid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

import java.util.List;

public class NotificationUtils {
    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    // True unless this app's process is in front.
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
        }
        return true;
    }

    public void playNotificationSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone returns null when no sound can be found, and then nothing plays.
        if (ringtone != null) ringtone.play();
    }
}
