/*
 * Posts a reminder notification with the plan text passed in the "if_then_text" extra, then stops
 * itself. Tapping it opens EmergencyButtonNotificationDialog with the text prefixed by "Remember:
 * ". The fixed ID 3 means each new reminder replaces the one before it.
 */
package uk.co.pelribex.impulsepal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class IfThenNotificationService extends Service {

    public IfThenNotificationService(){

    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        int NOTIFICATION_ID = 3;
        // This text becomes both the notification body and, with the prefix, the dialog text.
        String notification_text = intent.getStringExtra("if_then_text");

        Intent resultIntent = new Intent(this, EmergencyButtonNotificationDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("dialog_text", "Remember: " + notification_text);

        // Builds a URI to a sound bundled in the app's raw resources.
        Uri notification_sound_uri = Uri.parse("android.resource://" + this.getPackageName() + "/"
                + R.raw.notification_sound2);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.getApplicationContext())
                        .setSmallIcon(R.drawable.logo_notification)
                        .setContentTitle("Remember your plan")
                        .setContentText(notification_text)
                        .setAutoCancel(true)
                        .setSound(notification_sound_uri)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(resultIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent keeps its
        // identity but takes the newest extras, so the dialog shows the latest plan text.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFICATION_ID identifies this notification, e.g. for NotificationManager.cancel().
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        // The service has nothing to keep running once the notification is posted.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }


}
