/*
 * Tests the danger-zone map, its stored zones and the alerts built from them, with Geocoder
 * answered from a list the test fills. Each test shifts the default time zone so the local time is
 * 20:30, which puts a 19:00-21:00 or overnight window inside and a morning window outside. Zones
 * are added by tapping the map and saving the form, or inserted straight into the locations table.
 * Results are read from that table, from pending broadcasts keyed by zone id and from posted
 * notifications.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DangerZoneTest.DeviceGeocoder.class)
public class DangerZoneTest {

    /** Plays the phone's geocoding service, answering from a list the test fills. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so the shadow, which Robolectric creates itself, sees what the test added; it is
         * cleared before each test.
         */
        static final List<Address> answers = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Returns a copy of every answer whatever the query and limit.
            return new ArrayList<>(answers);
        }
    }

    private TimeZone zone;

    /** Sets the clock's zone so that it is now 20:30 here, inside an evening window of 19:00-21:00. */
    @Before
    public void eveningHere() {
        DeviceGeocoder.answers.clear();
        // Kept so the JVM-wide default can be put back after each test.
        zone = TimeZone.getDefault();
        long day = 86400000L, sinceMidnight = Math.floorMod(System.currentTimeMillis(), day);
        // The offset is the target 20:30 (73,800,000 ms) minus the UTC time of day, folded into
        // -12 h to +12 h: at 10:00 UTC it is +10:30, at 23:00 UTC -2:30, both giving 20:30 local.
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(20 * 3600000L + 1800000L - sinceMidnight + day / 2, day) - day / 2), "Test"));
        assertEquals(20, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Skips the first-visit redirect to the instructions.
        Screens.prefs().edit().putBoolean("danger_zones_first", false).commit();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static DangerZone open() {
        DangerZone screen = Robolectric.buildActivity(DangerZone.class).setup().visible().get();
        // Runs the work the screen posted while starting before any test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * The map fragment is found in the support manager, and its view is what receives the taps.
     */
    private static View map(DangerZone screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one timestamp and point, given in the map view's own pixels.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapCentre(DangerZone screen) {
        tap(map(screen), map(screen).getWidth() / 2f, map(screen).getHeight() / 2f);
    }

    private static String text(DangerZone screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static PendingIntent alert(long id) {
        // FLAG_NO_CREATE returns the existing broadcast with this action and request code, or
        // null; the zone's row id is the request code.
        return PendingIntent.getBroadcast(Screens.context(), (int) id, new Intent("uk.co.pelribex.ALERT_INTENT"), PendingIntent.FLAG_NO_CREATE);
    }

    private static void time(int which, int hour, int minute) {
        // Calls onTimeSet directly without showing a dialog; which picks the field, 1 and 2 being
        // the add form's start and end and 4 the edit form's end.
        DangerZone.TimePickerFragment picker = new DangerZone.TimePickerFragment();
        picker.which = which;
        picker.onTimeSet(null, hour, minute);
    }

    private static long addZoneByTapping() {
        DangerZone screen = open();
        // Taps away from the centre to open the add form for a new point, fills it with a
        // 19:00-21:00 window and returns the id of the first row, which is the new zone when the
        // table started empty.
        tap(map(screen), map(screen).getWidth() / 4f, map(screen).getHeight() / 3f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_location).getVisibility());
        ((EditText) screen.findViewById(R.id.add_name)).setText("Bakery");
        ((EditText) screen.findViewById(R.id.add_goal)).setText("walk on by");
        time(1, 19, 0);
        time(2, 21, 0);
        screen.findViewById(R.id.add_save).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.add_location).getVisibility());
        return Long.parseLong(Screens.rows("SELECT _id FROM locations").get(0).get(0));
    }

    @Test
    public void firstVisitOpensTheInstructionsWhoseButtonClearsTheFlag() {
        Screens.prefs().edit().putBoolean("danger_zones_first", true).commit();
        assertEquals(DangerZoneInstructions.class.getName(), Screens.started(open()));
        DangerZoneInstructions instructions = Robolectric.buildActivity(DangerZoneInstructions.class).setup().get();
        TextView more = instructions.findViewById(R.id.danger_zone_instructions_textshort2);
        more.performClick();
        assertEquals(instructions.getString(R.string.danger_zone_instructions_text2), more.getText().toString());
        instructions.findViewById(R.id.danger_zone_instruction_button).performClick();
        assertFalse(Screens.prefs().getBoolean("danger_zones_first", true));
        assertEquals(DangerZone.class.getName(), Screens.started(instructions));
    }

    @Test
    public void aTappedZoneIsStoredWithItsAlertAndShownOnTheNextVisitWhereItCanBeEditedAndDeleted() {
        // Times are stored as zero-padded text, "00" rather than "0".
        long id = addZoneByTapping();
        List<String> row = Screens.rows("SELECT name, goal, start_hour, start_minute, end_hour, end_minute FROM locations").get(0);
        assertEquals(Arrays.asList("Bakery", "walk on by", "19", "00", "21", "00"), row);
        assertNotNull(alert(id));

        DangerZone next = open();
        // On the next visit the centre of the map lands on the stored zone and opens its edit
        // window; setting the end picker to 22:30 and saving rewrites the row.
        tapCentre(next);
        assertEquals(View.VISIBLE, next.findViewById(R.id.edit_info_window).getVisibility());
        assertEquals("Bakery", text(next, R.id.edit_name));
        assertEquals("19:00", text(next, R.id.edit_start_time));
        assertEquals("21:00", text(next, R.id.edit_end_time));
        ((EditText) next.findViewById(R.id.edit_goal)).setText("buy fruit instead");
        time(4, 22, 30);
        next.findViewById(R.id.edit_save).performClick();
        assertEquals(Arrays.asList("Bakery", "buy fruit instead", "22", "30"), Screens.rows("SELECT name, goal, end_hour, end_minute FROM locations").get(0));

        tapCentre(next);
        // After deleting, the same spot opens the add form, since no marker is left there.
        next.findViewById(R.id.edit_delete).performClick();
        assertEquals(0, Screens.rows("SELECT _id FROM locations").size());
        tapCentre(next);
        assertEquals(View.VISIBLE, next.findViewById(R.id.add_location).getVisibility());
    }

    @Test
    public void aSearchedPlaceOpensTheAddFormWithItsName() {
        Address bakery = new Address(Locale.UK);
        bakery.setFeatureName("Corner Bakery");
        bakery.setLatitude(50.72);
        bakery.setLongitude(-3.53);
        DeviceGeocoder.answers.add(bakery);
        DangerZone screen = open();
        // The search field is the fragment's view itself; the search action asks the geocoder and
        // fills the add form with the answer's feature name and position.
        EditText search = (EditText) screen.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        search.setText("bakery exeter");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_location).getVisibility());
        assertEquals("Corner Bakery", text(screen, R.id.add_name));
        screen.findViewById(R.id.add_save).performClick();
        assertEquals(Arrays.asList("50.72", "-3.53"), Screens.rows("SELECT latitude, longitude FROM locations").get(0));
    }

    private static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) Screens.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void theZonesAlertPostsTheGoalOnlyInsideItsWindow() throws Exception {
        long id = addZoneByTapping();
        // Sending the pending broadcast by hand plays the alarm firing at 20:30, inside the
        // window.
        alert(id).send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification inside = posted((int) id);
        assertEquals("DangerZone Alert", shadowOf(inside).getContentTitle().toString());
        assertEquals("Remember: walk on by", shadowOf(inside).getContentText().toString());
        // Tapping the notification opens the dialog that records whether the urge was resisted.
        Intent tap = shadowOf(inside.contentIntent).getSavedIntent();
        assertEquals(EmergencyButtonNotificationDialog.class.getName(), tap.getComponent().getClassName());

        long other = Screens.insert("locations", "name", "Pub", "goal", "soft drink", "latitude", 1.0, "longitude", 1.0,
                "start_hour", "06", "start_minute", "00", "end_hour", "07", "end_minute", "00");
        // Zones inserted straight into the table get their broadcast only when BootReceiver
        // registers them again.
        new BootReceiver().onReceive(Screens.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        alert(other).send();
        shadowOf(Looper.getMainLooper()).idle();
        // A 06:00-07:00 zone posts nothing at 20:30.
        assertNull(posted((int) other));

        long overnight = Screens.insert("locations", "name", "Kebab shop", "goal", "go home", "latitude", 2.0, "longitude", 2.0,
                "start_hour", "20", "start_minute", "00", "end_hour", "02", "end_minute", "00");
        // A window from 20:00 to 02:00 wraps past midnight and still covers 20:30.
        new BootReceiver().onReceive(Screens.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        alert(overnight).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remember: go home", shadowOf(posted((int) overnight)).getContentText().toString());
        // The first notification keeps its own text after later zones post theirs.
        assertEquals("Remember: walk on by", shadowOf(inside.contentIntent).getSavedIntent().getStringExtra("dialog_text"));
    }

    @Test
    public void savingOrDeletingAMarkerWithNoStoredZoneLeavesTheStoredZonesAlert() {
        long id = addZoneByTapping();
        DangerZone screen = open();
        for (int i = 0; i < 2; i++) {
            // After two taps on a corner away from the stored zone the edit window is open for a
            // marker with no stored row; saving and then deleting it must leave the stored zone's
            // goal unchanged, both in its row and in its broadcast extra.
            tap(map(screen), 20, 20);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_info_window).getVisibility());
        ((EditText) screen.findViewById(R.id.edit_goal)).setText("changed");
        screen.findViewById(R.id.edit_save).performClick();
        tap(map(screen), 20, 20);
        ((EditText) screen.findViewById(R.id.edit_goal)).setText("deleted");
        screen.findViewById(R.id.edit_delete).performClick();
        assertEquals("walk on by", shadowOf(alert(id)).getSavedIntent().getStringExtra("goal"));
        assertEquals(Arrays.asList("walk on by"), Screens.rows("SELECT goal FROM locations").get(0));
    }

    @Test
    public void aLocationFixInsideAZoneDuringItsWindowPostsAnAlert() {
        long id = addZoneByTapping();
        List<String> point = Screens.rows("SELECT latitude, longitude FROM locations WHERE _id = ?", String.valueOf(id)).get(0);
        DangerZone screen = open();
        // Opening the map starts DangerZonesService, and the test builds that service from the
        // started intent itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DangerZonesService.class.getName(), service.getComponent().getClassName());
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        int before = shadowOf(manager).getRequestLocationUpdateListeners().size();
        ServiceController<DangerZonesService> zones = Robolectric.buildService(DangerZonesService.class, service).create().startCommand(0, 1);
        int once = shadowOf(manager).getRequestLocationUpdateListeners().size();
        // A second start command must not add another location listener.
        zones.startCommand(0, 2);
        assertEquals(once, shadowOf(manager).getRequestLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(point.get(0)));
        fix.setLongitude(Double.parseDouble(point.get(1)));
        fix.setTime(System.currentTimeMillis());
        // A fix exactly on the zone's point during its window posts notification 1.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        Notification alert = posted(1);
        assertEquals("Danger Zone Alert", shadowOf(alert).getContentTitle().toString());
        assertEquals("Remember your goal: walk on by", shadowOf(alert).getContentText().toString());
        // DangerZone's own listener measures the fix against the last one the system holds.
        assertTrue(ShadowToast.showedToast("Distance from Point:0.0"));

        // A second zone at 2,2 with an overnight window; three looper minutes later a fix there
        // replaces notification 1 with its goal.
        Screens.insert("locations", "name", "Kebab shop", "goal", "go home", "latitude", 2.0, "longitude", 2.0,
                "start_hour", "20", "start_minute", "00", "end_hour", "02", "end_minute", "00");
        Location late = new Location(LocationManager.GPS_PROVIDER);
        late.setLatitude(2.0);
        late.setLongitude(2.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The fix's time is 180,000 ms after the first one, matching the 3 minutes just idled,
        // with a current elapsed-realtime stamp.
        late.setTime(fix.getTime() + 180000);
        late.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Remember your goal: go home", shadowOf(posted(1)).getContentText().toString());
        // Destroying the service removes its listener, bringing the count back to what it was
        // before the service started.
        zones.destroy();
        assertEquals(before, shadowOf(manager).getRequestLocationUpdateListeners().size());
    }

    @Test
    public void rebootRegistersTheStoredZonesAgain() {
        long id = Screens.insert("locations", "name", "Pub", "goal", "soft drink", "latitude", 1.0, "longitude", 1.0,
                "start_hour", "19", "start_minute", "00", "end_hour", "21", "end_minute", "00");
        // An inserted zone has no broadcast until the boot receiver runs.
        assertNull(alert(id));
        new BootReceiver().onReceive(Screens.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alert(id));
    }
}
