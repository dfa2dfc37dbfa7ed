package uk.co.pelribex.impulsepal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Started from BootReceiver to schedule the daily alarm that runs DailyService, then it stops
 * itself.
 */
public class AlarmService extends Service{
    @Override
    public IBinder onBind(Intent intent) { // Binding is not supported
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // Set up the time of the daily alarm
        Intent DailyServiceIntent = new Intent(this, DailyService.class);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 19); // Set hour to 7pm
        cal.set(Calendar.MINUTE, 30); // Set minute to 30
        cal.set(Calendar.SECOND, 0); // Set second to 0
        // Request code 0 with FLAG_UPDATE_CURRENT means every run refers to the same
        // PendingIntent, so the cancel below removes any earlier copy of this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, DailyServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // If 19:30 has already passed today, this time lies in the past and the alarm fires at
        // once before settling into its daily repeat.
        long alarm_time = cal.getTimeInMillis();
        AlarmManager alarm_manager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Cancelling first keeps repeated starts, such as one per boot, from stacking up duplicate
        // daily alarms.
        alarm_manager.cancel(pendingIntent);
        // 1 day interval
        alarm_manager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time, AlarmManager.INTERVAL_DAY, pendingIntent);

        // Alarm will be set so cancel the service that started it (this)
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
