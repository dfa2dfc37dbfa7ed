/*
 * Drives the emergency-button screens, the reminder dialog and the statistics screen under
 * Robolectric, judging each by the screen it starts, the shared-preference flags it writes and the
 * rows it adds to app_stats. Each activity is built with buildActivity(...).setup(), so creation
 * through resume has already run before any click, and results are read back through the Screens
 * helpers. The row counts of zero and six rely on each test starting with an empty app_stats
 * table.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    @Test
    public void firstUseOpensTheInstructionsWhoseButtonClearsTheFlag() {
        // With no emergency_button_first stored yet, the button screen treats this as the first
        // use and sends the user to the instructions.
        EmergencyButton first = Robolectric.buildActivity(EmergencyButton.class).setup().get();
        assertEquals(EmergencyInstructions.class.getName(), Screens.started(first));

        EmergencyInstructions instructions = Robolectric.buildActivity(EmergencyInstructions.class).setup().get();
        instructions.findViewById(R.id.emergency_button).performClick();
        // The instructions button stores false, and that is what lets the next EmergencyButton
        // stay put instead of redirecting.
        assertFalse(Screens.prefs().getBoolean("emergency_button_first", true));
        assertEquals(EmergencyButton.class.getName(), Screens.started(instructions));

        EmergencyButton next = Robolectric.buildActivity(EmergencyButton.class).setup().get();
        // The flag is read when the screen is created, so only a screen built after the click sees
        // it cleared.
        assertNull(Screens.started(next));
        next.findViewById(R.id.in_the_moment_button).performClick();
        assertEquals(EmergencyButton2.class.getName(), Screens.started(next));
    }

    @Test
    public void theBackgroundChangesAsTimePasses() {
        EmergencyButton screen = Robolectric.buildActivity(EmergencyButton.class).setup().get();
        Set<Integer> seen = new HashSet<>();
        // Twenty samples 50 ms apart cover one second of main-looper time, and the test only needs
        // two different drawables in that span, whatever the exact swap interval is.
        for (int i = 0; i < 20; i++) {
            seen.add(shadowOf(screen.findViewById(R.id.visual_noise_layout).getBackground()).getCreatedFromResId());
            // idleFor advances the paused main looper's clock and runs the posted tasks that fall
            // due, which is what lets a timer-driven background change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(seen.size() > 1);
        for (int id : seen) {
            // Each drawable must be one of visual_noise1 to visual_noise10; the alternation
            // accepts 10 but rejects 0 and 11.
            assertTrue(screen.getResources().getResourceEntryName(id).matches("visual_noise([1-9]|10)"));
        }
    }

    @Test
    public void eachInTheMomentChoiceIsRecordedAndOpensItsScreen() {
        // The six choices line up with activity codes 1 to 6, so trainbrain at index 2 must write
        // activity "3"; only five screens are listed, so the sixth choice, callfriend, falls to
        // the dialer branch.
        int[] choices = {R.id.in_the_moment_answer_myplan, R.id.in_the_moment_createplan, R.id.in_the_moment_trainbrain,
                R.id.in_the_moment_urgesurfing, R.id.in_the_moment_nothingelse, R.id.in_the_moment_callfriend};
        Class<?>[] screens = {MyPlan.class, CreatePlan.class, BrainTrainingPreStart.class, SurfThatUrge.class, Menu.class};
        EmergencyButton2 moment = Robolectric.buildActivity(EmergencyButton2.class).setup().get();
        for (int i = 0; i < choices.length; i++) {
            // The clock is read before the click so the stored date, kept as a millisecond string,
            // must be no earlier than this.
            long before = System.currentTimeMillis();
            moment.findViewById(choices[i]).performClick();
            Intent opened = shadowOf(moment).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_DIAL, opened.getAction());
            }
            String date = Screens.rows("SELECT date FROM app_stats WHERE activity = ?", String.valueOf(i + 1)).get(0).get(0);
            assertTrue(Long.parseLong(date) >= before);
        }
        // One row per click, six in all; a repeated or lost insert changes this count.
        assertEquals(6, Screens.rows("SELECT _id FROM app_stats").size());
    }

    @Test
    public void theReminderDialogRecordsAResistedUrgeWithItsStrengthAndCloseRecordsNothing() {
        // The dialog shows the dialog_text extra verbatim.
        Intent intent = new Intent(Screens.context(), EmergencyButtonNotificationDialog.class).putExtra("dialog_text", "Remember: walk on");
        EmergencyButtonNotificationDialog dialog = Robolectric.buildActivity(EmergencyButtonNotificationDialog.class, intent).setup().get();
        assertEquals("Remember: walk on", ((TextView) dialog.findViewById(R.id.notification_text)).getText().toString());
        // Button 3 only closes the dialog and writes nothing.
        dialog.findViewById(R.id.emergency_button_notification_button3).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(0, Screens.rows("SELECT _id FROM app_stats").size());

        EmergencyButtonNotificationDialog again = Robolectric.buildActivity(EmergencyButtonNotificationDialog.class, intent).setup().get();
        ((SeekBar) again.findViewById(R.id.slider)).setProgress(7);
        // Button 1 records a resisted urge: activity 1, success 1 and the slider value 7 as the
        // intensity, and it is the only row because the close wrote none.
        again.findViewById(R.id.emergency_button_notification_button1).performClick();
        assertEquals(Arrays.asList(Arrays.asList("1", "1", "7")), Screens.rows("SELECT activity, success, intensity FROM app_stats"));

        EmergencyButtonNotificationDialog gaveIn = Robolectric.buildActivity(EmergencyButtonNotificationDialog.class, intent).setup().get();
        // Button 2 records a failure; ordering by _id descending picks the row it just added.
        gaveIn.findViewById(R.id.emergency_button_notification_button2).performClick();
        assertEquals("0", Screens.rows("SELECT success FROM app_stats ORDER BY _id DESC").get(0).get(0));
    }

    private static String shown(AppStats stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void appStatsCountsEachGroupAllTimeAndThisWeekWithItsRate() {
        // With no rows the rate shows "n/a" instead of dividing by zero, and the count is "0".
        AppStats empty = Robolectric.buildActivity(AppStats.class).setup().get();
        assertEquals("n/a", shown(empty, R.id.plan_success));
        assertEquals("0", shown(empty, R.id.plan_count));

        // Ten days back lies outside any seven-day window, so those rows count toward the all-time
        // totals but not the weekly ones.
        long now = System.currentTimeMillis(), tenDaysAgo = now - 10 * 86400000L;
        Screens.insert("app_stats", "activity", 1, "date", now, "success", 1);
        Screens.insert("app_stats", "activity", 2, "date", now, "success", 0);
        Screens.insert("app_stats", "activity", 1, "date", tenDaysAgo, "success", 1);
        Screens.insert("app_stats", "activity", 3, "date", now, "success", 1);
        Screens.insert("app_stats", "activity", 4, "date", tenDaysAgo, "success", 0);
        AppStats stats = Robolectric.buildActivity(AppStats.class).setup().get();
        // Activities 1 and 2 both belong to the plan group: three rows, two from now and two of
        // them successes, so the rate is 2/3, which rounds to 67 and is padded to four characters
        // as " 67%". Activity 3 gives "100%", and activity 4's single old failure gives "  0%".
        assertEquals(Arrays.asList("3", "2", " 67%"), Arrays.asList(shown(stats, R.id.plan_count), shown(stats, R.id.plan_week_count), shown(stats, R.id.plan_success)));
        assertEquals(Arrays.asList("1", "1", "100%"), Arrays.asList(shown(stats, R.id.brain_count), shown(stats, R.id.brain_week_count), shown(stats, R.id.brain_success)));
        assertEquals(Arrays.asList("1", "0", "  0%"), Arrays.asList(shown(stats, R.id.urge_count), shown(stats, R.id.urge_week_count), shown(stats, R.id.urge_success)));

        // clickMenuItem returns true only when the menu handles the sync item, which must start
        // DailyService.
        assertTrue(shadowOf(stats).clickMenuItem(R.id.sync));
        assertEquals(DailyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
