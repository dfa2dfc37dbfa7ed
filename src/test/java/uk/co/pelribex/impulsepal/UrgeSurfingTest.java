/*
 * Robolectric tests of the urge-surfing player screen and its instructions screen. Before each
 * test, the track is registered with ShadowMediaPlayer as lasting 125 s, and the create listener
 * collects every player's shadow into players. Time moves only through idleFor on the main looper,
 * so playback positions follow simulated time rather than real time. strictPlayers switches the
 * players created so far to phone-like error handling.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UrgeSurfingTest {

    @Before
    public void theTrackLastsTwoMinutesFiveOnAPhoneLikePlayer() {
        // MediaInfo(125000, 0) means a duration of 125000 ms and no preparation delay. The key
        // must equal the data source the app builds from the package name and the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + Screens.context().getPackageName() + "/"
                + R.raw.urge_surfing1), new MediaInfo(125000, 0));
        // With the flag false, setup stays on the player instead of opening the instructions.
        Screens.prefs().edit().putBoolean("urge_surfing_first", false).commit();
        // The field initializer runs when the test object is constructed, before this method, so
        // players already exists when the listener adds to it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** As on a phone, from now on a call in a state that does not allow it puts the player in its error state. */
    private void strictPlayers() {
        // Only players that already exist are changed; a player created later keeps the default
        // behaviour, hence the second call after restarting.
        for (ShadowMediaPlayer player : players) {
            player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
    }

    private static void wait(int millis) {
        // Advances the main looper's clock and runs the tasks that become due, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(SurfThatUrge screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(SurfThatUrge screen) {
        // Reports which drawable resource the button's image was created from.
        return shadowOf(((ImageView) screen.findViewById(R.id.urge_surfing_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playingMovesTheBarAndLeavingKeepsThePositionForTheNextVisit() {
        Screens.prefs().edit().putBoolean("urge_surfing_first", true).commit();
        ActivityController<SurfThatUrge> controller = Robolectric.buildActivity(SurfThatUrge.class).setup();
        SurfThatUrge screen = controller.get();
        strictPlayers();
        assertEquals(SurfThatUrgeInstructions.class.getName(), Screens.started(screen));
        assertFalse(Screens.prefs().getBoolean("brain_training_locked", true));
        assertEquals("2:05", text(screen, R.id.songTotalDurationLabel));

        SeekBar bar = screen.findViewById(R.id.urge_surfing_audio_seekbar);
        screen.findViewById(R.id.urge_surfing_play).performClick();
        assertEquals(R.drawable.pause, image(screen));
        // 3.5 s of playback shows "0:03", so the label drops partial seconds, while the bar counts
        // milliseconds.
        wait(3500);
        assertEquals("0:03", text(screen, R.id.songCurrentDurationLabel));
        assertTrue(bar.getProgress() >= 3000);
        screen.findViewById(R.id.urge_surfing_play).performClick();
        assertEquals(R.drawable.play, image(screen));
        // While paused, 2 more seconds leave the label unchanged.
        wait(2000);
        assertEquals("0:03", text(screen, R.id.songCurrentDurationLabel));

        // Stopping the screen is expected to store the position, about 3.5 s, in audio_position.
        controller.pause().stop();
        int saved = Screens.prefs().getInt("audio_position", 0);
        assertTrue(saved >= 3000);

        strictPlayers();
        controller.restart().start().resume();
        screen.findViewById(R.id.urge_surfing_play).performClick();
        wait(2000);
        // Resuming from about 3.5 s and playing 2 s more gives about 5.5 s, shown as "0:05".
        assertEquals("0:05", text(screen, R.id.songCurrentDurationLabel));
        controller.pause().stop();

        SurfThatUrge next = Robolectric.buildActivity(SurfThatUrge.class).setup().get();
        assertEquals(R.drawable.play, image(next));
        next.findViewById(R.id.urge_surfing_play).performClick();
        wait(1000);
        // A fresh screen starts from the saved position of about 5.5 s; 1 s more shows "0:06".
        assertEquals("0:06", text(next, R.id.songCurrentDurationLabel));
    }

    @Test
    public void theEndOfTheTrackRewindsAndLetsTheDeviceSleepAndLeavingFreesThePlayer() {
        ActivityController<SurfThatUrge> controller = Robolectric.buildActivity(SurfThatUrge.class).setup();
        SurfThatUrge screen = controller.get();
        screen.findViewById(R.id.urge_surfing_play).performClick();
        // 126 s runs past the 125 s track, so completion should restore the play icon and rewind
        // the bar to 0.
        wait(126000);
        assertEquals(R.drawable.play, image(screen));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.urge_surfing_audio_seekbar)).getProgress());
        screen.findViewById(R.id.urge_surfing_play).performClick();
        wait(1000);
        screen.findViewById(R.id.urge_surfing_play).performClick();
        // After playing again and pausing, the latest wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // After destroy, the last player created must have been released, which ShadowMediaPlayer
        // reports as END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void thePanelsOpenOneAtATime() {
        SurfThatUrge screen = Robolectric.buildActivity(SurfThatUrge.class).setup().get();
        int[] buttons = {R.id.s_button, R.id.t_button, R.id.o_button, R.id.p_button};
        int[] panels = {R.id.s_text_expand, R.id.t_text_expand, R.id.o_text_expand, R.id.p_text_expand};
        for (int open = 0; open < 4; open++) {
            screen.findViewById(buttons[open]).performClick();
            for (int i = 0; i < 4; i++) {
                // Each button shows only its own panel and hides the other three; clicking the
                // open p button again hides it too.
                assertEquals(i == open ? View.VISIBLE : View.GONE, screen.findViewById(panels[i]).getVisibility());
            }
        }
        screen.findViewById(R.id.p_button).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.p_text_expand).getVisibility());
    }

    @Test
    public void theInstructionsSectionsOpenAndCloseAndTheButtonLeadsToUrgeSurfing() {
        SurfThatUrgeInstructions screen = Robolectric.buildActivity(SurfThatUrgeInstructions.class).setup().get();
        TextView two = screen.findViewById(R.id.surf_that_urge_instructions_text2short);
        View four = screen.findViewById(R.id.surf_that_urge_instructions_text4short);
        View link = screen.findViewById(R.id.p_text6);
        // Each click toggles section two between its full and short text.
        two.performClick();
        assertEquals(screen.getString(R.string.surf_that_urge_instructions_text2), two.getText().toString());
        two.performClick();
        assertEquals(screen.getString(R.string.surf_that_urge_instructions_text2short), two.getText().toString());

        screen.findViewById(R.id.further_info).performClick();
        // further_info hides section four and shows the link; opening section two swaps them back,
        // and a second further_info click collapses section two again.
        assertEquals(View.GONE, four.getVisibility());
        assertEquals(View.VISIBLE, link.getVisibility());
        two.performClick();
        assertEquals(screen.getString(R.string.surf_that_urge_instructions_text2), two.getText().toString());
        assertEquals(View.VISIBLE, four.getVisibility());
        assertEquals(View.GONE, link.getVisibility());
        screen.findViewById(R.id.further_info).performClick();
        assertEquals(screen.getString(R.string.surf_that_urge_instructions_text2short), two.getText().toString());

        link.performClick();
        // The link starts an activity whose data is the video address.
        assertEquals("https://www.youtube.com/watch?v=NdaCEO4WtDU", shadowOf(screen).getNextStartedActivity().getDataString());
        Screens.prefs().edit().putBoolean("urge_surfing_first", true).commit();
        screen.findViewById(R.id.surf_that_urge_button).performClick();
        // The button clears urge_surfing_first before starting the player screen.
        assertFalse(Screens.prefs().getBoolean("urge_surfing_first", true));
        assertEquals(SurfThatUrge.class.getName(), Screens.started(screen));
    }
}
