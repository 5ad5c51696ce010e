/*
 * Posts a status-bar notification for a newly found media item, with its title, description and a
 * 250×250 thumbnail fetched through Picasso. Tapping it opens MainActivity with a
 * "FeedsUpdateNotification" extra set to true, and the notification then clears itself.
 */
package com.lanmerix.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.lanmerix.App;
import com.lanmerix.R;
import com.lanmerix.activities.MainActivity;
import com.lanmerix.utils.Utils;
import com.squareup.picasso.Picasso;

import lib.player.MediaBase;

public class FeedsUpdateNotification extends Notification {
    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1000;

    public void notifyNewMedia(MediaBase newMedia) {
        Bitmap bitmap = null;
        // Picasso's get() loads synchronously and blocks the calling thread; any failure leaves
        // bitmap null and the notification shows without a large icon.
        try {
            bitmap = Picasso.with(App.Context())
                    .load(newMedia.thumbnail)
                    .resize(250, 250)
                    .placeholder(R.drawable.ic_item)
                    .get();
        } catch (Exception e) {
        }

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(App.Context())
                            .setSmallIcon(R.drawable.ic_refresh)
                            .setLargeIcon(bitmap)

                        .setContentTitle(newMedia.title)
                            .setContentText(newMedia.description);

            Intent resultIntent = new Intent(App.Context(), MainActivity.class);
            resultIntent.putExtra("FeedsUpdateNotification", true);
            // FLAG_CANCEL_CURRENT drops any earlier matching pending intent, so a tap always
            // carries this intent's extra.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(App.Context(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager mNotificationManager =
                    (NotificationManager) App.Context().getSystemService(Context.NOTIFICATION_SERVICE);

            builder.setContentIntent(resultPendingIntent);
            Notification notification = builder.build();
            // Assignment replaces any flags build() set with auto-cancel alone, which removes the
            // notification once tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        } catch(Exception e) {
            // Errors while building or posting are logged under the class name and dropped.
            Utils.logException(this.getClass().getSimpleName(), e);
        }
    }
}
