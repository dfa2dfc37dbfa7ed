/*
 * Lets the user build an if-then plan and save it to the app database. A first spinner lists "if"
 * choices; its selection listener either shows a second spinner loaded with a matching "then" list
 * (positions 1 to 9), shows two free-text fields for a custom plan (position 10), or hides both
 * (position 0). Two fields, create_your_own and nothing_selected, carry that choice to the create
 * button, which reads either the spinners or the text fields, inserts one row into
 * "if_then_plans", clears the urge surfing lock and opens the plan list. Visible time is logged to
 * "usage" between onResume and onStop, and the brain training menu button is gated on a stored
 * lock flag.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CreatePlan extends Activity {
    
	/**
	 * Editor over prefs, made once in onCreate and used by the create button to clear the urge
	 * surfing lock.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	
	Spinner createplan_spinner1;
    Spinner createplan_spinner2;
    
    MainDatabase mDbHelper = new MainDatabase(this);
	long activity_start = 0;
	
	/**
	 * Set by the first spinner's listener; true only while position 10 is selected, telling the
	 * create button to read the text fields instead of the spinners.
	 */
	Boolean create_your_own = false;
	/**
	 * Starts true and stays true while position 0 is selected; while true the create button saves
	 * nothing and shows a toast instead.
	 */
	Boolean nothing_selected = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.create_plan3);
    	
        prefs = getSharedPreferences("prefs",MODE_PRIVATE);
    	editor = prefs.edit();
     	
     	// Read once and kept final: both the grey view below and the menu gate use this snapshot,
     	// so a change to the stored flag has no effect here until onCreate runs again. A missing
     	// key counts as locked.
     	final Boolean brainTrainingLocked = prefs.getBoolean("brain_training_locked",true);
	    
     	if (brainTrainingLocked == false) {
     		TextView brain_train_grey = (TextView) findViewById(R.id.brain_training_grey);
     		// INVISIBLE rather than GONE, so the view keeps its space in the layout.
     		brain_train_grey.setVisibility(View.INVISIBLE);
     	} 
     	
     	 // Spinner 1
    	
        createplan_spinner1 = (Spinner) findViewById(R.id.createplan_spinner1);
        // Entries come from the ifs array; their order must match the switch in the selection
        // listener, where position 0 means no choice and 10 means a custom plan.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.ifs, R.layout.spinner_background);
        adapter.setDropDownViewResource(R.layout.spinner_element);
        createplan_spinner1.setAdapter(adapter);
        
        // Spinner 2
        
        createplan_spinner2 = (Spinner) findViewById(R.id.createplan_spinner2);
        // Hidden until the first spinner picks a position from 1 to 9.
        createplan_spinner2.setVisibility(View.GONE);
        
        // create your own sets
        
        final TextView createplan_custom1 = (TextView) findViewById(R.id.createplan_custom1);
        TextView createplan_if2 = (TextView) findViewById(R.id.createplan_if2);
        final EditText createtext_enter1 = (EditText) findViewById(R.id.createtext_enter1);
        final TextView createplan_then1 = (TextView) findViewById(R.id.createplan_then1);
        final TextView createplan_then2 = (TextView) findViewById(R.id.createplan_then2);
        final EditText createtext_enter2 = (EditText) findViewById(R.id.createtext_enter2);
        
        // All custom-entry views start hidden; the listener shows them only for position 10.
        createplan_custom1.setVisibility(View.GONE);
        createplan_if2.setVisibility(View.GONE);
        createtext_enter1.setVisibility(View.GONE);
        createtext_enter2.setVisibility(View.GONE);
        createplan_then1.setVisibility(View.GONE);
        createplan_then2.setVisibility(View.GONE);
        
        //adapters for each category
        
        ArrayAdapter<CharSequence> adapter_thens1 = ArrayAdapter.createFromResource(
                this, R.array.thens1, R.layout.spinner_background);
        // Nine adapters are built up front, one per thens array; adapter_thensN is swapped into
        // the second spinner when the first spinner is at position N.
        adapter_thens1.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens2 = ArrayAdapter.createFromResource(
                this, R.array.thens2, R.layout.spinner_background);
        adapter_thens2.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens3 = ArrayAdapter.createFromResource(
                this, R.array.thens3, R.layout.spinner_background);
        adapter_thens3.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens4 = ArrayAdapter.createFromResource(
                this, R.array.thens4, R.layout.spinner_background);
        adapter_thens4.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens5 = ArrayAdapter.createFromResource(
                this, R.array.thens5, R.layout.spinner_background);
        adapter_thens5.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens6 = ArrayAdapter.createFromResource(
                this, R.array.thens6, R.layout.spinner_background);
        adapter_thens6.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens7 = ArrayAdapter.createFromResource(
                this, R.array.thens7, R.layout.spinner_background);
        adapter_thens7.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens8 = ArrayAdapter.createFromResource(
                this, R.array.thens8, R.layout.spinner_background);
        adapter_thens8.setDropDownViewResource(R.layout.spinner_element);
        
        ArrayAdapter<CharSequence> adapter_thens9 = ArrayAdapter.createFromResource(
                this, R.array.thens9, R.layout.spinner_background);
        adapter_thens9.setDropDownViewResource(R.layout.spinner_element);
        
     // change second spinner, depending on first
        
        createplan_spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Works only from the new position; the parent, view and id arguments are not used.
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Each case sets all seven dependent views and both flags, so the screen state
				// depends only on the current position, not on earlier picks. A position above 10
				// matches no case and leaves everything as it was.
				switch (pos) {
				
				// No choice made: hide every dependent view and block saving.
				case 0:
					createplan_spinner2.setVisibility(View.GONE);
					createplan_then1.setVisibility(View.GONE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = true;
					break;
					
				// Positions 1 to 9 share one shape: load thens list N into the second spinner,
				// show it with its "then" label and hide the custom fields; e.g. position 4 loads
				// adapter_thens4.
				case 1:
					createplan_spinner2.setAdapter(adapter_thens1);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
					
				case 2:
					createplan_spinner2.setAdapter(adapter_thens2);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 3:
					createplan_spinner2.setAdapter(adapter_thens3);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 4:
					createplan_spinner2.setAdapter(adapter_thens4);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 5:
					createplan_spinner2.setAdapter(adapter_thens5);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 6:
					createplan_spinner2.setAdapter(adapter_thens6);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 7:
					createplan_spinner2.setAdapter(adapter_thens7);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 8:
					createplan_spinner2.setAdapter(adapter_thens8);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				case 9:
					createplan_spinner2.setAdapter(adapter_thens9);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					
					create_your_own = false;
					nothing_selected = false;
					break;
					
				// Custom plan: hide the second spinner and its label, show both text fields with
				// their labels and mark the plan as user-written.
				case 10:
					createplan_spinner2.setVisibility(View.GONE);
					createplan_then1.setVisibility(View.GONE);
					createplan_custom1.setVisibility(View.VISIBLE);
					createplan_if2.setVisibility(View.VISIBLE);
					createtext_enter1.setVisibility(View.VISIBLE);
					createtext_enter2.setVisibility(View.VISIBLE);
					createplan_then2.setVisibility(View.VISIBLE);
					
					create_your_own = true;
					nothing_selected = false;
					break;
					
				}
				
				
			}

			// Nothing to do; both flags keep their last values.
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
         	
        	
        });
        
		Button createplan_button = (Button) findViewById(R.id.createplan_button);
		// Built once and reused by every successful save.
		Intent intent_myplan = new Intent (this, MyPlan.class);
		createplan_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Proceeds only once the first spinner has left position 0.
				if (nothing_selected == false) {
					
					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					
					String if_statement;
					String then_statement;
					
					if (create_your_own == false) {
						
						// Stores the display text of the selected items, not their positions.
						if_statement = createplan_spinner1.getSelectedItem().toString();
						then_statement = createplan_spinner2.getSelectedItem().toString();
						
					} else {
						
						// Text is taken as typed; empty fields give empty strings, which are still
						// inserted.
						if_statement = createtext_enter1.getText().toString();
						then_statement = createtext_enter2.getText().toString();
						
					}
					
					ContentValues values = new ContentValues();
					
					values.put("if_statement", if_statement);
					values.put("then_statement", then_statement);
					
					// One new row per tap; no existing row is checked, so repeated taps insert the
					// same plan again.
					db.insert("if_then_plans", null, values);
					
					db.close();
					
					// Saving any plan clears the urge surfing lock, so that feature opens from the
					// first saved plan onward.
					editor.putBoolean("urge_surfing_locked", false);
					// commit writes synchronously, so the flag is stored before the plan list
					// starts.
					editor.commit();
					
					startActivity(intent_myplan);
					
				} else {
					
					// Builds a centred long toast from the emergency_toast layout and puts the
					// message into its success text view.
					LayoutInflater inflater = getLayoutInflater(); //Get the inflater
					View layout = inflater.inflate(R.layout.emergency_toast, 
							(ViewGroup) findViewById(R.id.toast_layout));
					
					TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
					
					Toast toast = new Toast(getApplicationContext());
					
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					CharSequence toast_text = "Please create a plan";
					emergency_toast_success.setText(toast_text);
					
					toast.show();
					
				}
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
		Intent intent_menu_button4 = new Intent (this, BrainTrainingStats.class);
		menu_button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Uses the onCreate snapshot; while locked the button shows a message instead of
				// opening the stats screen.
				if (brainTrainingLocked == true) {
					LayoutInflater inflater = getLayoutInflater(); //Get the inflater
					View layout = inflater.inflate(R.layout.emergency_toast, 
							(ViewGroup) findViewById(R.id.toast_layout));
					
					TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
					
					Toast toast = new Toast(getApplicationContext());
					
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					CharSequence toast_text = "Please read urge surfing to unlock this feature";
					emergency_toast_success.setText(toast_text);
					
					toast.show();
					
				} else {
					startActivity(intent_menu_button4);
				}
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
        
     	// Reset on each resume so onStop logs only the latest visible stretch.
     	activity_start = System.currentTimeMillis();

    }

    @Override 
    protected void onStop() {
    	super.onStop();
		
		// One usage row per stop under this screen's name; duration is millis since the latest
		// onResume, e.g. 12 000 for a twelve-second visit.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "Create New If-Then Plan");
		values.put("duration", System.currentTimeMillis() - activity_start);
		
		db.insert("usage", null, values);
		
		// The save handler and onStop each open their own handle and close it after one insert.
		db.close();
			     			
    }

}
