/*
 * Shows one game's results, taken from the launching intent's extras, and folds them into stored
 * statistics in the "prefs" preferences: high score, latest score, running averages and play
 * count. onResume does all the reading and writing, so the figures refresh whenever the screen
 * returns. The counted flag keeps one game from being averaged in twice. onResume also marks
 * danger zones as unlocked. onStop logs the time spent on the screen to the usage table.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class Score extends Activity{
	
	double score = 0;
	double high_score = 0;
	int correct_green = 0;
	int correct_red = 0;
	int speed = 0;
	SharedPreferences prefs;
	int green_accuracy;
	int red_accuracy;
	int times_played;
	int average_speed;
	MainDatabase mDbHelper = new MainDatabase(this);
	long activity_start = 0;
	/** True once this game's results are in the running averages, so a resume or rotation does not count them again. */
	boolean counted = false;

         @Override
         public void onCreate(Bundle savedInstanceState){
        	 super.onCreate(savedInstanceState);
        	 // counted is not saved in the bundle. A recreated instance, for example after a
        	 // rotation, assumes the earlier instance already added this game to the averages.
        	 counted = savedInstanceState != null;
        	 setContentView(R.layout.score);
        		        	 
        	 final Button stats_button = (Button) findViewById(R.id.score_button2);
        	 final Intent stats_intent = new Intent(this, Menu.class);        	 
        	 stats_button.setOnClickListener(new OnClickListener() {
        		 public void onClick(View v)  {
                	startActivity(stats_intent);
                }
              });
         }
         
         
         @Override
         protected void onResume(){
        	 super.onResume();
        	 activity_start = System.currentTimeMillis();
        	         	 
             prefs = getSharedPreferences("prefs",0);
             SharedPreferences.Editor editor = prefs.edit();
             // This unlock is written together with the other edits by the commit below.
             editor.putBoolean("danger_zones_locked", false);
         	
        	 // The high score is stored as a float and widened to double here.
        	 high_score = prefs.getFloat("high_score", 0);
        	 green_accuracy = prefs.getInt("green_accuracy", 0);
        	 red_accuracy = prefs.getInt("red_accuracy", 0);
        	 times_played = prefs.getInt("times_played", 0);
        	 average_speed = prefs.getInt("average_speed", 0);
        	 
        	 Bundle extras = getIntent().getExtras();
             // With no extras, score and the counts stay 0. The gate below does not check for
             // extras, so such a visit still adds a zero game to the averages.
             if(extras != null)
             {
                 score = extras.getDouble("score");
                 correct_green = extras.getInt("correct_go");
                 correct_red = extras.getInt("correct_nogo");
                 speed = extras.getInt("average_rt");
             }
             
             TextView high_score_text = (TextView) findViewById(R.id.high_score);
             TextView high_score_holder = (TextView) findViewById(R.id.high_score_text);
             
             // The comparison is strict, so a score equal to the high score shows the old one and
             // stores nothing new.
             if (score > high_score){
            	 high_score_holder.setText("New High Score!!!");
                 high_score_text.setText("");
            	 editor.putFloat("high_score", (float) score);
             }else{
            	 high_score_holder.setText("High Score:");
                 high_score_text.setText(String.format("+%.2f",high_score));
             }
             
             editor.putFloat("latest_score", (float) score);
             if (!counted) {
                 // Running mean in integer arithmetic, truncated each game. For example, 3 earlier
                 // plays averaging 80 and a new 90 give (90 + 240) / 4 = 82, not 82.5.
                 editor.putInt("green_accuracy", (correct_green+(times_played*green_accuracy))/(times_played+1));
                 editor.putInt("red_accuracy", (correct_red+(times_played*red_accuracy))/(times_played+1));
                 editor.putInt("average_speed", (speed+(times_played*average_speed))/(times_played+1));
                 // The play count rises only inside this gate, so the three means above always
                 // divide by the count before this game plus one.
                 editor.putInt("times_played", times_played+1);
                 counted = true;
             }
             // commit writes all edits synchronously before the results are drawn.
             editor.commit();
                                
             TextView score_text = (TextView) findViewById(R.id.score);
             // The plus sign is literal text, so 12.5 is shown as "+12.50".
             score_text.setText(String.format("+%.2f",score));
             
             TextView correct_green_text = (TextView) findViewById(R.id.correct_green);
             correct_green_text.setText(Integer.toString(correct_green) + "%");
             
             TextView correct_red_text = (TextView) findViewById(R.id.correct_red);
             correct_red_text.setText(Integer.toString(correct_red) + "%");
             
             TextView speed_text = (TextView) findViewById(R.id.speed);
             speed_text.setText(Integer.toString(speed));              
             
         }
         
         /**
          * Logs the visit with duration = now minus the last resume time, the same as the plan
          * list screen.
          */
         protected void onStop() {
     		super.onStop();
     		
     		SQLiteDatabase db = mDbHelper.getWritableDatabase();
     		ContentValues values = new ContentValues();
     		values.put("date", System.currentTimeMillis());
     		values.put("name", "Final Score Screen");
     		values.put("duration", System.currentTimeMillis() - activity_start);
     		db.insert("usage",null,values);
     		
     		db.close();
     	}
         
 }
