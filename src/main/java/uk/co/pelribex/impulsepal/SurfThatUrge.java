/*
 * Plays a bundled urge-surfing audio track with a seekbar and elapsed and total time labels, shows
 * four collapsible text panels, and logs the time spent on screen to the usage table. The play
 * button, the updateBar runnable and the SeekBar callbacks share one MediaPlayer, the
 * audio_selected flag and one Handler. Play starts the 100 ms updateBar loop, which moves the
 * seekbar and label until the track ends. Dragging the seekbar stops the loop, seeks the player
 * and restarts the loop. A partial wake lock is taken on each start and released on pause, at the
 * end of the track, in onResume and in onStop, while onStop saves the position that onCreate
 * restores.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SurfThatUrge extends Activity implements SeekBar.OnSeekBarChangeListener{

	private MediaPlayer audio;
	private ImageView urge_surfing_play;
	private SeekBar urge_surfing_audio_seekbar;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;

	/**
	 * Created along with the activity on the UI thread, so updateBar runs on that thread and may
	 * touch views directly.
	 */
	private Handler audioHandler = new Handler();

	/**
	 * Start offset for the first play; onProgressChanged copies the seekbar progress here only
	 * once audio_selected is true.
	 */
	private int urge_surfing_audio_position = 0;
	/**
	 * False until playback is first started or a saved position is restored. While it is false,
	 * the seekbar and elapsed label are left alone and the play button takes the
	 * recreate-and-start branch.
	 */
	private boolean urge_surfing_audio_selected = false;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	PowerManager pm;
	/**
	 * Partial lock that keeps the CPU running while audio plays after the screen turns off.
	 */
	PowerManager.WakeLock wl; 

	
	/**
	 * Polls the player every 100 ms. At the end of the track it rewinds, resets the UI and stops
	 * re-posting; otherwise it updates the seekbar and elapsed label and schedules itself again.
	 */
	private Runnable updateBar = new Runnable() {
		public void run() {

			// The track has ended once the player stops within the last tick of the duration; the
			// reported end position need not equal the duration exactly.
			if (!audio.isPlaying() && audio.getCurrentPosition() >= audio.getDuration() - 100) {
				audio.pause();
				if ( wl.isHeld() ) {
					wl.release();
				}
				// Rewinding here means the next press of play starts from the beginning.
				audio.seekTo(0);
				if (urge_surfing_audio_selected) {
				urge_surfing_audio_seekbar.setProgress(0);
				urge_surfing_play.setImageResource(R.drawable.play);
				}
			}
			else {

				int audioPosition = audio.getCurrentPosition();

				if (urge_surfing_audio_selected) {
				urge_surfing_audio_seekbar.setProgress(audioPosition);
				// Worked example: a position of 125,400 ms gives 125 seconds, which is 2 minutes
				// with 5 seconds left over, and the zero pad shows 2:05.
				int seconds = audioPosition/1000;
				int minutes = (int) Math.floor(seconds/60);
				seconds -= minutes*60;
				if (seconds < 10) {
					songCurrentDurationLabel.setText(minutes+":0"+seconds);
				} else {
					songCurrentDurationLabel.setText(minutes+":"+seconds);
				}
				}
				audioHandler.postDelayed(this, 100);
			}
		}
	};


	MainDatabase mDbHelper = new MainDatabase(this);
	long activity_start = 0;

	boolean boolean_s_text_expanded = false;
	boolean boolean_t_text_expanded = false;
	boolean boolean_o_text_expanded = false;
	boolean boolean_p_text_expanded = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.surf_that_urge); 

		// Mode 0 is MODE_PRIVATE. The same "prefs" file holds the first-run flag and the saved
		// audio position.
		prefs = getSharedPreferences("prefs", 0);
		editor = prefs.edit();
		editor.putBoolean("brain_training_locked", false);
		editor.commit();
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
		
		// Defaults to true, so the instructions screen opens on every create until its button
		// stores false.
		boolean getStatus = prefs.getBoolean("urge_surfing_first", true);

		if (getStatus) {
			Intent intent_first = new Intent(this, SurfThatUrgeInstructions.class);
			startActivity(intent_first);
		}

		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		urge_surfing_play = (ImageView) findViewById(R.id.urge_surfing_play);
		
		audio = MediaPlayer.create(getBaseContext(), R.raw.urge_surfing1);
		String filename = "android.resource://" + getPackageName() + "/raw/" + "urgesurfing1";
		try {
			audio.setDataSource(SurfThatUrge.this,Uri.parse(filename));
		}
		catch (Exception e){ ;
		}
		try {
			audio.prepare();
		}
		catch (Exception e){ ;
		}

		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		// The total-length label uses the same minute:second split as updateBar; for example,
		// 600,000 ms gives 600 seconds, 10 minutes and 0 seconds, shown as 10:00.
		int milliseconds = audio.getDuration();

		int seconds = milliseconds/1000;
		int minutes = (int) Math.floor(seconds/60);
		seconds -= minutes*60;
		if (seconds < 10) {
			songTotalDurationLabel.setText(minutes+":0"+seconds);
		} else {
			songTotalDurationLabel.setText(minutes+":"+seconds);
		}

		urge_surfing_audio_seekbar = (SeekBar) findViewById(R.id.urge_surfing_audio_seekbar);
		urge_surfing_audio_seekbar.setOnSeekBarChangeListener(this);
		
		// Written by onStop. Zero means no saved position, so the player and seekbar stay at the
		// start and the seekbar max stays unset until the first play.
		int audio_position = prefs.getInt("audio_position", 0);

		if (audio_position != 0) {
			urge_surfing_audio_selected = true;
			// The max is the duration in ms so that seekbar progress and player positions share
			// one scale.
			urge_surfing_audio_seekbar.setMax(audio.getDuration());
			audio.seekTo(audio_position);
			urge_surfing_audio_seekbar.setProgress(audio.getCurrentPosition());
			milliseconds = audio.getCurrentPosition();

			seconds = milliseconds/1000;
			minutes = (int) Math.floor(seconds/60);
			seconds -= minutes*60;
			if (seconds < 10) {
				songCurrentDurationLabel.setText(minutes+":0"+seconds);
			} else {
				songCurrentDurationLabel.setText(minutes+":"+seconds);
			}
			
			urge_surfing_play.setImageResource(R.drawable.play);
		}

		urge_surfing_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Once playback is selected, the button toggles pause and resume on the
					// current player. Otherwise the first press recreates the player, sets the
					// seekbar range and starts from urge_surfing_audio_position.
					if (urge_surfing_audio_selected) {
						if(audio.isPlaying()) {
							audio.pause();
							if ( wl.isHeld() ) {
								wl.release();
							}
							urge_surfing_play.setImageResource(R.drawable.play);
							int mediaPosition = audio.getCurrentPosition();
							urge_surfing_audio_seekbar.setProgress(mediaPosition);
						}
						else {
							audio.start();
							// acquire() is reference counted by default; the pause, the end of the
							// track and onStop each release the count one play adds.
							wl.acquire();
							urge_surfing_play.setImageResource(R.drawable.pause);
							urge_surfing_audio_seekbar.setVisibility(RelativeLayout.VISIBLE);
							int mediaPosition = audio.getCurrentPosition();
							urge_surfing_audio_seekbar.setProgress(mediaPosition);
							updateProgressBar();
						}
					} else {
						// The player prepared in onCreate is released and a fresh one created, so
						// the duration read next comes from the new player.
						audio.release();
						audio = MediaPlayer.create(getBaseContext(), R.raw.urge_surfing1);
						int mediaLength = audio.getDuration();
						urge_surfing_audio_seekbar.setMax(mediaLength);
						urge_surfing_audio_seekbar.setVisibility(RelativeLayout.VISIBLE);
						urge_surfing_play.setImageResource(R.drawable.pause);
						audio.seekTo(urge_surfing_audio_position);
						audio.start();
						wl.acquire();
						updateProgressBar();
						urge_surfing_audio_selected = true;
					}
				} ;
			});

		final LinearLayout s_text_expand = (LinearLayout)findViewById(R.id.s_text_expand);
		final LinearLayout t_text_expand = (LinearLayout)findViewById(R.id.t_text_expand);
		final LinearLayout o_text_expand = (LinearLayout)findViewById(R.id.o_text_expand);
		final LinearLayout p_text_expand = (LinearLayout)findViewById(R.id.p_text_expand);
		s_text_expand.setVisibility(LinearLayout.GONE);
		t_text_expand.setVisibility(LinearLayout.GONE);
		o_text_expand.setVisibility(LinearLayout.GONE);
		p_text_expand.setVisibility(LinearLayout.GONE);

		RelativeLayout s_button = (RelativeLayout) findViewById(R.id.s_button);

		// Each of the four panel buttons toggles its own panel and then collapses the other three,
		// so at most one panel is open at a time.
		s_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!boolean_s_text_expanded) {
					s_text_expand.setVisibility(LinearLayout.VISIBLE);
					boolean_s_text_expanded = true;
				} else {
					s_text_expand.setVisibility(LinearLayout.GONE);
					boolean_s_text_expanded = false;
				}
				if (boolean_t_text_expanded || boolean_o_text_expanded || boolean_p_text_expanded) {
					t_text_expand.setVisibility(LinearLayout.GONE);
					o_text_expand.setVisibility(LinearLayout.GONE);
					p_text_expand.setVisibility(LinearLayout.GONE);
					boolean_t_text_expanded = false;
					boolean_o_text_expanded = false;
					boolean_p_text_expanded = false;
				}
			}
		});

		RelativeLayout t_button = (RelativeLayout) findViewById(R.id.t_button);
		t_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!boolean_t_text_expanded) {
					t_text_expand.setVisibility(LinearLayout.VISIBLE);
					boolean_t_text_expanded = true;
				} else {
					t_text_expand.setVisibility(LinearLayout.GONE);
					boolean_t_text_expanded = false;
				}
				if (boolean_s_text_expanded || boolean_o_text_expanded || boolean_p_text_expanded) {
					s_text_expand.setVisibility(LinearLayout.GONE);
					o_text_expand.setVisibility(LinearLayout.GONE);
					p_text_expand.setVisibility(LinearLayout.GONE);
					boolean_s_text_expanded = false;
					boolean_o_text_expanded = false;
					boolean_p_text_expanded = false;
				}
			}
		});

		RelativeLayout o_button = (RelativeLayout) findViewById(R.id.o_button);
		o_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!boolean_o_text_expanded) {
					o_text_expand.setVisibility(LinearLayout.VISIBLE);
					boolean_o_text_expanded = true;
				} else {
					o_text_expand.setVisibility(LinearLayout.GONE);
					boolean_o_text_expanded = false;
				}
				if (boolean_s_text_expanded || boolean_t_text_expanded || boolean_p_text_expanded) {
					s_text_expand.setVisibility(LinearLayout.GONE);
					t_text_expand.setVisibility(LinearLayout.GONE);
					p_text_expand.setVisibility(LinearLayout.GONE);
					boolean_s_text_expanded = false;
					boolean_t_text_expanded = false;
					boolean_p_text_expanded = false;
				}
			}
		});

		RelativeLayout p_button = (RelativeLayout) findViewById(R.id.p_button);
		p_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!boolean_p_text_expanded) {
					p_text_expand.setVisibility(LinearLayout.VISIBLE);
					boolean_p_text_expanded = true;
				} else {
					p_text_expand.setVisibility(LinearLayout.GONE);
					boolean_p_text_expanded = false;
				}
				if (boolean_s_text_expanded || boolean_t_text_expanded || boolean_o_text_expanded) {
					s_text_expand.setVisibility(LinearLayout.GONE);
					t_text_expand.setVisibility(LinearLayout.GONE);
					o_text_expand.setVisibility(LinearLayout.GONE);
					boolean_s_text_expanded = false;
					boolean_t_text_expanded = false;
					boolean_o_text_expanded = false;
				}
			}
		});


		ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
		// Each menu intent is built once here and reused on every click.
		Intent intent_menu_button1 = new Intent(this, MyPlan.class);
		menu_button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrge.this.startActivity(intent_menu_button1);
			}
		});

		ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
		Intent intent_menu_button2 = new Intent(this, Motivations.class);
		menu_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrge.this.startActivity(intent_menu_button2);
			}
		});

		ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
		Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
		menu_button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrge.this.startActivity(intent_menu_button3);
			}
		});

		ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
		Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
		menu_button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrge.this.startActivity(intent_menu_button4);
			}
		});

		ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
		Intent intent_menu_button5 = new Intent(this, Menu.class);
		menu_button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrge.this.startActivity(intent_menu_button5);
			}
		});

	}

	/**
	 * activity_start marks the beginning of the span that onStop logs. A wake lock count still
	 * held from earlier is dropped here.
	 */
	protected void onResume() {
		super.onResume();
		activity_start = System.currentTimeMillis();
		if ( wl.isHeld() ) {
			wl.release();
		}
	}

	/**
	 * Writes one row to the usage table named "Urge Surfing", with its duration counted from the
	 * last onResume. The current position is saved only if the track has not finished, so a
	 * finished track leaves the earlier saved position in place. The player is paused afterwards.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "Urge Surfing");
		// For example, resumed at 1,000,000 ms and stopped at 1,042,000 ms logs a duration of
		// 42,000 ms.
		values.put("duration", System.currentTimeMillis()-activity_start);
		db.insert("usage", null, values);
		db.close();
		if (audio.getCurrentPosition() < audio.getDuration()) {
		prefs = getSharedPreferences("prefs", 0);
		editor = prefs.edit();
		// onCreate reads this back; any non-zero value marks playback as selected and restores the
		// seekbar, the label and the player position.
		editor.putInt("audio_position", audio.getCurrentPosition());
		editor.commit();
		}
		// Paused rather than stopped, so the player stays prepared and plays again after
		// returning with Back.
		audio.pause();
		if ( wl.isHeld() ) {
			wl.release();
		}
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending callback first keeps updateBar from calling into the player after
		// it is released.
		audioHandler.removeCallbacks(updateBar);
		audio.release();
	}

	/**
	 * Starts the polling chain; updateBar re-posts itself while the track has not ended.
	 */
	public void updateProgressBar() {
		audioHandler.postDelayed(updateBar, 100);
	}

	/**
	 * Also fires for the setProgress calls in updateBar, with fromUser false, so the stored
	 * position follows playback as well as drags.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	if (urge_surfing_audio_selected) {
		urge_surfing_audio_position = urge_surfing_audio_seekbar.getProgress();
	}
	} 

	/**
	 * Stopping the poll while dragging keeps updateBar from moving the thumb under the finger.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		audioHandler.removeCallbacks(updateBar);
	}

	/**
	 * Before playback is selected, the player is sent to 0 whatever the thumb position. After that
	 * it seeks to the dropped progress, and polling resumes in both cases.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		audioHandler.removeCallbacks(updateBar);
		int audioLength = audio.getDuration();
		int currentPosition = 0;
		if (urge_surfing_audio_selected) {
		urge_surfing_audio_seekbar.setMax(audioLength);
		currentPosition = urge_surfing_audio_seekbar.getProgress();
		}

		audio.seekTo(currentPosition);
		updateProgressBar();
	}

	}
