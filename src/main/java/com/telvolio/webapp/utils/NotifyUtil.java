/*
 * Keeps one NotificationManager, one reused builder and one id, so each call updates the same
 * notification. The full notify_progress call sets the icon, texts and intent. The short overload
 * only changes the bar, and notify_progress_ok finishes it.
 */
package com.telvolio.webapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * One progress notification. Every call posts it again under the id given to the constructor.
 */
public class NotifyUtil {
    private NotificationManager notificationManager;
    /**
     * Shared by every call, so settings from an earlier call stay in effect until overwritten.
     */
    private Notification.Builder builder;
    private int notifyId;

    public NotifyUtil(Context context, int id) {
        this.notifyId = id;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(context);
    }

    /**
     * Posts an ongoing notification with a progress bar out of 100. The three flags turn on the
     * default sound, vibration and lights.
     */
    public void notify_progress(PendingIntent pendingIntent, int smallIcon, String ticker, String title, String content, boolean sound, boolean vibrate, boolean lights, int progress) {
        // Bitmask of defaults; for example, sound and lights give DEFAULT_SOUND | DEFAULT_LIGHTS,
        // and all three flags false gives 0.
        int defaults = 0;
        if (sound)
            defaults |= Notification.DEFAULT_SOUND;
        if (vibrate)
            defaults |= Notification.DEFAULT_VIBRATE;
        if (lights)
            defaults |= Notification.DEFAULT_LIGHTS;
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(defaults)
                .setOngoing(true)
                .setProgress(100, progress, false);
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * Only the bar changes; title, text and icon come from the earlier full call, so that call
     * should come first.
     */
    public void notify_progress(int max, int progress, boolean indeterminate) {
        builder.setProgress(max, progress, indeterminate);
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * Shows the notification as finished: the given text, no progress bar, no longer ongoing.
     */
    public void notify_progress_ok(String content) {
        // A maximum and progress of 0 remove the bar, and clearing ongoing lets the user dismiss
        // the notification.
        builder.setContentText(content)
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(notifyId, builder.build());
    }
}
