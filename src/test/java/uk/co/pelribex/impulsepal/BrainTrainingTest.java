/*
 * Drives the brain-training screens through Robolectric, reading outcomes from the prefs file, the
 * brain_training table and the intents each screen starts. Helpers tap grid cells, step the main
 * looper by 100 ms and play a whole game as a player who touches only green-halo stimuli, so the
 * game's timing is simulated rather than waited for. Tests cover the first-run instructions, the
 * stats screen, category choice, scoring, pausing and the score screen.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrainTrainingTest {

    /**
     * The selection array is static, so it is reset before each test to the same state with only
     * the first grid cell selected.
     */
    @Before
    public void onlyDefaultPreselected() {
        Arrays.fill(GridAdapter.categoriesSelected, false);
        GridAdapter.categoriesSelected[0] = true;
    }

    @Test
    public void firstVisitOpensTheInstructionsWhoseButtonClearsTheFlag() {
        // With no brain_train_first value stored the stats screen sends the user to the
        // instructions; the expanding text swaps between its short and long strings on each tap,
        // and after the button the flag is false, so a new stats screen starts nothing.
        BrainTrainingStats stats = Robolectric.buildActivity(BrainTrainingStats.class).setup().get();
        assertEquals(BrainTrainingInstructions.class.getName(), Screens.started(stats));
        BrainTrainingInstructions instructions = Robolectric.buildActivity(BrainTrainingInstructions.class).setup().get();
        TextView more = instructions.findViewById(R.id.brain_train_instructions_text2short);
        more.performClick();
        assertEquals(instructions.getString(R.string.brain_train_instruction_text2), more.getText().toString());
        more.performClick();
        assertEquals(instructions.getString(R.string.brain_train_instructions_text2short), more.getText().toString());
        instructions.findViewById(R.id.brain_training_button).performClick();
        assertFalse(Screens.prefs().getBoolean("brain_train_first", true));
        assertEquals(BrainTrainingStats.class.getName(), Screens.started(instructions));
        assertNull(Screens.started(Robolectric.buildActivity(BrainTrainingStats.class).setup().get()));
    }

    @Test
    public void statsShowTheScoresAndColourTheLifeBarByMinutesPlayed() {
        // Each row pairs minutes played with the expected life-bar drawable: 2 gives red, 5 amber
        // and 8 green.
        int[][] minutesAndBar = {{2, R.drawable.life_bar_red}, {5, R.drawable.life_bar_amber}, {8, R.drawable.life_bar_green}};
        for (int[] row : minutesAndBar) {
            // Rewritten before each build because every new stats screen shows what the prefs hold
            // when it is set up.
            Screens.prefs().edit().putBoolean("brain_train_first", false).putFloat("high_score", 41.256f)
                    .putFloat("latest_score", 12f).putInt("minutes_played", row[0]).commit();
            BrainTrainingStats stats = Robolectric.buildActivity(BrainTrainingStats.class).setup().get();
            // 41.256 is shown rounded to two decimals, while the whole latest score shows as "12"
            // with none.
            assertEquals("41.26", ((TextView) stats.findViewById(R.id.brain_train_stats_1)).getText().toString());
            assertEquals("12", ((TextView) stats.findViewById(R.id.brain_train_stats_2)).getText().toString());
            assertEquals(String.valueOf(row[0]), ((TextView) stats.findViewById(R.id.brain_train_stats_3)).getText().toString());
            assertEquals(row[1], shadowOf(((ImageView) stats.findViewById(R.id.life_bar)).getDrawable()).getCreatedFromResId());
        }
    }

    private static void tap(GridView grid, int position) {
        // Builds the cell's view from the adapter with no view to reuse and passes the position as
        // both position and id to the grid's click handling.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void customiseStoresUpToThreeCategoriesInGridOrder() {
        // Tap 0 clears the preselected first cell, 6, 13 and 14 fill the three slots, and 2 is
        // refused with a toast; the names come out in grid order as chocolate, pizza, sweets.
        Customise customise = Robolectric.buildActivity(Customise.class).setup().visible().get();
        GridView grid = customise.findViewById(R.id.gridview);
        tap(grid, 0);
        tap(grid, 6);
        tap(grid, 13);
        tap(grid, 14);
        tap(grid, 2);
        assertEquals("Sorry, you can select a maximum of three categories", Screens.toast());
        customise.findViewById(R.id.customise_button).performClick();
        assertEquals(BrainTrainingPreStart.class.getName(), Screens.started(customise));
        assertEquals(Arrays.asList("chocolate", "pizza", "sweets"), categories());

        // With only two chosen, the third slot repeats the first name.
        tap(grid, 14);
        customise.findViewById(R.id.customise_button).performClick();
        assertEquals(Arrays.asList("chocolate", "pizza", "chocolate"), categories());

        // Clearing both remaining choices stores "default" in all three slots.
        for (int position : new int[] {6, 13}) {
            tap(grid, position);
        }
        customise.findViewById(R.id.customise_button).performClick();
        assertEquals(Arrays.asList("default", "default", "default"), categories());
    }

    private static List<String> categories() {
        // Null marks a slot the customise screen never wrote.
        return Arrays.asList(Screens.prefs().getString("image_category_name1", null),
                Screens.prefs().getString("image_category_name2", null), Screens.prefs().getString("image_category_name3", null));
    }

    private static boolean haloIs(BrainTraining game, int halo) {
        ImageView view = game.findViewById(R.id.halo);
        // True only while the stimulus frame is showing and the halo was created from the given
        // drawable, green for go and red for no-go.
        return view.getVisibility() == View.VISIBLE && game.findViewById(R.id.stimulus_frame).getVisibility() == View.VISIBLE
                && shadowOf(view.getDrawable()).getCreatedFromResId() == halo;
    }

    private static void step() {
        // Advances the looper's clock by 100 ms and runs every task due by then, so the game's
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Plays as a player who touches every go stimulus, until the game opens another screen. */
    private static Intent play(BrainTraining game) throws InterruptedException {
        // At most 20,000 steps of 100 ms, 2,000 simulated seconds, before the game is taken to
        // have hung.
        for (int i = 0; i < 20000; i++) {
            // Checked first, so the loop stops as soon as the game opens its result screen.
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (game.findViewById(R.id.round_holder).getVisibility() == View.VISIBLE) {
                game.findViewById(R.id.play_button_game).performClick();
            } else if (game.findViewById(R.id.feedback_holder).getVisibility() == View.VISIBLE) {
                game.findViewById(R.id.feedback_next).performClick();
            } else if (haloIs(game, R.drawable.green_halo) && game.no_clicks_this_round == 0) {
                assertNotNull(((ImageView) game.findViewById(R.id.stimulus)).getDrawable());
                // Real thread time, not looper time, passes before the touch.
                Thread.sleep(2);
                game.findViewById(R.id.stimulus_frame).performClick();
            }
            step();
        }
        throw new AssertionError("the game did not end");
    }

    @Test
    public void aWholeGameWritesOneRowWithTheLoginAndAllTrialsAndOpensScore() throws Exception {
        // The stored login and three categories should come back in the single row written for the
        // game.
        Screens.prefs().edit().putString("username", "pat").putString("image_category_name1", "chocolate")
                .putString("image_category_name2", "pizza").putString("image_category_name3", "sweets").commit();
        BrainTraining game = Robolectric.buildActivity(BrainTraining.class).setup().visible().get();
        Intent score = play(game);
        assertEquals(Score.class.getName(), score.getComponent().getClassName());
        // A player who touches every go stimulus and no no-go one scores 100 for both.
        assertEquals(100, score.getIntExtra("correct_go", 0));
        assertEquals(100, score.getIntExtra("correct_nogo", 0));

        List<String> row = Screens.rows("SELECT login, image_category, mean_accuracy FROM brain_training").get(0);
        // The three categories are joined with slashes in one column.
        assertEquals(Arrays.asList("pat", "chocolate/pizza/sweets", "100"), row);
        int trials = 0, pizza = 0;
        // Three blocks of 32 trial columns give 96 slots, and every one must hold a type; 8 of the
        // 96 images must start with "pizza".
        for (String block : new String[] {"one", "two", "three"}) {
            for (int i = 1; i <= 32; i++) {
                List<String> trial = Screens.rows("SELECT " + block + "_" + i + "_type, " + block + "_" + i + "_image FROM brain_training").get(0);
                trials += trial.get(0) != null ? 1 : 0;
                pizza += trial.get(1).startsWith("pizza") ? 1 : 0;
            }
        }
        assertEquals(96, trials);
        assertEquals(8, pizza);
    }

    @Test
    public void touchingANoGoStimulusCostsTwoPoints() {
        BrainTraining game = Robolectric.buildActivity(BrainTraining.class).setup().visible().get();
        game.findViewById(R.id.play_button_game).performClick();
        // Up to 2,000 steps, 200 simulated seconds, for the first red-halo stimulus.
        for (int i = 0; i < 2000 && !haloIs(game, R.drawable.red_halo); i++) {
            step();
        }
        double before = game.final_score;
        // Two touches on the same no-go stimulus lower the score by 2 in total, shown as "-2".
        game.findViewById(R.id.stimulus_frame).performClick();
        game.findViewById(R.id.stimulus_frame).performClick();
        assertEquals(before - 2, game.final_score, 0.001);
        assertEquals("-2", ((TextView) game.findViewById(R.id.feedback_score)).getText().toString());
    }

    @Test
    public void pausedGamesResumeInTheSameRoundAndEveryRoundAddsAMinute() throws Exception {
        // Starting from 4, one finished game leaves 7 and a second leaves 10, so each game of
        // three rounds, shown as "1/3" in the first, adds 3.
        Screens.prefs().edit().putInt("minutes_played", 4).commit();
        ActivityController<BrainTraining> controller = Robolectric.buildActivity(BrainTraining.class).setup().visible();
        BrainTraining game = controller.get();
        game.findViewById(R.id.play_button_game).performClick();
        // 100 steps are 10 simulated seconds, enough for more than one trial.
        for (int i = 0; i < 100; i++) {
            step();
        }
        int trial = game.no_trials;
        assertTrue(trial > 1);
        // Leaving and returning brings up the pause panel instead of carrying on, and resuming
        // from it keeps the trial count.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, game.findViewById(R.id.pause_holder).getVisibility());
        assertEquals("1/3", ((TextView) game.findViewById(R.id.level)).getText().toString());
        game.findViewById(R.id.pause_resume).performClick();
        assertEquals(trial, game.no_trials);
        assertEquals(Score.class.getName(), play(game).getComponent().getClassName());
        // The minutes are read only after the finished game has paused.
        controller.pause();
        assertEquals(7, Screens.prefs().getInt("minutes_played", 0));

        ActivityController<BrainTraining> second = Robolectric.buildActivity(BrainTraining.class).setup().visible();
        play(second.get());
        second.pause();
        assertEquals(10, Screens.prefs().getInt("minutes_played", 0));
    }

    @Test
    public void pausingInTheCountdownOrOnARoundsFeedbackResumesAtTheStartOfTheNextRound() {
        ActivityController<BrainTraining> controller = Robolectric.buildActivity(BrainTraining.class).setup().visible();
        BrainTraining game = controller.get();
        game.findViewById(R.id.play_button_game).performClick();
        step();
        // One step after the start the game is still counting down; while stopped for 5 s of
        // looper time no trial runs, and resuming goes back to the round's start panel.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, game.no_trials);
        controller.restart().start().resume();
        game.findViewById(R.id.pause_resume).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.round_holder).getVisibility());

        game.findViewById(R.id.play_button_game).performClick();
        // Steps until round one's feedback shows, at most 200 simulated seconds; leaving then
        // resumes at the panel for round 2.
        for (int i = 0; i < 2000 && game.findViewById(R.id.feedback_holder).getVisibility() != View.VISIBLE; i++) {
            step();
        }
        controller.pause().stop().restart().start().resume();
        game.findViewById(R.id.pause_resume).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.round_holder).getVisibility());
        assertEquals("ROUND 2", ((TextView) game.findViewById(R.id.round_text)).getText().toString());
    }

    @Test
    public void aNewGameAfterLeavingOneThroughExitCanBeResumed() {
        ActivityController<BrainTraining> controller = Robolectric.buildActivity(BrainTraining.class).setup().visible();
        BrainTraining game = controller.get();
        // Exit in the pause panel opens the menu; coming back afterwards shows a fresh round
        // start, and game_finished stays false once paused.
        controller.pause().stop().restart().start().resume();
        game.findViewById(R.id.pause_exit).performClick();
        assertEquals(Menu.class.getName(), Screens.started(game));
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, game.findViewById(R.id.round_holder).getVisibility());
        controller.pause();
        assertFalse(Screens.prefs().getBoolean("game_finished", true));
    }

    @Test
    public void scoreKeepsTheHigherScoreAndUnlocksDangerZones() {
        // With 40 stored, 50.5 becomes the new high score and unlocks the danger zones; pausing,
        // resuming and recreating must not count the game twice.
        Screens.prefs().edit().putFloat("high_score", 40f).commit();
        Intent results = new Intent(Screens.context(), Score.class).putExtra("score", 50.5).putExtra("correct_go", 80)
                .putExtra("correct_nogo", 90).putExtra("average_rt", 400);
        ActivityController<Score> shown = Robolectric.buildActivity(Score.class, results).setup();
        Score score = shown.get();
        assertEquals("+50.50", ((TextView) score.findViewById(R.id.score)).getText().toString());
        assertEquals("New High Score!!!", ((TextView) score.findViewById(R.id.high_score_text)).getText().toString());
        assertEquals("80%", ((TextView) score.findViewById(R.id.correct_green)).getText().toString());
        assertEquals("90%", ((TextView) score.findViewById(R.id.correct_red)).getText().toString());
        assertEquals("400", ((TextView) score.findViewById(R.id.speed)).getText().toString());
        assertEquals(50.5f, Screens.prefs().getFloat("high_score", 0), 0.001);
        assertFalse(Screens.prefs().getBoolean("danger_zones_locked", true));
        shown.pause().resume();
        shown.recreate();
        assertEquals(1, Screens.prefs().getInt("times_played", 0));

        // The same intent is reused with only the score changed: 20 keeps 50.5 as the high score
        // but becomes the latest score.
        results.putExtra("score", 20.0);
        Score lower = Robolectric.buildActivity(Score.class, results).setup().get();
        assertEquals("+50.50", ((TextView) lower.findViewById(R.id.high_score)).getText().toString());
        assertEquals(50.5f, Screens.prefs().getFloat("high_score", 0), 0.001);
        assertEquals(20f, Screens.prefs().getFloat("latest_score", 0), 0.001);
        lower.findViewById(R.id.score_button2).performClick();
        assertEquals(Menu.class.getName(), Screens.started(lower));
    }
}
