/*
 * Checks the app's entry path and its top-level navigation: the launcher resolves to Menu, which
 * sends a fresh install on to FirstTimeUse, and from there the dropdown, feature locks, welcome
 * pages, motivation answers and per-screen usage logging. Screens hand state to each other only
 * through shared-preference keys such as first_time_use and the *_locked flags, and through the
 * usage table. Tests write those keys with commit() before building the activity that reads them,
 * because each screen reads its flags when it is created.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMenuWithFirstTimeUseOnTopOnlyOnAFreshInstall() throws Exception {
        // Setting the package limits resolution to this app, so the answer is whichever activity
        // its manifest marks as MAIN and LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Screens.context().getPackageName());
        ResolveInfo launcher = Screens.context().getPackageManager().resolveActivity(launch, 0);
        assertEquals(Menu.class.getName(), launcher.activityInfo.name);

        Menu fresh = Robolectric.buildActivity(Menu.class).setup().get();
        // On a fresh install first_time_use is unset, so Menu opens FirstTimeUse on top of itself.
        assertEquals(FirstTimeUse.class.getName(), Screens.started(fresh));

        // commit() writes synchronously, so the Menu built on the next line already sees false.
        Screens.prefs().edit().putBoolean("first_time_use", false).commit();
        Menu again = Robolectric.buildActivity(Menu.class).setup().get();
        assertNull(Screens.started(again));
        // A FirstTimeUse opened after first use forwards straight to Menu and finishes itself, so
        // it does not stay on the back stack.
        FirstTimeUse returning = Robolectric.buildActivity(FirstTimeUse.class).setup().get();
        assertEquals(Menu.class.getName(), Screens.started(returning));
        assertTrue(returning.isFinishing());
    }

    @Test
    public void menuDropdownOpensAndCloses() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        View dropdown = menu.findViewById(R.id.dropdown_container);
        // The dropdown starts GONE, and the menu button toggles it, so two clicks in a row leave
        // it hidden again.
        assertEquals(View.GONE, dropdown.getVisibility());
        menu.findViewById(R.id.main_menu_button).performClick();
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        menu.findViewById(R.id.dropdown_menu_close).performClick();
        assertEquals(View.GONE, dropdown.getVisibility());
        menu.findViewById(R.id.main_menu_button).performClick();
        menu.findViewById(R.id.main_menu_button).performClick();
        assertEquals(View.GONE, dropdown.getVisibility());

        // This call takes off the FirstTimeUse start that this fresh Menu made, so the next checks
        // see only what the two button clicks open.
        Screens.started(menu);
        menu.findViewById(R.id.about_button).performClick();
        assertEquals(Welcome.class.getName(), Screens.started(menu));
        menu.findViewById(R.id.my_resistance_button).performClick();
        assertEquals(AppStats.class.getName(), Screens.started(menu));
    }

    @Test
    public void lockedFeaturesToastAndUnlockedOnesOpen() {
        // Clearing first_time_use keeps Menu from starting FirstTimeUse, so the null check below
        // concerns only the locked buttons.
        Screens.prefs().edit().putBoolean("first_time_use", false).commit();
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // With the lock flags unset, each locked feature shows a toast naming the step before it:
        // plan, then urge surfing, then brain training, then danger zones.
        menu.findViewById(R.id.surfing_menu_button).performClick();
        assertEquals("Please create a plan first to unlock this feature", Screens.toast());
        menu.findViewById(R.id.brain_menu_button).performClick();
        assertEquals("Please read urge surfing to unlock this feature", Screens.toast());
        menu.findViewById(R.id.map_info).performClick();
        assertEquals("Please complete a brain training session to unlock this final feature", Screens.toast());
        assertNull(Screens.started(menu));

        // All three flags are cleared in one edit, so the next Menu is built with every feature
        // unlocked.
        Screens.prefs().edit().putBoolean("urge_surfing_locked", false).putBoolean("brain_training_locked", false)
                .putBoolean("danger_zones_locked", false).commit();
        Menu unlocked = Robolectric.buildActivity(Menu.class).setup().get();
        // The padlock is made INVISIBLE, not GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, unlocked.findViewById(R.id.padlock1).getVisibility());
        unlocked.findViewById(R.id.surfing_menu_button).performClick();
        assertEquals(SurfThatUrge.class.getName(), Screens.started(unlocked));
        unlocked.findViewById(R.id.brain_menu_button).performClick();
        assertEquals(BrainTrainingStats.class.getName(), Screens.started(unlocked));
        unlocked.findViewById(R.id.map_menu_button).performClick();
        assertEquals(DangerZone.class.getName(), Screens.started(unlocked));
        // The info icon opens the instructions screen, while the surfing button itself opens
        // SurfThatUrge.
        unlocked.findViewById(R.id.surf_info).performClick();
        assertEquals(SurfThatUrgeInstructions.class.getName(), Screens.started(unlocked));
    }

    @Test
    public void welcomeWalksFourPagesThenOpensMotivations() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Button next = welcome.findViewById(R.id.welcome_button);
        TextView text = welcome.findViewById(R.id.welcome_text_1);
        // The same TextView is rewritten for pages two to four, and none of these clicks starts a
        // screen.
        for (int page : new int[] {R.string.welcome_text_2, R.string.welcome_text_3, R.string.welcome_text_4}) {
            next.performClick();
            assertEquals(welcome.getString(page), text.getText().toString());
            assertNull(Screens.started(welcome));
        }
        // On the last page the button carries the welcome_button4 label, and the next click leaves
        // for Motivations.
        assertEquals(welcome.getString(R.string.welcome_button4), next.getText().toString());
        next.performClick();
        assertEquals(Motivations.class.getName(), Screens.started(welcome));
    }

    @Test
    public void motivationsPrefillAndSaveBothAnswers() {
        Screens.prefs().edit().putString("main_motivation", "feel fitter").commit();
        Motivations first = Robolectric.buildActivity(Motivations.class).setup().get();
        // The bottom bar is hidden while first_time_use is still unset.
        assertEquals(View.GONE, first.findViewById(R.id.bottom_bar).getVisibility());
        EditText motivation = first.findViewById(R.id.motivations_qu1_enter);
        EditText struggle = first.findViewById(R.id.motivations_qu2_enter);
        assertEquals("feel fitter", motivation.getText().toString());
        motivation.setText("sleep better");
        struggle.setText("late snacks");
        // Next saves both fields, to main_motivation and main_struggle, and returns to Menu.
        first.findViewById(R.id.next_button).performClick();
        assertEquals(Menu.class.getName(), Screens.started(first));
        assertEquals("sleep better", Screens.prefs().getString("main_motivation", null));
        assertEquals("late snacks", Screens.prefs().getString("main_struggle", null));

        Screens.prefs().edit().putBoolean("first_time_use", false).commit();
        Motivations later = Robolectric.buildActivity(Motivations.class).setup().get();
        // After first use the bottom bar shows, and the second field is prefilled from
        // main_struggle.
        assertEquals(View.VISIBLE, later.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals("late snacks", ((EditText) later.findViewById(R.id.motivations_qu2_enter)).getText().toString());
    }

    @Test
    public void leavingAScreenWritesOneUsageRowWithItsName() {
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        // setup() has already run create, start and resume, so pausing and stopping leaves the
        // screen exactly once, which must write exactly one usage row with its display name.
        welcome.pause().stop();
        assertEquals(Arrays.asList(Arrays.asList("Welcome Page and ImpulsePal Info Page")),
                Screens.rows("SELECT name FROM usage"));
    }
}
