/*
 * Watches the device location and posts a reminder notification when the user is inside a saved
 * danger zone during its set hours. Each start replaces the location listener and registers it
 * with both the network and GPS providers; every fix goes through isBetterLocation against the
 * best fix so far, and only an improvement triggers a scan of the locations table. A row matches
 * when its coordinates agree with the fix to three decimal places, and a match whose time window
 * contains now posts a notification whose tap opens a dialog showing that zone's goal.
 * currentBestLocation and the listener are the state kept between calls.
 */
package uk.co.pelribex.impulsepal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;

public class DangerZonesService extends Service {

    /**
     * Best fix so far, seeded from the network provider's last known location, which may be null;
     * isBetterLocation lets any fix beat null.
     */
    Location currentBestLocation;
    /** The one listener registered for this service, replaced on each start and removed at destroy. */
    LocationListener locationListener;
    MainDatabase mDbHelper = new MainDatabase(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LocationManager locationManager;
        locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        currentBestLocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Fixes that do not beat the current best are dropped without touching the
                // database.
                if (isBetterLocation(location, currentBestLocation)) {
                    currentBestLocation = location;

                    Toast toast = Toast.makeText(getApplicationContext(), "better latitude: " + location.getLatitude() + " and better longitude: " + location.getLongitude(), Toast.LENGTH_LONG);
                    toast.show();

                    SQLiteDatabase db = mDbHelper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("SELECT name, goal, latitude, longitude , start_hour, start_minute, end_hour, end_minute FROM locations", null);

                    // Set on the first coordinate match so the scan ends there; later rows with
                    // the same rounded coordinates are not checked even if the first match is
                    // outside its hours.
                    Boolean stop_loop = false;
                    if (cursor.moveToFirst()) {
                        do {
                            // Compare coordinates truncated to three decimal places
                            double database_lat = Math.floor(cursor.getDouble(cursor.getColumnIndex("latitude")) * 1000) / 1000;
                            double database_long = Math.floor(cursor.getDouble(cursor.getColumnIndex("longitude")) * 1000) / 1000;
                            // Math.floor rounds toward negative infinity, so a negative coordinate
                            // such as -0.1276 becomes -0.128, not -0.127; both sides use the same
                            // rule, so they stay comparable.
                            double this_lat = Math.floor(location.getLatitude() * 1000) / 1000;
                            double this_long = Math.floor(location.getLongitude() * 1000) / 1000;
                            if (database_lat == this_lat && database_long == this_long) {
                                stop_loop = true;

                                Calendar cal_start = Calendar.getInstance();
                                // Both calendars start from the current date and time and only
                                // hour and minute are replaced, so the window lies on today's
                                // date; parseInt in base 10 throws NumberFormatException if a
                                // stored value is not a number.
                                cal_start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cursor.getString(cursor.getColumnIndex("start_hour")), 10));
                                cal_start.set(Calendar.MINUTE, Integer.parseInt(cursor.getString(cursor.getColumnIndex("start_minute")), 10));
                                Calendar cal_end = Calendar.getInstance();
                                cal_end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cursor.getString(cursor.getColumnIndex("end_hour")), 10));
                                cal_end.set(Calendar.MINUTE, Integer.parseInt(cursor.getString(cursor.getColumnIndex("end_minute")), 10));

                                long start_time = cal_start.getTimeInMillis();
                                long end_time = cal_end.getTimeInMillis();

                                // The same window rule as the proximity alerts: strict bounds, and
                                // an end before the start spans midnight.
                                if (ProximityIntentReceiver.inWindow(start_time, end_time)) {
                                    // SINGLE_TOP delivers the intent to a dialog already at the
                                    // top of the stack instead of stacking a second one.
                                    Intent dialog = new Intent(DangerZonesService.this, EmergencyButtonNotificationDialog.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    dialog.putExtra("dialog_text", "Remember your goal: " + cursor.getString(cursor.getColumnIndex("goal")));

                                    NotificationCompat.Builder mBuilder =
                                            new NotificationCompat.Builder(getApplicationContext())
                                                    .setSmallIcon(R.drawable.map_icon)
                                                    .setContentTitle("Danger Zone Alert")
                                                    .setContentText("Remember your goal: " + cursor.getString(cursor.getColumnIndex("goal")))
                                                    .setAutoCancel(true)
                                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));


                                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

                                    stackBuilder.addNextIntent(dialog);
                                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                    // PendingIntent and overwrites its extras, so the dialog shows
                                    // the goal from the latest alert.
                                    PendingIntent resultPendingIntent =
                                            stackBuilder.getPendingIntent(
                                                    0,
                                                    PendingIntent.FLAG_UPDATE_CURRENT
                                            );
                                    mBuilder.setContentIntent(resultPendingIntent);
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The fixed id 1 means each new alert replaces the previous
                                    // notification instead of adding another.
                                    mNotificationManager.notify(1, mBuilder.build());

                                }
                            }
                        } while (cursor.moveToNext() && !stop_loop);
                    }
                    cursor.close();
                    db.close();
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // Both providers feed the same listener, at most every two minutes with no minimum
        // distance. A later onStartCommand call first removes the listener it replaces.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TWO_MINUTES, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TWO_MINUTES, 0, locationListener);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeUpdates drops the listener from every provider it was registered with, so both the
        // network and GPS registrations end here.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    /**
     * 120,000 ms, used both as the minimum interval between provider updates and as the age gap
     * beyond which a fix wins or loses on time alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Decides on time first, then accuracy: a fix more than two minutes newer always wins and one
     * more than two minutes older always loses. Within that band any more accurate fix wins; e.g.
     * a fix 90,000 ms newer at 30 m against 20 m gives a delta of 10, not above 50, so it wins as
     * newer; a delta of 100 wins only if newer and from the same provider, and above 200 it loses.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;


            if (isSignificantlyNewer) {
                isBetterLocation = true;
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Accuracy is a radius in metres, so a positive delta means the new fix is less
                // precise; the int cast drops the fraction, so a delta of -0.7 becomes 0 and does
                // not count as more accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 50;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                if (isMoreAccurate) {
                    isBetterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetterLocation = true;
                } else {
                    isBetterLocation = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                }
            }
        }
        return isBetterLocation;
    }

    /**
     * Two null providers count as the same, while one null and one named provider do not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
