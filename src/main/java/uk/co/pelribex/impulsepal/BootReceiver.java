package uk.co.pelribex.impulsepal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import java.util.Calendar;

/**
 * Runs on boot and re-registers the proximity alerts and if-then reminder alarms stored in the
 * database, then restarts the daily alarm. This has to happen at boot because the system does not
 * keep alarms or proximity alerts across a reboot.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final long POINT_RADIUS = 100; // in Meters
    /**
     * -1 tells LocationManager the alert never expires.
     */
    private static final long PROX_ALERT_EXPIRATION = -1;
    private static String PROX_ALERT_INTENT = "uk.co.pelribex.ALERT_INTENT";

    LocationManager locationManager;
    Context current_context;
    Context global_context;
    /**
     * These fields hold the row currently being read, so notify() picks up the if-then text from
     * them. They must be set before notify() is called.
     */
    int reminder;
    String if_statement;
    String then_statement;
    int table_id;

    @Override
    public void onReceive(Context context, Intent intent) { // This is called on boot
        global_context = context;

        // Get the Location manager from Android
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        current_context = context;

        // Open the Database
        MainDatabase dbOpenHelper = new MainDatabase(context.getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

        // Re-create all location alerts
        Cursor c = db.rawQuery("SELECT * FROM locations", null);
        if (c.moveToFirst()) {
            do {
                addProximityAlert(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")), c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("goal")),
                        c.getString(c.getColumnIndex("start_hour")), c.getString(c.getColumnIndex("start_minute")), c.getString(c.getColumnIndex("end_hour")), c.getString(c.getColumnIndex("end_minute")));
            } while (c.moveToNext());
        }
        c.close();

        // Re-create all alarms for if-then plans
        c = db.rawQuery("SELECT * FROM if_then_plans", null);
        if (c.moveToFirst()) {
            do {
                // The row _id followed by 0 is the one-off request code, and followed by the day
                // the weekly one, so each plan and day gets its own PendingIntent.
                table_id = c.getInt(c.getColumnIndex("_id"));
                if_statement = c.getString(c.getColumnIndex("if_statement"));
                then_statement = c.getString(c.getColumnIndex("then_statement"));
                reminder = c.getInt(c.getColumnIndex("if_then_reminder"));

                // One-time reminders
                if (reminder == 1) {
                    Intent IfThenNotificationServiceIntent = new Intent(context, IfThenNotificationService.class);
                    IfThenNotificationServiceIntent.putExtra("if_then_text", if_statement + " " + then_statement);
                    Calendar cal = Calendar.getInstance();
                    String date = c.getString(c.getColumnIndex("if_then_date"));
                    String time = c.getString(c.getColumnIndex("if_then_time"));
                    // Set time
                    int hour = Integer.parseInt(time.substring(0, 2),10);
                    int minute = Integer.parseInt(time.substring(3),10);
                    // Set date
                    int day = Integer.parseInt(date.substring(0,2),10);
                    int month = Integer.parseInt(date.substring(3,5),10);
                    int year = Integer.parseInt(date.substring(6),10);
                    // NotifyPlan stores the month one-based (dd/MM/yyyy) and Calendar months start
                    // at 0, so a stored "01" is January.
                    cal.set(year, month - 1, day, hour, minute);
                    // Set ID
                    PendingIntent pendingIntent = PendingIntent.getService(context, table_id * 10, IfThenNotificationServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    long alarm_time = cal.getTimeInMillis();
                    AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // The same _id and the same intent target match the existing PendingIntent, so
                    // cancelling first replaces any alarm set before.
                    alarm_manager.cancel(pendingIntent); // To make sure no old alarms are running with same ID
                    // A reminder whose moment has passed is not set again, or it would fire at once.
                    if (alarm_time > System.currentTimeMillis()) {
                        alarm_manager.set(AlarmManager.RTC_WAKEUP, alarm_time, pendingIntent);
                    }
                }
                // Repeating weekly reminders
                else if (reminder == 2) {
                    // Seven characters, one per day from Monday to Sunday, where "1" means a
                    // reminder is due that day. A shorter string throws in substring.
                    String weekdays = c.getString(c.getColumnIndex("if_then_weekdays"));
                    String time = c.getString(c.getColumnIndex("if_then_time"));

                    // Set time for alarm
                    int hour= Integer.parseInt(time.substring(0, 2),10);
                    int minute = Integer.parseInt(time.substring(3),10);

                    // Set up an alarm for as many different weekdays as selected (alarms will have different IDs)

                    if (weekdays.substring(0, 1).equals("1")) {
                        notify(Calendar.MONDAY,hour, minute, table_id);
                    }
                    if (weekdays.substring(1, 2).equals("1")) {
                        notify(Calendar.TUESDAY, hour, minute, table_id);
                    }
                    if (weekdays.substring(2, 3).equals("1")) {
                        notify(Calendar.WEDNESDAY, hour, minute, table_id);
                    }
                    if (weekdays.substring(3, 4).equals("1")) {
                        notify(Calendar.THURSDAY, hour, minute, table_id);
                    }
                    if (weekdays.substring(4, 5).equals("1")) {
                        notify(Calendar.FRIDAY, hour, minute, table_id);
                    }
                    if (weekdays.substring(5, 6).equals("1")) {
                        notify(Calendar.SATURDAY, hour, minute, table_id);
                    }
                    if (weekdays.substring(6).equals("1")) {
                        notify(Calendar.SUNDAY, hour, minute, table_id);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // Start the Alarm Service which will start a repeating alarm for the DailyService
        Intent AlarmServiceIntent = new Intent(context, AlarmService.class);
        context.startService(AlarmServiceIntent);
    }

    // Schedule a weekly repeating alarm for an if-then plan
    public void notify(int day_local, int hour_local, int minute_local, int code){
        Intent IfThenNotificationServiceIntent = new Intent(global_context, IfThenNotificationService.class);
        IfThenNotificationServiceIntent.putExtra("if_then_text", if_statement + " " + then_statement);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, day_local);
        // HOUR_OF_DAY, as NotifyPlan sets it. Seconds are not reset and stay at the current
        // value. A target earlier this week, in the past, moves on a week below.
        cal.set(Calendar.HOUR_OF_DAY, hour_local);
        cal.set(Calendar.MINUTE, minute_local);

        // Joins the digits of the code and the day into one ID. For example, plan 12 on Monday (2)
        // gives 122. Different pairs can collide, since plan 1 on day 22 would also give 122, but
        // days only run 1-7. A large code overflows int and Integer.valueOf throws.
        int alarm_code = Integer.valueOf(String.valueOf(code)+String.valueOf(day_local));

        // Set the Pending Intent to the intent
        PendingIntent pendingIntent = PendingIntent.getService(global_context, alarm_code, IfThenNotificationServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long alarm_time = cal.getTimeInMillis();
        if (alarm_time < System.currentTimeMillis()) {
            alarm_time += AlarmManager.INTERVAL_DAY * 7;
        }
        AlarmManager alarm_manager = (AlarmManager) global_context.getSystemService(Context.ALARM_SERVICE);

        // Add alarm to day that will be repeated weekly
        alarm_manager.cancel(pendingIntent);
        // 7 × INTERVAL_DAY gives a weekly repeat.
        alarm_manager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
    }

    // Add a geofence
    private void addProximityAlert(double latitude, double longitude, long id, String name, String goal, String start_hour, String start_minute, String end_hour, String end_minute) {
        Intent intent = new Intent(PROX_ALERT_INTENT);
        intent.putExtra("name", name);
        intent.putExtra("goal", goal);
        intent.putExtra("id", id);
        // Add active time range
        intent.putExtra("start_hour", start_hour);
        intent.putExtra("start_minute", start_minute);
        intent.putExtra("end_hour", end_hour);
        intent.putExtra("end_minute", end_minute);
        // The row id narrowed to int is the request code, which keeps each location's
        // PendingIntent separate. Extras play no part in PendingIntent matching, so
        // FLAG_UPDATE_CURRENT only refreshes the data of the same location.
        int code = (int) id; // to create unique ID for each pending intent
        PendingIntent proximityIntent = PendingIntent.getBroadcast(current_context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The radius is 100 m. Without location permission this call throws.
        locationManager.addProximityAlert(latitude, longitude, POINT_RADIUS, PROX_ALERT_EXPIRATION, proximityIntent); // no expiry
    }
}
