/*
 * Builds the app's home screen from stored preferences, wires each tile to another screen, and
 * logs how long the menu stayed in view. onCreate reads the private "prefs" file once. A first-use
 * flag launches the setup screen. Three lock flags decide two things for their tiles: whether each
 * is drawn greyed with a padlock, and whether a tap opens the target screen or only shows a
 * centred custom toast. A dropdown holds links to the welcome, statistics and help pages. onResume
 * stamps a start time, and onStop uses it to insert one row into the usage table.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Menu extends Activity {
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	boolean boolean_welcome_menu_expanded = false;
	/**
	 * Database helper built with this activity as its context; onStop opens it for writing,
	 * inserts one row and closes it again on every stop.
	 */
	MainDatabase mDbHelper = new MainDatabase(this);
	/**
	 * Wall-clock millis of the last onResume; onStop subtracts it from the current time, so a
	 * visit resumed at 10,000 ms and stopped at 13,500 ms is logged with a duration of 3,500.
	 */
	long activity_start = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		
		// Motivations reads the same private "prefs" file, so key names here must match the ones
		// used there.
		pref = getSharedPreferences("prefs", MODE_PRIVATE);
		editor = pref.edit();
		// Defaults to true, so an install with no stored key counts as first use.
		boolean getStatus = pref.getBoolean("first_time_use", true);

		if(getStatus == true){
			Intent intent_first_time_use = new Intent(this, FirstTimeUse.class);
			// The setup screen is started on top, but onCreate carries on and still builds the
			// whole menu beneath it.
			startActivity(intent_first_time_use);
		}
		
		
		//Creates first menu tree layout
		
		ImageView surf_info = (ImageView) findViewById(R.id.surf_info);
		ImageView brain_training_info = (ImageView) findViewById(R.id.brain_training_info);
		ImageView map_info = (ImageView) findViewById(R.id.map_info);
		
		// Every lock flag defaults to true, so a missing key keeps its feature locked. The flags
		// are read only here and captured by the click handlers below, so a flag changed while
		// this activity stays alive takes effect only when onCreate runs again.
		final boolean urgeSurfingLocked = pref.getBoolean("urge_surfing_locked", true);
		
		// Unlocking hides the grey overlay and the padlock and swaps the info icon to the normal
		// drawable; while locked, the layout's own look is left untouched.
		if(urgeSurfingLocked == false){
			final TextView urge_surfing_grey = (TextView) findViewById(R.id.urge_surfing_grey);
			urge_surfing_grey.setVisibility(View.INVISIBLE);
			final ImageView padlock1 = (ImageView) findViewById(R.id.padlock1);
			padlock1.setVisibility(View.INVISIBLE);
			surf_info.setImageResource(R.drawable.info_button);
		}
		
		final boolean brainTrainingLocked = pref.getBoolean("brain_training_locked", true);
		
		if(brainTrainingLocked == false){
			final TextView brain_train_grey = (TextView) findViewById(R.id.brain_train_grey);
			brain_train_grey.setVisibility(View.INVISIBLE);
			final ImageView padlock2 = (ImageView) findViewById(R.id.padlock2);
			padlock2.setVisibility(View.INVISIBLE);
			brain_training_info.setImageResource(R.drawable.info_button);
		}
		
		// The toast text below tells the user that a brain training session unlocks this tile.
		final boolean dangerZonesLocked = pref.getBoolean("danger_zones_locked", true);
		
		if(dangerZonesLocked == false){
			final TextView danger_zone_grey = (TextView) findViewById(R.id.danger_zone_grey);
			danger_zone_grey.setVisibility(View.INVISIBLE);
			final ImageView padlock3 = (ImageView) findViewById(R.id.padlock3);
			padlock3.setVisibility(View.INVISIBLE);
			map_info.setImageResource(R.drawable.info_button);
		}
	
		
		
		//Expands menu
		final ImageButton main_menu_button = (ImageButton) findViewById (R.id.main_menu_button);
		final RelativeLayout dropdown_container = (RelativeLayout) findViewById (R.id.dropdown_container);
		main_menu_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Toggles the dropdown: GONE becomes VISIBLE, and any other state, including
				// INVISIBLE, becomes GONE.
				if (dropdown_container.getVisibility() == View.GONE) {
					dropdown_container.setVisibility(View.VISIBLE);
				}
				else{
					dropdown_container.setVisibility(View.GONE);
				}
			}
		});
		
		final LinearLayout dropdown_menu_close = (LinearLayout) findViewById(R.id.dropdown_menu_close);
		dropdown_menu_close.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Closing always sets GONE, so the next tap on the menu button opens the dropdown
				// again.
				dropdown_container.setVisibility(View.GONE);
			}
		});
		//Goes to welcome screen
			final RelativeLayout about_button = (RelativeLayout) findViewById (R.id.about_button);
			// Each target intent is built once here and reused by every click, rather than rebuilt
			// per tap.
			final Intent intent_about_button = new Intent(this, Welcome.class);
			about_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_about_button);
				}
			});
			
		//Goes to statistics page
			final RelativeLayout my_resistance_button = (RelativeLayout) findViewById (R.id.my_resistance_button);
			final Intent intent_my_resistance_button = new Intent(this, AppStats.class);
			my_resistance_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_my_resistance_button);
				}
			});
			
		//Goes to Website for FAQ's
			final RelativeLayout faq_button = (RelativeLayout) findViewById (R.id.faq_button);
			faq_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					Uri uri = Uri.parse("http://www.helpdesk-site.example");
					// ACTION_VIEW hands the help page URI to whichever installed app handles web
					// links.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		
		//Plan screen 1
			final RelativeLayout plan_menu_button = (RelativeLayout) findViewById (R.id.plan_menu_button);
			final Intent intent_plan_menu_button = new Intent(this, MyPlan.class);
			plan_menu_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_plan_menu_button);
				}
			});
			
			final ImageView plan_info = (ImageView) findViewById (R.id.plan_info);
			final Intent intent_plan_info = new Intent(this, IfThenInstructions.class);
			plan_info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_plan_info);
				}
			});
			
		//Map screen 1
			final RelativeLayout map_menu_button = (RelativeLayout) findViewById (R.id.map_menu_button);
			final Intent intent_map_menu_button = new Intent(this, DangerZone.class);
			map_menu_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// While locked, the tap only shows a message and never starts the screen. The
					// toast uses a custom inflated layout whose text view receives the unlock
					// hint.
					if (dangerZonesLocked){
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

						TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
						
						// The toast is built on the application context with the custom view,
						// centred vertically with no offset, and shown for the long duration.
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						
						CharSequence toast_text = "Please complete a brain training session to unlock this final feature";
						
						emergency_toast_success.setText(toast_text);
						toast.show();
					}
					else{	
						startActivity(intent_map_menu_button);
					}
				}
			});
			
			// The info icon obeys the same lock as its tile, so the instructions for a locked
			// feature cannot be opened either.
			final Intent intent_map_info = new Intent(this, DangerZoneInstructions.class);
			map_info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					if (dangerZonesLocked){
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

						TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
						
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						
						CharSequence toast_text = "Please complete a brain training session to unlock this final feature";
						
						emergency_toast_success.setText(toast_text);
						toast.show();
					}
					else{
						startActivity(intent_map_info);
					}
				}
			});
			
		//Surfing screen 1
			RelativeLayout surfing_menu_button = (RelativeLayout) findViewById (R.id.surfing_menu_button);
			final Intent intent_surfing_menu_button = new Intent(this, SurfThatUrge.class);
			surfing_menu_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// The toast for this tile says that creating a plan unlocks urge surfing.
					if (urgeSurfingLocked){
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

						TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
						
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						
						CharSequence toast_text = "Please create a plan first to unlock this feature";
						
						emergency_toast_success.setText(toast_text);
						toast.show();
					}
					else{	
						startActivity(intent_surfing_menu_button);
					}
				}
			});
			
			final Intent intent_surf_info = new Intent(this, SurfThatUrgeInstructions.class);
			surf_info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					if (urgeSurfingLocked){
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

						TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
						
						Toast toast = new Toast(getApplicationContext());
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.setView(layout);
						
						CharSequence toast_text = "Please create a plan first to unlock this feature";
						
						emergency_toast_success.setText(toast_text);
						toast.show();
					}
					else{	
						startActivity(intent_surf_info);
					}
				}
			});
			
		//Brain training screen 1
			RelativeLayout brain_menu_button = (RelativeLayout) findViewById (R.id.brain_menu_button);
			final Intent intent_brain_menu_button = new Intent(this, BrainTrainingStats.class);
			brain_menu_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// Per its toast, this tile unlocks after urge surfing has been read; once
					// unlocked it opens BrainTrainingStats.
					if (brainTrainingLocked){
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
						startActivity(intent_brain_menu_button);
					}
				}
			});
			
			final Intent intent_brain_training_info = new Intent(this, BrainTrainingInstructions.class);
			brain_training_info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					if (brainTrainingLocked){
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
						startActivity(intent_brain_training_info);
					}
				}
			});
			
		//Emergency screen 1
			RelativeLayout emergency_menu_button = (RelativeLayout) findViewById (R.id.emergency_menu_button);
			// The emergency and plan tiles and their info icons have no lock check and always open
			// their screens.
			final Intent intent_emergency_menu_button = new Intent(this, EmergencyButton.class);
			emergency_menu_button.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_emergency_menu_button);
				}
			});		
			
			final ImageView emergency_info = (ImageView) findViewById (R.id.emergency_info);
			final Intent intent_emergency_info = new Intent(this, EmergencyInstructions.class);
			emergency_info.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					startActivity(intent_emergency_info);
				}
			});
	}
	protected void onResume() {
		super.onResume();
		// Stamped on every resume, not only on create, so each return to the menu starts a fresh
		// interval.
		activity_start = System.currentTimeMillis();
	}
	protected void onStop(){
		super.onStop();
		// Each stop writes one usage row. date is the stop time, name is the fixed label of this
		// screen, and duration is the millis since the last onResume. The database is closed right
		// after, so no handle is kept between stops.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "Main Menu");
		values.put("duration", System.currentTimeMillis() - activity_start);
		db.insert("usage", null, values);
		db.close();
	}
}
