/*
 * Robolectric tests that drive the app's login and daily upload against a server process launched
 * once for the class. That server reads an accounts file and writes what it receives into one text
 * file per upload under the data folder. Before each test, those upload files are deleted and the
 * default time zone is saved; after each test, the zone is restored. Tests seed preferences and
 * tables through Screens, run screens or DailyService, and then pump the main looper until
 * preferences change. They check the server's side by parsing the form-encoded lines it stored.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Login and uploads against the stand-in server on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Holds the accounts file and the data folder the server writes into, relative to the working
     * directory.
     */
    private static final Path DIR = Path.of("target", "server-test");
    /**
     * Shared by all tests; rowsOfAnUploadThatFailedAreSentOnTheNextRun stops it and reassigns it
     * through startServer.
     */
    private static Process server;
    /**
     * Saved per test because today() replaces the JVM's default zone.
     */
    private TimeZone zone;

    /** Runs the stand-in server in a JVM of its own, as its users start it. */
    @BeforeClass
    public static void startServer() throws Exception {
        Files.createDirectories(DIR);
        // One account line; logIn treats only the password ocean42 as succeeding for user pat, so
        // the two must agree.
        Files.writeString(DIR.resolve("accounts.txt"), "pat:ocean42\n");
        // Uses the java launcher of the running JVM to run the single source file directly. It
        // passes the accounts path, the data folder and the keystore path taken from the
        // stub.server.keystore system property.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/StandInServer.java", DIR.resolve("accounts.txt").toString(), DIR.resolve("data").toString(),
                System.getProperty("stub.server.keystore")).redirectErrorStream(true).start();
        // Blocks until the server prints its first line. Because stderr is merged into stdout, a
        // startup error becomes the assertion message instead of the banner.
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(started, started.startsWith("Stand-in server on"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void emptyServer() throws Exception {
        zone = TimeZone.getDefault();
        // Deleting these files gives each test only its own requests in received(), and lets
        // withoutWifiNothingIsSent check that the file is absent.
        for (String upload : new String[] {"ifthenupdate", "braintrainingupdate", "appstatsupdate", "usagestatsupdate"}) {
            Files.deleteIfExists(DIR.resolve("data").resolve(upload + ".txt"));
        }
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static String logIn(String password) throws Exception {
        FirstTimeUse screen = Robolectric.buildActivity(FirstTimeUse.class).setup().get();
        ((EditText) screen.findViewById(R.id.username_enter)).setText("pat");
        ((EditText) screen.findViewById(R.id.password_enter)).setText(password);
        Button submit = screen.findViewById(R.id.submit_button);
        submit.performClick();
        // Polls for up to 200 × 50 ms = 10 s of real time. The sleep gives the network request
        // time to finish, and idle() runs whatever was posted to the main looper, which
        // Robolectric does not run on its own.
        for (int i = 0; i < 200 && Screens.toast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only after a successful login should the button read NEXT, and a second click should
        // then start Welcome.
        if (password.equals("ocean42")) {
            assertEquals("NEXT", submit.getText().toString());
            submit.performClick();
            assertEquals(Welcome.class.getName(), Screens.started(screen));
        }
        // Null when no toast appeared within the 10 s.
        return Screens.toast();
    }

    @Test
    public void aWrongPasswordIsRefusedAndStoresNothing() throws Exception {
        assertEquals("Login unsuccessful, please try again", logIn("wrong"));
        // The default here is true, so the check passes whether the flag is still true or was
        // never written.
        assertTrue(Screens.prefs().getBoolean("first_time_use", true));
        assertNull(Screens.prefs().getString("username", null));
    }

    @Test
    public void aKnownAccountLogsInAndNextStoresItAndSetsTheDailyAlarm() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals("Login successful", logIn("ocean42"));
        assertFalse(Screens.prefs().getBoolean("first_time_use", true));
        assertEquals("pat", Screens.prefs().getString("username", null));
        // The stored login time must be no earlier than the moment the test began.
        assertTrue(Screens.prefs().getLong("first_login_date", 0) >= before);
        boolean shortcut = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction());
        }
        assertTrue(shortcut);

        // Robolectric only records started services, so the test builds AlarmService from the
        // recorded intent and runs its command by hand.
        Intent alarmService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), alarmService.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, alarmService).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) Screens.context().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm daily = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // The alarm repeats every day at 19:30 in the default zone, which this test leaves
        // unchanged.
        assertEquals(Arrays.asList(19, 30), Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        // The PendingIntent's saved intent shows that the alarm targets DailyService.
        assertEquals(DailyService.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
    }

    private static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) Screens.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connected and disconnected states change; the subtype stays 0 and the network
        // stays marked available.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void runDailyService() {
        Robolectric.buildService(DailyService.class).create().startCommand(0, 1);
    }

    /** The values the server received under one name, per request. */
    private static List<String> received(String upload, String name) throws Exception {
        Path file = DIR.resolve("data").resolve(upload + ".txt");
        List<String> values = new ArrayList<>();
        for (String request : Files.readAllLines(file)) {
            for (String pair : request.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                    values.add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    @Test
    public void syncOnWifiUploadsThePlansAndOnlyRowsNewerThanTheLastUpload() throws Exception {
        // The last upload was one hour ago; older and newer sit 1 s on either side of it, so only
        // the newer rows count as not yet sent.
        long lastUpload = System.currentTimeMillis() - 3600000L, older = lastUpload - 1000, newer = lastUpload + 1000;
        Screens.prefs().edit().putString("username", "pat").putLong("last_update_date", lastUpload).commit();
        // The plan row has no date yet is still expected upstream, so plans are sent whole rather
        // than filtered by the cutoff.
        Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        Screens.insert("brain_training", "date", older, "score", 10, "login", "pat");
        Screens.insert("brain_training", "date", newer, "score", 42.5, "login", "pat", "image_category", "pizza/pizza/pizza", "one_1_type", "go");
        Screens.insert("app_stats", "activity", 6, "date", older, "success", 0, "intensity", 1);
        Screens.insert("app_stats", "activity", 1, "date", newer, "success", 1, "intensity", 7);
        Screens.insert("usage", "date", older, "name", "Old Screen", "duration", 5);
        Screens.insert("usage", "date", newer, "name", "Urge Surfing", "duration", 60000);
        wifi(true);

        AppStats stats = Robolectric.buildActivity(AppStats.class).setup().get();
        // The sync menu item starts a service; the test runs DailyService with exactly that
        // intent.
        shadowOf(stats).clickMenuItem(R.id.sync);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DailyService.class, sync).create().startCommand(0, 1);
        // The app moving last_update_date past the old cutoff is the sign that the uploads
        // finished.
        awaitUploads(lastUpload);
        assertTrue(Screens.prefs().getLong("last_update_date", 0) > lastUpload);
        assertEquals(Arrays.asList("it rains", "I will read"), received("ifthenupdate", "ifthens[]"));
        List<String> game = received("braintrainingupdate", "gamedata[]");
        // Only the newer row is sent, and it expands to 8 leading values followed by 3 × 32 × 4 =
        // 384 more, 392 in all. Index 8 is its one_1_type, "go".
        assertEquals(8 + 3 * 32 * 4, game.size());
        assertEquals(Arrays.asList("pat", String.valueOf(newer), "42.5", "pizza/pizza/pizza"), game.subList(0, 4));
        assertEquals("go", game.get(8));
        // The older activity-6 row is left out. The newer row arrives as its label, success 1 and
        // intensity 7, so activity 1 is uploaded as "if-then plans".
        assertEquals(Arrays.asList("if-then plans", "1", "7"), received("appstatsupdate", "appstats[]"));
        assertEquals(Arrays.asList(String.valueOf(newer), "Urge Surfing", "60000"), received("usagestatsupdate", "usagestats[]"));
        // The username travels alongside the usage rows.
        assertEquals(Arrays.asList("pat"), received("usagestatsupdate", "username"));
    }

    /** Lets the upload tasks run and hand their answers to the main thread until the cutoff moves past the one given. */
    private static void awaitUploads(long cutoff) throws InterruptedException {
        // Waits for up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && Screens.prefs().getLong("last_update_date", 0) <= cutoff; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rowsOfAnUploadThatFailedAreSentOnTheNextRun() throws Exception {
        long lastUpload = System.currentTimeMillis() - 3600000L, newer = lastUpload + 1000;
        Screens.prefs().edit().putString("username", "pat").putLong("last_update_date", lastUpload).commit();
        Screens.insert("usage", "date", newer, "name", "Urge Surfing", "duration", 60000);
        wifi(true);
        // waitFor makes sure the process has exited before the app tries to upload.
        server.destroy();
        server.waitFor();
        try {
            runDailyService();
            // This gives the failed attempt 2 s to finish. An unchanged cutoff afterwards is what
            // keeps the row counted as new for the next run.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(lastUpload, Screens.prefs().getLong("last_update_date", 0));
        } finally {
            // Restarting in finally leaves a server for later tests even if the assertion above
            // fails; startServer also rewrites the accounts file.
            startServer();
        }
        runDailyService();
        awaitUploads(lastUpload);
        assertEquals(Arrays.asList(String.valueOf(newer), "Urge Surfing", "60000"), received("usagestatsupdate", "usagestats[]"));
    }

    @Test
    public void withoutWifiNothingIsSent() throws Exception {
        // A cutoff of 5 ms after the epoch makes any row new, so only the Wi-Fi check can explain
        // why nothing is sent.
        Screens.prefs().edit().putLong("last_update_date", 5L).commit();
        Screens.insert("usage", "date", System.currentTimeMillis(), "name", "Menu", "duration", 1);
        wifi(false);
        runDailyService();
        // A fixed half-second wait; the absence of the file means no request reached the server.
        Thread.sleep(500);
        assertFalse(Files.exists(DIR.resolve("data").resolve("usagestatsupdate.txt")));
        assertEquals(5L, Screens.prefs().getLong("last_update_date", 0));
    }

    /** Sets the clock's zone so that today is the given day of the week here. */
    private static void today(int dayOfWeek) {
        // The day difference shifts the raw offset by whole days of 86,400,000 ms. Example: on a
        // Friday (6), asking for Wednesday (4) gives days = -2, which moves the offset back 48
        // hours, so the local date becomes two days earlier.
        int days = dayOfWeek - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + days * 86400000, "Test"));
        assertEquals(dayOfWeek, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    private static Notification reminder() {
        NotificationManager manager = (NotificationManager) Screens.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is looked up under notification id 2.
        return shadowOf(manager).getNotification(2);
    }

    @Test
    public void theDailyServiceRemindsOnWednesdayInTheFirstMonthAndResetsTheWeekOnSunday() {
        today(Calendar.WEDNESDAY);
        // Forty days after first login falls outside the first month, so no reminder should
        // appear; five days falls inside it.
        Screens.prefs().edit().putInt("minutes_played", 0).putLong("first_login_date", System.currentTimeMillis() - 40L * 86400000).commit();
        runDailyService();
        assertNull(reminder());
        Screens.prefs().edit().putLong("first_login_date", System.currentTimeMillis() - 5L * 86400000).commit();
        runDailyService();
        assertNotNull(reminder());
        assertEquals("Remember your Brain Training", shadowOf(reminder()).getContentTitle().toString());
        assertEquals(BrainTrainingPreStart.class.getName(), shadowOf(reminder().contentIntent).getSavedIntent().getComponent().getClassName());

        today(Calendar.SUNDAY);
        Screens.prefs().edit().putInt("minutes_played", 5).commit();
        runDailyService();
        // The default of -1 makes sure the key was actually written as 0 rather than missing.
        assertEquals(0, Screens.prefs().getInt("minutes_played", -1));
    }
}
