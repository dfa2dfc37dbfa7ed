/*
 * Shows two free-text answers stored in preferences, lets the user edit them, and saves them
 * before moving on to the home menu. The first-use flag and the brain training lock flag are read
 * once in onCreate. The first-use flag hides the bottom bar, and the lock flag gates the bar's
 * brain training button behind a toast. Like the menu, the screen times its visible period from
 * onResume and records it as a usage row in onStop.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Motivations extends Activity {
	SharedPreferences pref;
	MainDatabase mDbHelper = new MainDatabase(this);
	/**
	 * Set on each resume; onStop logs the current time minus this value as the duration.
	 */
	long activity_start = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden on entry even though the screen opens on two edit boxes.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.motivations); 

		//Removes the Brain Training greying once it is unlocked
		pref = getSharedPreferences("prefs", MODE_PRIVATE);
		// Both flags default to true when their keys are absent, so a fresh install sees first use
		// and a locked brain training button.
		final boolean getStatus = pref.getBoolean("first_time_use", true);
		final boolean brainTrainingLocked = pref.getBoolean("brain_training_locked", true);

		if(brainTrainingLocked == false){
			final TextView brain_training_grey = (TextView) findViewById (R.id.brain_training_grey);
			brain_training_grey.setVisibility(View.INVISIBLE);
		}

		final LinearLayout menubar = (LinearLayout) findViewById (R.id.bottom_bar);
		// During first use the bottom bar is removed from the layout, so its shortcuts cannot be
		// tapped.
		if (getStatus == true){
			menubar.setVisibility(View.GONE);
		}

		//Creates page layout
		Button next_button = (Button) findViewById (R.id.next_button);

		final EditText main_motivation_text = (EditText) findViewById (R.id.motivations_qu1_enter);
		final EditText main_struggle_text = (EditText) findViewById (R.id.motivations_qu2_enter);

		//Retrieves stored preferences
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// The empty-string default means an unanswered question shows an empty box.
		String main_motivation = prefs.getString("main_motivation", "");
		String main_struggle = prefs.getString("main_struggle", "");

		//Prefills edit text box with stored data
		main_motivation_text.setText(main_motivation, TextView.BufferType.EDITABLE);
		main_struggle_text.setText(main_struggle, TextView.BufferType.EDITABLE); 

		//Saves motivations back to shared preferences
		final Intent intent = new Intent(this, Menu.class);
		next_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				//Gets entered text
				String main_motivation = main_motivation_text.getText().toString();
				String main_struggle = main_struggle_text.getText().toString();

				//Saves preferences
				editor.putString("main_motivation", main_motivation);
				editor.putString("main_struggle", main_struggle);
				// commit writes synchronously, so the answers are saved before the menu is started
				// on the next line.
				editor.commit();

				startActivity(intent);
			}
		});

		//Menu Bar button 1, to plan
		ImageButton menu_button1 = (ImageButton) findViewById (R.id.menu_button1);
		final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
		menu_button1.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(intent_menu_button1);
			}
		});

		//Menu Bar button 2, to motivations
		ImageButton menu_button2 = (ImageButton) findViewById (R.id.menu_button2);
		// This targets the same class, so a tap starts a fresh copy of this screen, prefilled from
		// the stored values rather than from any unsaved edits.
		final Intent intent_menu_button2 = new Intent(this, Motivations.class);
		menu_button2.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(intent_menu_button2);
			}
		});

		//Menu Bar button 3, to emergency button
		ImageButton menu_button3 = (ImageButton) findViewById (R.id.menu_button3);
		final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
		menu_button3.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(intent_menu_button3);
			}
		});

		//Menu Bar button 4, to brain training
		ImageButton menu_button4 = (ImageButton) findViewById (R.id.menu_button4);
		final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
		menu_button4.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Uses the flag captured in onCreate and shows the same toast text as the brain
				// training tile on the menu.
				if (brainTrainingLocked == true){
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

					TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);

					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);

					CharSequence toast_text = "Please read urge surfing to unlock this feature";

					emergency_toast_success.setText(toast_text);
					toast.show();
				}
				else{	
					startActivity(intent_menu_button4);
				}
			}
		});

		//Menu Bar button 5, to home menu
		ImageButton menu_button5 = (ImageButton) findViewById (R.id.menu_button5);
		final Intent intent_menu_button5 = new Intent(this, Menu.class);
		menu_button5.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				startActivity(intent_menu_button5);
			}
		});
	}
	protected void onResume() {
		super.onResume();
		activity_start = System.currentTimeMillis();
	}
	protected void onStop(){
		super.onStop();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		// The row is labelled "Motivations"; date, duration and table match the rows the menu
		// writes.
		values.put("name", "Motivations");
		values.put("duration", System.currentTimeMillis() - activity_start);
		db.insert("usage", null, values);
		db.close();
	}
}
