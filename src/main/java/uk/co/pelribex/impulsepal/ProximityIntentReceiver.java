package uk.co.pelribex.impulsepal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

/**
 * Runs when a proximity alert fires. It posts a reminder notification only if the current time
 * falls inside that alert's stored daily window.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent dialog = new Intent(context, EmergencyButtonNotificationDialog.class);
		dialog.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The goal text appears both in the dialog opened from the notification and in the
		// notification body.
		dialog.putExtra("dialog_text", "Remember: " + intent.getExtras().getString("goal"));

		String start_hour = intent.getExtras().getString("start_hour");
		String start_minute = intent.getExtras().getString("start_minute");
		String end_hour = intent.getExtras().getString("end_hour");
		String end_minute = intent.getExtras().getString("end_minute");
		
		// The window bounds arrive as strings. A missing or non-numeric extra makes parseInt throw
		// here.
		int start_hour_int = Integer.parseInt(start_hour);
		int start_minute_int = Integer.parseInt(start_minute);
		int end_hour_int = Integer.parseInt(end_hour);
		int end_minute_int = Integer.parseInt(end_minute);

		Calendar cal_start = Calendar.getInstance();
        // Only hour and minute are replaced. Date, seconds and milliseconds come from now, so both
        // bounds fall on today.
        cal_start.set(Calendar.HOUR_OF_DAY, start_hour_int);
        cal_start.set(Calendar.MINUTE, start_minute_int);
        long start_time = cal_start.getTimeInMillis();

        Calendar cal_end = Calendar.getInstance();
        cal_end.set(Calendar.HOUR_OF_DAY, end_hour_int);
        cal_end.set(Calendar.MINUTE, end_minute_int);
        long end_time = cal_end.getTimeInMillis();


        if(inWindow(start_time, end_time)){
        	NotificationCompat.Builder mBuilder =
        			new NotificationCompat.Builder(context)
        	.setSmallIcon(R.drawable.logo_notification)
        	.setContentTitle("DangerZone Alert")
        	.setContentText("Remember: " + intent.getExtras().getString("goal"))
        	.setAutoCancel(true)
        	.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.danger_zones_sound));
        	
    	
        	// This ensures that navigating backward from the Activity leads out of
        	// your app to the Home screen.
        	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    	
        	// Adds the Intent that starts the Activity to the top of the stack
        	stackBuilder.addNextIntent(dialog);
        	// The alert's id is the request code, so each zone's notification keeps its own goal
        	// text; FLAG_UPDATE_CURRENT refreshes it when the same zone fires again.
        	PendingIntent resultPendingIntent =
        			stackBuilder.getPendingIntent(
        					(int) intent.getExtras().getLong("id"),
        					PendingIntent.FLAG_UPDATE_CURRENT
        					);
        	mBuilder.setContentIntent(resultPendingIntent);
        	NotificationManager mNotificationManager =
        			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// The id allows you to update the notification later on. DangerZone and BootReceiver
        	// put it as a long.
        	mNotificationManager.notify((int) intent.getExtras().getLong("id"), mBuilder.build());
        } 	
	}

	/**
	 * Whether now lies inside a daily window whose bounds fall on today. Both comparisons are
	 * strict, so exactly the start or end instant is outside. An end before the start, e.g.
	 * 22:00-02:00, spans midnight, so the window runs from the start to midnight and on from
	 * midnight to the end.
	 */
	static boolean inWindow(long start_time, long end_time) {
		long now = System.currentTimeMillis();
		return end_time < start_time ? now > start_time || now < end_time : now > start_time && now < end_time;
	}
}
