/*
 * Shows the user's brain training results and routes to other screens. On create it may first open
 * the instructions screen, then builds the layout and wires a start button plus five bottom menu
 * buttons to fixed activities. Each resume rereads the minutes played and the latest and best
 * scores from the "prefs" store, so values written elsewhere appear on return, and colours a life
 * bar by minutes. The resume time is kept in activity_start so that onStop can log a "usage" row
 * with how long the screen stayed visible.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class BrainTrainingStats extends Activity {

	TextView best_score;
	TextView score;
	SharedPreferences prefs;
	TextView minutes_played_view;
	ImageView life_bar;
	
	/**
	 * Database helper built at field initialisation with this activity as context; used only in
	 * onStop to write usage rows.
	 */
	MainDatabase mDbHelper = new MainDatabase(this);
	/**
	 * Wall-clock millis of the latest onResume; zero until the first resume.
	 */
	long activity_start = 0;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
		 	super.onCreate(savedInstanceState);
	        prefs = getSharedPreferences("prefs",MODE_PRIVATE); 				
		 	// A missing key counts as true, so on a fresh install the instructions open; the shown
		 	// code reads this flag but does not change it.
		 	Boolean getStatus = prefs.getBoolean("brain_train_first", true);

	       	if (getStatus == true) {
	       		
	       		// Started before setContentView; this activity still builds its own layout beneath
	       		// the instructions.
	       		Intent intent_first = new Intent (BrainTrainingStats.this, BrainTrainingInstructions.class);
	       		startActivity(intent_first);
	       		
	        } 
	       	
	        setContentView(R.layout.brain_training_stats);
	        
	        Button brain_training_start_button = (Button) findViewById(R.id.brain_training_start_button);
	        // Built once and captured by the listener, so every tap reuses the same intent.
	        Intent intent = new Intent (this, BrainTrainingPreStart.class);
			brain_training_start_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent);
				}
			});
			
			ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
			Intent intent_menu_button1 = new Intent (this, MyPlan.class);
			menu_button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent_menu_button1);
				}
			});
			
			ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
			Intent intent_menu_button2 = new Intent (this, Motivations.class);
			menu_button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent_menu_button2);
				}
			});
			
			ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
			Intent intent_menu_button3 = new Intent (this, EmergencyButton.class);
			menu_button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent_menu_button3);
				}
			});
			
			ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
			// Targets this same class, so the fourth menu button starts another stats screen.
			Intent intent_menu_button4 = new Intent (this, BrainTrainingStats.class);
			menu_button4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent_menu_button4);
				}
			});
			
			ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
			Intent intent_menu_button5 = new Intent (this, Menu.class);
			menu_button5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(intent_menu_button5);
				}
			});
	    }
	    
	    @Override 
	    protected void onResume() {
	        super.onResume();
	        
	     	// Reset on every resume, so the duration logged in onStop covers only the latest
	     	// visible stretch.
	     	activity_start = System.currentTimeMillis();
	     	
		 		prefs = getSharedPreferences("prefs",MODE_PRIVATE); 
		    	
				int minutes_played = prefs.getInt("minutes_played",0);
				float high_score = prefs.getFloat("high_score", 0);
				float final_score = prefs.getFloat("latest_score",0);
				
				// At most two decimals with trailing zeros dropped: 2.456 shows as "2.46", 3.5 as
				// "3.5", 4.0 as "4".
				DecimalFormat df = new DecimalFormat("#.##");
	            String final_score_string = df.format(final_score);
	            String best_score_string = df.format(high_score);
				
				best_score = (TextView) findViewById(R.id.brain_train_stats_1);
				best_score.setText(best_score_string);
				score = (TextView) findViewById(R.id.brain_train_stats_2);
				minutes_played_view = (TextView) findViewById(R.id.brain_train_stats_3);
				life_bar = (ImageView) findViewById(R.id.life_bar);
				
				score.setText(final_score_string);
				minutes_played_view.setText(Integer.toString(minutes_played));
				
				// Thresholds on whole minutes: 0 to 3 gives red, 4 to 6 amber, 7 or more green;
				// e.g. 5 minutes shows amber.
				if (minutes_played <=3) {
					
					life_bar.setImageResource(R.drawable.life_bar_red);
					
				} else if (minutes_played <=6) {
					
					life_bar.setImageResource(R.drawable.life_bar_amber);
					
				} else {
					
					life_bar.setImageResource(R.drawable.life_bar_green);
					
				}
	    }
	    
	    @Override 
	    protected void onStop() {
	    	super.onStop();
    		
    		// Runs on every stop, so each time the screen leaves view one more row is added.
    		SQLiteDatabase db = mDbHelper.getWritableDatabase();
    		
    		ContentValues values = new ContentValues();
    		values.put("date", System.currentTimeMillis());
    		values.put("name", "Brain Training Stats");
    		// Elapsed millis since the latest onResume; resumed at 10 000 and stopped at 70 000
    		// logs 60 000.
    		values.put("duration", System.currentTimeMillis() - activity_start);
    		
    		db.insert("usage", null, values);
    		
    		// Each onStop opens its own handle and closes it right after the single insert.
    		db.close();
			     			
	    }
		
	}
