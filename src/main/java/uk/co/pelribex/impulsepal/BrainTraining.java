/*
 * Runs a three-round tapping game in which each round shows 32 images one at a time, each framed
 * after 100 ms by a green or red halo. The first tap on a green-halo image scores by speed, and
 * the first tap on a red-halo one loses two points. Control passes through timed Handler
 * callbacks: displayRound shows the round screen, the play button starts displayCountdown, and
 * then displayStimulus, displayStopSignal and displayPause repeat for each trial until
 * displayRoundFeedback closes the round. All game state lives in fields shared by these steps;
 * onPause cancels pending callbacks and saves that state to SharedPreferences, and onResume either
 * restores it behind the pause screen or starts a new game. Each trial adds four strings to
 * allData, and after round 3 writeInDatabase stores them with the summary before the Score
 * activity opens, while onStop logs each visit in the usage table.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Random;

public class BrainTraining extends Activity {

	SQLiteOpenHelper databaseHelper;
	SQLiteDatabase db;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	/**
	 * Set in onResume and subtracted from the current time in onStop to give the visit's duration.
	 */
	long activity_start = 0; // for usage data

	TextView score_text, countdown_text, round_text, feedback_score, level, feedback_round, feedback_accuracy, feedback_speed;
	Button play_button, feedback_next, pause_resume, pause_start_over, pause_exit;
	ImageView stimulus, halo;
	RelativeLayout round_holder, stimulus_frame, countdown_holder, feedback_holder, pause_holder;
	LinearLayout pause_buttons_holder;

	String participant_id;
	/**
	 * stimulus_time is taken when the image appears; reaction_time is recomputed on every tap of a
	 * trial, so the value stored for a trial comes from its latest tap, while the score uses the
	 * first.
	 */
	long stimulus_time, click_time, reaction_time, total_reaction_time, block_reaction_time;
	/**
	 * no_clicks_this_round counts taps within the current trial and is reset by displayStimulus.
	 * The go counters count up from 0 on first taps of green-halo trials; the no-go counters start
	 * at 48 for the game and 16 per round, the number of red-halo trials, and drop by one for each
	 * red trial tapped. The _block values cover only the current round.
	 */
	int measuredWidth, measuredHeight, countdown, round_number = 1, category = 1, no_trials, no_clicks, no_clicks_this_round, correct_go, correct_nogo, no_clicks_block, correct_go_block, correct_nogo_block;
	/**
	 * handler1 waits out the gap between trials, handler2 delays the halo, handler3 ends the
	 * stimulus and handler_countdown drives the countdown; onPause clears all four queues.
	 */
	Handler handler1 = new Handler();
	Handler handler2 = new Handler();
	Handler handler3 = new Handler();
	Handler handler_countdown = new Handler();
	/**
	 * Holds a permutation of 1 to 32 for the current round; each value n picks the image number
	 * and, as n/8 rounded up, the trial category, so each round has eight trials of each of the
	 * four categories.
	 */
	int[] imageOrder = new int[32]; // order of randomly presented images
	boolean portrait = true;
	String image_category_name1 = null;
	String image_category_name2 = null;
	String image_category_name3 = null;
	String image_name_round; // this variable states the image category for each round
	double final_score;
	boolean game_finished = false;
	/**
	 * 384 is 3 rounds times 32 trials times 4 strings (type, correct flag, reaction time, image
	 * name); trial t of round r starts at index ((r-1)*32 + t-1)*4.
	 */
	String allData[] = new String[384]; // data variable for writing in database
	int allDataCounter = 0; // counter for allData
	int minutes_played = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brain_training);

		databaseHelper = new MainDatabase(this);
		db = databaseHelper.getWritableDatabase();

		stimulus = (ImageView) findViewById(R.id.stimulus);
		halo = (ImageView) findViewById(R.id.halo);
		round_holder = (RelativeLayout) findViewById(R.id.round_holder);
		stimulus_frame = (RelativeLayout) findViewById(R.id.stimulus_frame);
		countdown_holder = (RelativeLayout) findViewById(R.id.countdown_holder);
		feedback_holder = (RelativeLayout) findViewById(R.id.feedback_holder);
		score_text = (TextView) findViewById(R.id.score_text);
		countdown_text = (TextView) findViewById(R.id.countdown_text);
		feedback_score= (TextView) findViewById(R.id.feedback_score);
		round_text = (TextView) findViewById(R.id.round_text);
		level = (TextView) findViewById(R.id.level);
		play_button = (Button) findViewById(R.id.play_button_game);
		feedback_round= (TextView) findViewById(R.id.feedback_round);
		feedback_accuracy= (TextView) findViewById(R.id.feedback_accuracy);
		feedback_speed= (TextView) findViewById(R.id.feedback_speed);
		feedback_next = (Button) findViewById(R.id.feedback_next);
		pause_holder = (RelativeLayout) findViewById(R.id.pause_holder);

		// The text shows 3 at once; displayCountdown then shows 3, 2 and 1 a second apart, and the
		// first image appears about four seconds after the tap.
		play_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				countdown_holder.setVisibility(View.VISIBLE);
				countdown_text.setText(Integer.toString(countdown));
				displayCountdown();
			}
		});

		feedback_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				feedback_holder.setVisibility(View.GONE);
				displayRound();
			}
		});

		stimulus_frame.setOnClickListener(new View.OnClickListener() { // frame enclosing stimulus, creates bigger clickable area

			public void onClick(View v) {
				// The frame is visible only while an image is shown, since displayPause hides it,
				// so taps between trials are not counted.
				click_time = System.currentTimeMillis();
				reaction_time = click_time - stimulus_time;
				no_clicks_this_round++;

				switch (category) {
					case 1:
						// Only the first tap of a trial changes score and counters. A 400 ms tap
						// gives 1000/400 = 2.5, times 100 = 250, floored and divided back to 2.50
						// points; 333 ms gives 3.003, then 300, then 3.00.
						if(no_clicks_this_round ==1) {
							final_score = final_score + (Math.floor((1000 / (double) reaction_time) * 100) / 100);
							feedback_score.setText(String.format("+%.2f", Math.floor((1000 / (double) reaction_time) * 100) / 100));
							feedback_score.setTextColor(Color.parseColor("#006600"));
							score_text.setText(String.format("%.2f", final_score));
							// counters and variables for feedback
							correct_go++;
							correct_go_block++;
							no_clicks++;
							no_clicks_block++;
							total_reaction_time = total_reaction_time + reaction_time;
							block_reaction_time = block_reaction_time + reaction_time;
							feedback_score.setVisibility(View.VISIBLE);
						}
						break;

					// Red-halo trial: the first tap costs two points and removes one from the
					// correct no-go counts; the category 4 case does the same.
					case 2:
						if(no_clicks_this_round ==1) {
							final_score = final_score - 2;
							feedback_score.setText("-2");
							feedback_score.setTextColor(Color.parseColor("#660000"));
							score_text.setText(String.format("%.2f", final_score));
							// counters and variables for feedback
							correct_nogo--;
							correct_nogo_block--;
							feedback_score.setVisibility(View.VISIBLE);
						}
						break;

					// Scored like category 1, with grey instead of green score text.
					case 3:
						if(no_clicks_this_round ==1) {
							final_score = final_score + (Math.floor((1000 / (double) reaction_time) * 100) / 100);
							feedback_score.setText(String.format("+%.2f", Math.floor((1000 / (double) reaction_time) * 100) / 100));
							feedback_score.setTextColor(Color.parseColor("#606060"));
							score_text.setText(String.format("%.2f", final_score));
							// counters and variables for feedback
							correct_go++;
							correct_go_block++;
							no_clicks++;
							no_clicks_block++;
							total_reaction_time = total_reaction_time + reaction_time;
							block_reaction_time = block_reaction_time + reaction_time;
							feedback_score.setVisibility(View.VISIBLE);
						}
						break;
					case 4:
						if(no_clicks_this_round ==1) {
							final_score = final_score - 2;
							feedback_score.setText("-2");
							feedback_score.setTextColor(Color.parseColor("#660000"));
							score_text.setText(String.format("%.2f", final_score));
							// counters and variables for feedback
							correct_nogo--;
							correct_nogo_block--;
							feedback_score.setVisibility(View.VISIBLE);
						}
						break;
				}
			}
		});
	}

	/**
	 * Runs on every return to the activity, so views, screen size, preferences and button
	 * listeners are set up again each time, and the saved game_finished flag decides between
	 * restoring and starting over.
	 */
	protected void onResume() {
		super.onResume();

		activity_start = System.currentTimeMillis();

		pause_resume = (Button) findViewById(R.id.pause_resume);
		pause_start_over = (Button) findViewById(R.id.pause_start_over);
		pause_exit = (Button) findViewById(R.id.pause_exit);
		pause_buttons_holder = (LinearLayout) findViewById(R.id.pause_buttons_holder);

		// pause screen buttons change position depending on screen orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;
			pause_buttons_holder.setOrientation(LinearLayout.VERTICAL);
		}
		else {
			portrait = false;
			pause_buttons_holder.setOrientation(LinearLayout.HORIZONTAL);
		}

		// getting screen size
		measuredWidth = 0;
		measuredHeight = 0;
		WindowManager w = getWindowManager();
		// Display.getSize needs API 13; older devices use the deprecated getWidth and getHeight.
		if(Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			w.getDefaultDisplay().getSize(size);
			measuredWidth = size.x;
			measuredHeight = size.y;
		}
		else {
			Display d = w.getDefaultDisplay();  //deprecated
			measuredWidth = d.getWidth();
			measuredHeight = d.getHeight();  //deprecated
		}

		Gson gson = new Gson();

		prefs = getSharedPreferences("prefs", 0);
		participant_id = prefs.getString("username", "none entered"); // login, as FirstTimeUse saves it
		image_category_name1 = prefs.getString("image_category_name1", "default");
		image_category_name2 = prefs.getString("image_category_name2", "default");
		image_category_name3 = prefs.getString("image_category_name3", "default");
		editor = prefs.edit(); // for saving preferences on pause
		// The week's total so far: each completed round adds one minute to it, and onPause
		// saves it back.
		minutes_played = prefs.getInt("minutes_played", 0);

		// The default of true means a device with nothing saved starts a new game; onPause stores
		// false during a game, and true after the exit button or the end of round 3.
		if (prefs.getBoolean("game_finished", true) == false) { // if game was started before, then load previous data

			stimulus_frame.setVisibility(View.GONE);
			round_holder.setVisibility(View.GONE);
			countdown_holder.setVisibility(View.GONE);
			feedback_holder.setVisibility(View.GONE);

			round_number = prefs.getInt("round_number", 1);
			level.setText(round_number + "/3");
			final_score = prefs.getFloat("final_score", (float)0.0);
			score_text.setText(String.format("+%.2f", final_score));
			pause_holder.setVisibility(View.VISIBLE);
			correct_go_block = prefs.getInt("correct_go_block", 0);
			// Defaults of 16 and 48 match the starting values of the no-go counters.
			correct_nogo_block = prefs.getInt("correct_nogo_block", 16);
			image_name_round = prefs.getString("image_name_round", "default");
			no_clicks_block = prefs.getInt("no_clicks_block", 0);
			block_reaction_time = prefs.getLong("block_reaction_time", 0);
			String imageOrder_string = prefs.getString("imageOrder_string", null);
			imageOrder = gson.fromJson(imageOrder_string, int[].class);
			correct_go = prefs.getInt("correct_go", 0);
			correct_nogo = prefs.getInt("correct_nogo", 48);
			no_clicks = prefs.getInt("no_clicks", 0);
			no_trials = prefs.getInt("no_trials", 0);
			// onPause may have cut off a trial after displayStimulus counted it but before
			// writeTrialData stored it, so the count steps back one and resuming shows that trial
			// again. For example, a saved 5 becomes 4 and displayStimulus then shows
			// imageOrder[4], the fifth image.
			if (no_trials > 0) {
				no_trials--;
			}
			// Points allData at the slot of the trial to be replayed: round 2 with no_trials 4
			// gives ((2-1)*32 + 4)*4 = 144.
			allDataCounter = ((round_number - 1) * 32 + no_trials) * 4;
			no_clicks_this_round = prefs.getInt("no_clicks_this_round", 0);
			total_reaction_time = prefs.getLong("total_reaction_time", 0);
			String allData_string = prefs.getString("allData_string", null);
			allData = gson.fromJson(allData_string, String[].class);
		} else { // if game likely restarted then
			// Fresh game: counters go to their starting values and displayRound shows the round 1
			// screen.
			game_finished = false;
			round_number = 1;
			no_trials = 0;
			correct_go = 0;
			correct_nogo = 48;
			no_clicks = 0;
			no_clicks_this_round = 0;
			correct_go_block = 0;
			correct_nogo_block = 16;
			no_clicks_block = 0;
			final_score = 0.0;
			total_reaction_time = 0;
			block_reaction_time = 0;
			allDataCounter = 0;
			displayRound();
		}

		// Setting game_finished before leaving makes onPause save true, so the next visit starts a
		// new game.
		final Intent exit = new Intent(this, Menu.class);
		pause_exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				game_finished = true;
				startActivity(exit);
			}
		});

		pause_start_over.setOnClickListener(new View.OnClickListener() { // start over button starts the game from scratch
			public void onClick(View v) {
				pause_holder.setVisibility(View.GONE);
				round_number = 1;
				no_trials = 0;
				correct_go = 0;
				correct_nogo = 48;
				no_clicks = 0;
				no_clicks_this_round = 0;
				correct_go_block = 0;
				correct_nogo_block = 16;
				no_clicks_block = 0;
				final_score = 0.0;
				total_reaction_time = 0;
				block_reaction_time = 0;
				score_text.setText("0");
				round_text.setText("1/3");
				allDataCounter = 0;
				displayRound();
			}
		});

		pause_resume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pause_holder.setVisibility(View.GONE);
				if (no_trials == 0) { // if pause was pressed before even beginning of round, then round begins with countdown
					// Zero means no trial of the round has been shown, so the round restarts from
					// its screen, which also draws a new image order.
					no_trials = 0;
					no_clicks_this_round = 0;
					correct_go_block = 0;
					correct_nogo_block = 16;
					no_clicks_block = 0;
					block_reaction_time = 0;
					displayRound();
				}
				else { // if round already started, continue from the paused point
					// displayStimulus shows imageOrder[no_trials], so after a restore this is the
					// interrupted trial again.
					displayStimulus();
				}
			}
		});
	}

	/**
	 * Cancels every pending callback so no stimulus, halo or countdown step runs while away, then
	 * saves the whole game state, with both arrays as JSON strings via Gson; onResume reads the
	 * same keys back.
	 */
	protected void onPause() {
		super.onPause();

		// remove remaining handler from queue
		handler1.removeCallbacksAndMessages(null);
		handler2.removeCallbacksAndMessages(null);
		handler3.removeCallbacksAndMessages(null);
		handler_countdown.removeCallbacksAndMessages(null);

		// save preferences for later restarting
		editor.putBoolean("game_finished", game_finished);
		editor.putInt("round_number", round_number);
		editor.putInt("no_trials", no_trials);
		editor.putInt("correct_go", correct_go);
		editor.putInt("correct_nogo", correct_nogo);
		editor.putInt("no_clicks", no_clicks);
		editor.putInt("no_clicks_this_round", no_clicks_this_round);
		editor.putInt("correct_go_block", correct_go_block);
		editor.putInt("correct_nogo_block", correct_nogo_block);
		editor.putInt("no_clicks_block", no_clicks_block);
		editor.putLong("total_reaction_time", total_reaction_time);
		editor.putLong("block_reaction_time", block_reaction_time);
		editor.putFloat("final_score", (float) final_score);
		editor.putString("image_name_round", image_name_round);
		editor.putInt("minutes_played", minutes_played);

		Gson gson = new Gson();
		String imageOrder_string = gson.toJson(imageOrder);
		String allData_string = gson.toJson(allData);
		editor.putString("imageOrder_string", imageOrder_string);
		editor.putString("allData_string", allData_string);
		// commit writes the values before returning, so they are stored before the activity goes
		// further.
		editor.commit();
	}

	protected void onStop() { // save the time spent in this session in the usage table
		super.onStop();

		// The helper reopens its shared handle here if writeInDatabase has already closed it.
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// The row's duration runs from the last onResume to now, in milliseconds.
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "Brain Training Game");
		values.put("duration", System.currentTimeMillis() - activity_start);

		db.insert("usage", null, values);
		db.close();
	}

	void displayRound() {
		// Resets the per-round counters and shuffles a new order; the round screen stays until the
		// play button is tapped.
		if (round_number <= 3) { // displaying round 1, 2 or 3
			round_holder.setVisibility(View.VISIBLE);
			round_text.setText("ROUND " + round_number);
			level.setText(round_number + "/3");
			countdown = 3;
			no_trials = 0;
			correct_go_block = 0;
			correct_nogo_block = 16;
			no_clicks_block = 0;
			block_reaction_time = 0;
			if (round_number == 1) {
				// Round 1 uses the first saved category name, round 2 the second and round 3 the
				// third; that name prefixes the red-halo images of category 2.
				image_name_round = image_category_name1;
			} else if (round_number == 2) {
				image_name_round = image_category_name2;
			} else {
				image_name_round = image_category_name3;
			}
			generateImageOrder();
		} else { // displaying score screen after completing all 3 rounds
			// Past round 3: the game is marked finished, the data is written and the Score
			// activity gets the totals.
			game_finished = true;
			writeInDatabase();
			// Capping at 48 keeps both percentages at most 100.
			if (correct_go > 48) { // just for safety, to be sure that cases of correct_go or correct_nogo > 48 cannot exist
				correct_go = 48;
			}
			if (correct_nogo > 48) {
				correct_nogo = 48;
			}
			Intent score = new Intent(this, Score.class);
			score.putExtra("score", final_score); // send final score
			// For example 36 correct of 48 gives 0.75 times 100 = 75.
			score.putExtra("correct_go", (int) Math.floor((float) correct_go / 48 * 100)); // send percentage of correct go responses
			score.putExtra("correct_nogo", (int) Math.floor((float) correct_nogo / 48 * 100)); // send percentage of correct no-go responses
			// If no_clicks is zero this is 0/0, which gives NaN in float and casts to 0.
			score.putExtra("average_rt", (int) Math.floor((float) total_reaction_time / (float) no_clicks)); // send mean reaction time
			startActivity(score);
		}
	}

	void displayCountdown() {
		round_holder.setVisibility(View.GONE);

		// Each run shows the current number and posts the next run a second later, so three runs
		// show 3, 2 and 1 and the fourth, with countdown at 0, shows the first image.
		Runnable runnable_countdown = new Runnable() { // counts down before the first stimulus of a round
			public void run() {
				if (countdown >= 1) {
					countdown_text.setText(Integer.toString(countdown));
					countdown_text.setVisibility(View.VISIBLE);
					countdown--;
					displayCountdown();
				} else {
					displayStimulus();
				}

			}
		};
		handler_countdown.postDelayed(runnable_countdown, 1000);
	}

	void displayPause() { // pause screen between stimuli
		stimulus_frame.setVisibility(View.GONE);
		stimulus.setVisibility(View.GONE);
		halo.setVisibility(View.GONE);
		feedback_score.setVisibility(View.GONE);
		// Stores the trial that just ended before the next one changes category and no_trials.
		writeTrialData();

		Runnable runnable1 = new Runnable() {
			public void run() {
				displayStimulus();
			}
		};

		// no_trials already counts the trial just shown, so after the 32nd the round ends instead
		// of scheduling another image 500 ms later.
		if (no_trials < 32) {
			handler1.postDelayed(runnable1, 500);
		}

		else {
			displayRoundFeedback();
		}
	}

	/**
	 * Closes a round after its 32nd trial. Accuracy averages the floored go and no-go percentages:
	 * 12 of 16 go gives 75 and 15 of 16 no-go gives 93 (93.75 floored), so 84%.
	 */
	void displayRoundFeedback() {
		minutes_played++;
		feedback_holder.setVisibility(View.VISIBLE);
		feedback_round.setText("ROUND " + round_number);

		// making sure that some values aren't higher than 16 or lower than 0
		if (correct_go_block > 16) {
			correct_go_block = 16;
		}
		if (correct_nogo_block > 16) {
			correct_nogo_block = 16;
		}
		if (correct_go_block < 0) {
			correct_go_block = 0;
		}
		if (correct_nogo_block < 0) {
			correct_nogo_block = 0;
		}

		// calculating mean accuracy and mean speed
		float accuracy =  ((int) Math.floor((float)correct_go_block / 16 * 100) + (int) Math.floor((float) correct_nogo_block / 16 * 100)) / 2.0F;
		// Mean reaction time over the round's scored taps; with no taps this is 0/0, NaN, which
		// casts to 0 ms.
		int speed = (int) Math.floor((float) block_reaction_time / (float) no_clicks_block);

		// display round feedback
		feedback_accuracy.setText("Accuracy: " + (int) accuracy + "%");
		feedback_speed.setText("Touch speed: " + speed + " ms");

		// The round number moves on here, so the next displayRound shows the next round or the
		// final score after round 3. With no trial of that round shown yet, a pause on this screen
		// resumes from the round's start.
		round_number++;
		no_trials = 0;
	}

	/**
	 * Sizes and places the frame at random, picks halo and image from the category, starts the
	 * reaction timer and schedules the halo.
	 */
	void displayStimulus() { // most important function
		countdown_holder.setVisibility(View.GONE);
		countdown_text.setVisibility(View.GONE);
		no_clicks_this_round = 0;
		feedback_score.setVisibility(View.GONE);

		// setting size and location of stimulus frame (stimulus plus halo) and stimulus itself
		RelativeLayout.LayoutParams lp_stimulus_frame;

		// In portrait the frame is 70% of the screen width and the image 50%; in landscape both
		// use the height instead.
		if (portrait == true) {
			lp_stimulus_frame = new RelativeLayout.LayoutParams(measuredWidth * 7 / 10, measuredWidth * 7 / 10);
			// On a 1080 by 1920 portrait screen the frame is 756 px, the left margin is
			// nextInt(3240)/10, so 0 to 323, and the top margin is below 1920 - 756 - 130 = 1034,
			// keeping the frame on screen with at least 130 px left at the bottom.
			lp_stimulus_frame.setMargins(new Random().nextInt(measuredWidth * 3) / 10, new Random().nextInt(measuredHeight - measuredWidth * 7 / 10 - 130), 0, 0); // random position on screen
		}
		else {
			lp_stimulus_frame = new RelativeLayout.LayoutParams(measuredHeight * 7 / 10, measuredHeight * 7 / 10);
			// On a 1920 by 1080 landscape screen the frame is 756 px, the left margin is below
			// 1920 - 756 = 1164 and the top margin below 324 - 130 = 194. nextInt needs a positive
			// bound, so the screen must leave room for the frame.
			lp_stimulus_frame.setMargins(new Random().nextInt(measuredWidth - measuredHeight * 7 / 10), new Random().nextInt(measuredHeight * 3 / 10 - 130), 0, 0); // random position on screen
		}
		stimulus_frame.setLayoutParams(lp_stimulus_frame);

		RelativeLayout.LayoutParams lp_stimulus;

		if (portrait == true) {
			lp_stimulus = new RelativeLayout.LayoutParams(measuredWidth * 5 / 10, measuredWidth * 5 / 10);
			// -1 is RelativeLayout.TRUE, centring the image in the frame.
			lp_stimulus.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		}
		else {
			lp_stimulus = new RelativeLayout.LayoutParams(measuredHeight * 5 / 10, measuredHeight * 5 / 10);
			lp_stimulus.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		}

		stimulus.setLayoutParams(lp_stimulus);

		// Values 1 to 8 give category 1, 9 to 16 category 2, 17 to 24 category 3 and 25 to 32
		// category 4; for example 13/8 = 1.625 rounds up to 2.
		category = (int) Math.ceil((double)imageOrder[no_trials]/8);

		// Categories 1 and 3 get a green halo and 2 and 4 a red one; only category 2 takes its
		// image from the round's chosen set, named by image_name_round plus the number, while the
		// rest use image plus the number.
		String image_name = null;
		// displaying halo around stimulus and the image itself depending on condition number
		switch (category) {
			case 1:
				halo.setImageResource(R.drawable.green_halo);
				image_name = "image" + imageOrder[no_trials]; //name of the image
				break;
			case 2:
				halo.setImageResource(R.drawable.red_halo);
				image_name = image_name_round + imageOrder[no_trials]; //name of the image;
				break;
			case 3:
				halo.setImageResource(R.drawable.green_halo);
				image_name = "image" + imageOrder[no_trials]; //name of the image;
				break;
			case 4:
				halo.setImageResource(R.drawable.red_halo);
				image_name = "image" + imageOrder[no_trials]; //name of the image;
				break;
		}

		// getIdentifier looks the name up among the package's raw resources and returns the id to
		// show.
		int image_id = this.getResources().getIdentifier(image_name, "raw", this.getPackageName());
		stimulus.setImageResource(image_id);

		stimulus_frame.setVisibility(View.VISIBLE);
		stimulus.setVisibility(View.VISIBLE);
		// The timer starts as the image appears, 100 ms before the halo, so a tap before the halo
		// still counts.
		stimulus_time = System.currentTimeMillis(); // moment of stimulus appearance

		// Counted only after imageOrder[no_trials] has been read; writeTrialData therefore uses
		// no_trials - 1 for the same trial.
		no_trials++;

		// The halo follows 100 ms after the image.
		handler2.postDelayed(new Runnable() {
			public void run() {
				displayStopSignal();
			}
		}, 100);

	}

	/**
	 * The 1400 ms delay here plus the earlier 100 ms keep each image up for about 1500 ms in all,
	 * after which displayPause hides it.
	 */
	void displayStopSignal() {
		halo.setVisibility(View.VISIBLE); // show halo indicating type of image (go trial: green, no-go trial: red)

		handler3.postDelayed(new Runnable() { // hiding the stop signal and stimulus itself after 1500ms
			public void run() {
				displayPause();
			}
		}, 1400);

	}

	/**
	 * Fills 1 to 32 and then shuffles in place, swapping each position with a random one from
	 * itself to the end, so every value appears exactly once.
	 */
	void generateImageOrder() { // generating random sequence of stimulus presentation
		int j, k, swap;

		for (j = 0; j < 32; j++) {
			imageOrder[j] = j + 1;
		}

		for(j = 0; j < 32; j++) {
			// Math.random()*(32-j) is below 32-j, so k runs from j to 31; at j = 31 it is 31 and
			// the last swap changes nothing.
			k = (int) (Math.floor(Math.random()*(32-j)) + j); // shuffles all 32 images together
			swap = imageOrder[j];
			imageOrder[j] = imageOrder[k];
			imageOrder[k] = swap;
		}
	}

	/**
	 * Builds one row for the whole game: login, time, score, the three category names, overall
	 * percentages and mean reaction time, then 384 trial columns from allData. It runs when the
	 * game passes round 3.
	 */
	void writeInDatabase() {

		ContentValues values = new ContentValues();
		values.put("login", participant_id);
		values.put("date", System.currentTimeMillis());
		values.put("score", final_score);
		values.put("image_category", image_category_name1 + "/" + image_category_name2 + "/" + image_category_name3);

		// Green is go and red no-go; mean_accuracy is their integer average, so 75 and 93 give 84.
		int mean_accuracy_green = (int) Math.floor((float)correct_go/48*100);
		int mean_accuracy_red = (int) Math.floor((float)correct_nogo/48*100);
		int mean_rt = (int) Math.floor((float)total_reaction_time/(float)no_clicks);

		values.put("mean_rt", mean_rt);
		values.put("mean_accuracy", (mean_accuracy_green + mean_accuracy_red)/2);
		values.put("mean_accuracy_green", mean_accuracy_green);
		values.put("mean_accuracy_red", mean_accuracy_red);

		int k = 0;
		String block = null;

		// Round j's 32 trials fill columns named one_, two_ or three_ plus the trial number; k
		// walks allData four strings at a time, so two_5_rt reads index 144 + 2 = 146.
		for (int j = 1; j <= 3; j++) {

			switch (j) {
				case 1:
					block = "one";
					break;
				case 2:
					block = "two";
					break;
				case 3:
					block = "three";
					break;
			}

			for (int i = 1; i <= 32; i++) {
				values.put(block + "_" + i + "_type", allData[k]);
				values.put(block + "_" + i + "_correct", allData[k+1]);
				values.put(block + "_" + i + "_rt", allData[k+2]);
				values.put(block + "_" + i + "_image", allData[k+3]);
				k = k + 4;
			}
		}

		// The helper hands out one shared handle, which onStop closes when the game is left part
		// way through, so it is fetched again here.
		db = databaseHelper.getWritableDatabase();
		db.insert("brain_training", null, values);
		db.close();

	}

	/**
	 * Appends the four strings for the trial just finished at allDataCounter and moves it on by
	 * four. The correct flag is 1 for a tapped green trial or an untapped red one; the time is
	 * reaction_time when the trial was tapped and 0 otherwise.
	 */
	void writeTrialData() {

		switch (category) {
			case 1:
				allData[allDataCounter] = "go";
				if (no_clicks_this_round >= 1) {
					allData[allDataCounter + 1] = "1";
					allData[allDataCounter + 2] = Long.toString(reaction_time);
				}
				else {
					allData[allDataCounter + 1] = "0";
					allData[allDataCounter + 2] = "0";
				}
				// no_trials was already advanced by displayStimulus, so no_trials - 1 is this
				// trial's position.
				allData[allDataCounter + 3] = "image" + imageOrder[no_trials-1];
				allDataCounter = allDataCounter + 4;
				break;

			case 2:
				allData[allDataCounter] = "no-go";
				if (no_clicks_this_round == 0) {
					allData[allDataCounter + 1] = "1";
					allData[allDataCounter + 2] = "0";
				}
				else {
					allData[allDataCounter + 1] = "0";
					allData[allDataCounter + 2] = Long.toString(reaction_time);
				}
				// Category 2 images come from the round's set, matching the name built in
				// displayStimulus.
				allData[allDataCounter + 3] = image_name_round + imageOrder[no_trials-1];
				allDataCounter = allDataCounter + 4;
				break;

			case 3:
				// Categories 3 and 4 are logged as control trials under the same rules as 1 and 2.
				allData[allDataCounter] = "control-go";
				if (no_clicks_this_round >= 1) {
					allData[allDataCounter + 1] = "1";
					allData[allDataCounter + 2] = Long.toString(reaction_time);
				}
				else {
					allData[allDataCounter + 1] = "0";
					allData[allDataCounter + 2] = "0";
				}
				allData[allDataCounter + 3] = "image" + imageOrder[no_trials-1];
				allDataCounter = allDataCounter + 4;
				break;

			case 4:
				allData[allDataCounter] = "control-no-go";
				if (no_clicks_this_round == 0) {
					allData[allDataCounter + 1] = "1";
					allData[allDataCounter + 2] = "0";
				}
				else {
					allData[allDataCounter + 1] = "0";
					allData[allDataCounter + 2] = Long.toString(reaction_time);
				}
				allData[allDataCounter + 3] = "image" + imageOrder[no_trials-1];
				allDataCounter = allDataCounter + 4;
				break;
		}
	}
}
