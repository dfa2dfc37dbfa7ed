package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Screen for changing or deleting one stored if-then plan. The plan arrives as text in the
 * "string_if_then" extra plus its row id in "database_id"; a preset plan is shown through the two
 * spinners, anything else through the two free-text boxes.
 */
public class EditPlan extends Activity
	{
	
	MainDatabase mDbHelper = new MainDatabase(this);
	long activity_start = 0; // time that the activity is started, used to keep track of usage
	TextView createplan_custom1;
	TextView createplan_if1;
	TextView createplan_if2;
	EditText createtext_enter1;
	TextView createplan_then1;
	TextView createplan_then2;
	EditText createtext_enter2;
	Spinner createplan_spinner1;
	Spinner createplan_spinner2;
	/**
	 * Decides where the save button reads the plan from: false means the two spinners, true means
	 * the two text boxes.
	 */
	Boolean create_your_own = false;
	ArrayAdapter<CharSequence> adapter_thens_first = null;
	int database_id;
	boolean first_use;
	/**
	 * Position of the matched if in R.array.ifs (1 to 9, as in CreatePlan), or 0 when no if
	 * matched; also picks the "thens" array by name.
	 */
	int found_if = 0;
	/**
	 * One-based index of the matched then, or 0 when none matched, so the spinner selection is
	 * found_then - 1.
	 */
	int found_then = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove the title bar
		setContentView(R.layout.edit_plan);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
							  LayoutParams.WRAP_CONTENT);
		
		createplan_spinner1 = (Spinner) this.findViewById(
				R.id.createplan_spinner1_edit); // find spinner we are going to
		// populate
		// custom layouts for the spinner and its dropdown elements
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.ifs, R.layout.spinner_background);
		adapter.setDropDownViewResource(R.layout.spinner_element);
		createplan_spinner1.setAdapter(adapter);
		
		createplan_spinner2 = (Spinner) this.findViewById(
				R.id.createplan_spinner2_edit); // find spinner we are going to
		// populate
		createplan_spinner2.setVisibility(View.GONE); // hide second spinner
		
		createplan_custom1 = (TextView) this.findViewById(
				R.id.createplan_custom1);
		createplan_if1 = (TextView) this.findViewById(R.id.createplan_if1);
		createplan_if2 = (TextView) this.findViewById(R.id.createplan_if2);
		createtext_enter1 = (EditText) this.findViewById(
				R.id.createtext_enter1);
		createplan_then1 = (TextView) this.findViewById(R.id.createplan_then1);
		createplan_then2 = (TextView) this.findViewById(R.id.createplan_then2);
		createtext_enter2 = (EditText) this.findViewById(
				R.id.createtext_enter2);
		
		createplan_custom1.setVisibility(View.GONE);
		createplan_if1.setVisibility(View.GONE);
		createplan_if2.setVisibility(View.GONE);
		createtext_enter1.setVisibility(View.GONE);
		createtext_enter2.setVisibility(View.GONE);
		createplan_then1.setVisibility(View.GONE);
		createplan_then2.setVisibility(View.GONE);
		
		Button saveplan_button = (Button) findViewById(R.id.saveplan_button);
		
		final Intent intent_myplan = new Intent(this, MyPlan.class);
		
		saveplan_button.setOnClickListener(new View.OnClickListener()
			{
			
			@Override
			public void onClick(View v)
				{
				
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				
				String if_statement;
				String then_statement;
				
				// In spinner mode both spinners must have a selected item, otherwise
				// getSelectedItem() returns null and toString() throws.
				if (!create_your_own)
					{
					if_statement = createplan_spinner1.getSelectedItem()
													  .toString();
					then_statement = createplan_spinner2.getSelectedItem()
														.toString();
					}
				else
					{
					if_statement = createtext_enter1.getText().toString();
					then_statement = createtext_enter2.getText().toString();
					}
				
				// UPDATE if_then_plans SET if_statement =
				// '{if_statement}',then_statement = '{then_statement}' WHERE _id
				// = {row_id}
				ContentValues values1 = new ContentValues();
				values1.put("if_statement", if_statement);
				values1.put("then_statement", then_statement);
				// Only the row matching database_id is changed; if no row has that id, nothing is
				// updated and the screen still moves on to MyPlan.
				String where_update1 = "_id='" + database_id +
									   "'";
				db.update("if_then_plans", values1,
						  where_update1, null);
				
				db.close();
				
				startActivity(intent_myplan);
				}
			});
		
		final Button deleteplan_button = (Button) findViewById(
				R.id.deleteplan_button);
		
		deleteplan_button.setOnClickListener(new View.OnClickListener()
			{
			
			@Override
			public void onClick(View v)
				{
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
					// DELETE FROM if_then_plans WHERE _id = {database_id}
					String where_delete = "_id='" +
										  database_id + "'";
					// Removes only the row with this id and returns to the plan list without
					// asking for confirmation.
					db.delete("if_then_plans", where_delete,
							  null);
				db.close();
				startActivity(intent_myplan);
				}
			});
		
		}
	
	@Override
	protected void onResume()
		{
		// Reset on every resume so the next selection callback for the matched if preloads the
		// stored plan instead of rebuilding spinner2 from spinner1's position.
		first_use = true;
		super.onResume();
		activity_start = System.currentTimeMillis();
		
		Bundle extras = getIntent().getExtras();
		// Both extras are required: with no extras, or no "string_if_then", the contains() calls
		// below throw.
		String string_if_then = extras.getString("string_if_then");
		database_id = extras.getInt("database_id");
		
		String[] ifs_array = this.getResources().getStringArray(R.array.ifs);
		
		found_if = 0;
		found_then = 0;
		
		// correlate the selected plan with the ifs
		
		// if statement list starts with second element and ends with second
		// within last element
		for (int i = 2; i <= ifs_array.length - 1; i++)
			{
			// if there's a match between given if and database if
			if (string_if_then.contains(ifs_array[i - 1]))
				{
				found_if = i - 1; // return position of if statement
				}
			}
		
		// The then list is picked by name, so the resources must define thens1, thens2 and so on,
		// one per if index; with found_if 0 the name "thens0" is built but never looked up.
		String then_name = "thens" + String.valueOf(found_if);
		
		if (found_if != 0)
			{
			// we found if, now let's find then
			int thens_array_id = this.getResources().getIdentifier(then_name,
																   "array",
																   this.getPackageName());
			
			// get the selected array of thens as {"String1","String2"...}
			String[] thens_array = this.getResources().getStringArray(
					thens_array_id);
			
			adapter_thens_first = ArrayAdapter.createFromResource(this,
																  thens_array_id,
																  R.layout.spinner_background);
			adapter_thens_first.setDropDownViewResource(R.layout.spinner_element);
			
			// Substring matching means a short then that sits inside a longer one can also match;
			// the last match in array order wins.
			for (int i = 1; i <= thens_array.length; i++)
				{
				// compare thens from the list with thens from the database
				if (string_if_then.contains(thens_array[i - 1]))
					{
					// we have a match, this is selected
					found_then = i; // assign value of a found item to then
					}
				}
			}
		
		
		// A preset is used only when both halves match; otherwise the plan is edited as free text.
		if (found_if != 0 && found_then != 0)
			{
			// found_if is the position in ifs, so for example found_if 3 selects position 3.
			createplan_spinner1.setSelection(found_if);
			create_your_own = false;
			}
		else
			{
			// we will be creating custom if-then plan, so we will be hiding all the
			// textviews, edittexts and views that are not supposed to be displayed
			// when making created plan
			createplan_spinner1.setVisibility(View.GONE);
			createplan_spinner2.setVisibility(View.GONE); 
			createplan_then1.setVisibility(View.GONE);
			createplan_custom1.setVisibility(View.VISIBLE);
			createplan_if1.setVisibility(View.GONE);
			createplan_if2.setVisibility(View.VISIBLE);
			createtext_enter1.setVisibility(View.VISIBLE);
			createtext_enter2.setVisibility(View.VISIBLE);
			createplan_then2.setVisibility(View.VISIBLE);
			
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			// get cursor from our query
			Cursor cursor = db.rawQuery(
					"SELECT _id, if_statement, then_statement FROM if_then_plans",
					null);
			
			boolean found = false;
			// this is to preload existing if/then plan
			if (cursor.moveToFirst()) // go to the first element
				{
				do
					{
					// check which if/then plan is the same as the one we are preloading
					if (cursor.getInt(cursor.getColumnIndex("_id")) == database_id)
						{
						found = true; // found our plan
						// now we write it into our editable text boxes
						createtext_enter1.setText(cursor.getString(cursor.getColumnIndex("if_statement")),
												  TextView.BufferType.EDITABLE);
						createtext_enter2.setText(cursor.getString(cursor.getColumnIndex("then_statement")),
												  TextView.BufferType.EDITABLE);
						}
					} while (cursor.moveToNext() && !found);
				}
			cursor.close();
			db.close();
			
			// Set after the views are switched so that saving reads the text boxes.
			create_your_own = true;
			
			}
		
		// create array adapters for spinner 2
		ArrayAdapter<CharSequence> adapter_thens_1 = ArrayAdapter.createFromResource(
				this, R.array.thens1, R.layout.spinner_background);
		adapter_thens_1.setDropDownViewResource(R.layout.spinner_element);
		ArrayAdapter<CharSequence> adapter_thens_2 = ArrayAdapter.createFromResource(
				this, R.array.thens2, R.layout.spinner_background);
		adapter_thens_2.setDropDownViewResource(R.layout.spinner_element);
		ArrayAdapter<CharSequence> adapter_thens_3 = ArrayAdapter.createFromResource(
				this, R.array.thens3, R.layout.spinner_background);
		adapter_thens_3.setDropDownViewResource(R.layout.spinner_element);
		
		ArrayAdapter<CharSequence> adapter_thens_4 = ArrayAdapter.createFromResource(
				this, R.array.thens4, R.layout.spinner_background);
		adapter_thens_4.setDropDownViewResource(R.layout.spinner_element);
		
		ArrayAdapter<CharSequence> adapter_thens_5 = ArrayAdapter.createFromResource(
				this, R.array.thens5, R.layout.spinner_background);
		adapter_thens_5.setDropDownViewResource(R.layout.spinner_element);
		
		ArrayAdapter<CharSequence> adapter_thens_6 = ArrayAdapter.createFromResource(
				this, R.array.thens6, R.layout.spinner_background);
		adapter_thens_6.setDropDownViewResource(R.layout.spinner_element);
		
		ArrayAdapter<CharSequence> adapter_thens_7 = ArrayAdapter.createFromResource(
				this, R.array.thens7, R.layout.spinner_background);
		adapter_thens_7.setDropDownViewResource(R.layout.spinner_element);
		
		ArrayAdapter<CharSequence> adapter_thens_8 = ArrayAdapter.createFromResource(
				this, R.array.thens8, R.layout.spinner_background);
		adapter_thens_8.setDropDownViewResource(R.layout.spinner_element);
		ArrayAdapter<CharSequence> adapter_thens_9 = ArrayAdapter.createFromResource(
				this, R.array.thens9, R.layout.spinner_background);
		adapter_thens_9.setDropDownViewResource(R.layout.spinner_element);
		
		// change sources of data for spinner2 depending on selection in spinner1
		createplan_spinner2.setAdapter(adapter_thens_1); // set the default
		// adapter
		createplan_spinner1
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
									   View view,
									   int position,
									   long id)
				{
				
				// The first callback comes from the system's initial selection of the matched if,
				// not from the user, so it loads the matched thens instead of switching lists by
				// position. A resume that leaves the selection unchanged brings no callback, so a
				// different position is always the user's choice.
				if (!first_use || position != found_if)
					{
					// Positions 1 to 9 map to thens1 to thens9; position 10 is the custom entry, as
					// in CreatePlan. A position with no case leaves the views unchanged.
					switch (position)
						{
						case 1:
							createplan_spinner2.setAdapter(adapter_thens_1);
							
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							
							create_your_own = false;
							break;
						
						case 2:
							createplan_spinner2.setAdapter(adapter_thens_2);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							
							create_your_own = false;
							break;
						
						case 3:
							createplan_spinner2.setAdapter(adapter_thens_3);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 4:
							createplan_spinner2.setAdapter(adapter_thens_4);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 5:
							createplan_spinner2.setAdapter(adapter_thens_5);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 6:
							createplan_spinner2.setAdapter(adapter_thens_6);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 7:
							createplan_spinner2.setAdapter(adapter_thens_7);
							createplan_spinner2.setVisibility(View.VISIBLE);
							
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							
							create_your_own = false;
							break;
						
						case 8:
							createplan_spinner2.setAdapter(adapter_thens_8);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 9:
							createplan_spinner2.setAdapter(adapter_thens_9);
							createplan_spinner2.setVisibility(View.VISIBLE);
							createplan_then1.setVisibility(View.VISIBLE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.GONE);
							createplan_if2.setVisibility(View.GONE);
							createtext_enter1.setVisibility(View.GONE);
							createtext_enter2.setVisibility(View.GONE);
							createplan_then2.setVisibility(View.GONE);
							create_your_own = false;
							break;
						
						case 10: // user's if-then statement
							createplan_spinner2.setVisibility(View.GONE);
							createplan_then1.setVisibility(View.GONE);
							createplan_if1.setVisibility(View.VISIBLE);
							createplan_custom1.setVisibility(View.VISIBLE);
							createplan_if2.setVisibility(View.VISIBLE);
							createtext_enter1.setVisibility(View.VISIBLE);
							createtext_enter2.setVisibility(View.VISIBLE);
							createplan_then2.setVisibility(View.VISIBLE);
							
							create_your_own = true;
							break;
						
						
						}
					}
				
				else // on first use, we preload spinner2 and spinner1 using if/
					{
					// then statement found
					first_use = false;
					// show thens that are selectable
					createplan_spinner2.setAdapter(adapter_thens_first);
					// If no then matched (custom plan), found_then - 1 is -1, and spinner2 is
					// still made visible here even though onResume hid it.
					createplan_spinner2.setSelection(found_then - 1);
					createplan_spinner2.setVisibility(View.VISIBLE);
					createplan_then1.setVisibility(View.VISIBLE);
					createplan_if1.setVisibility(View.VISIBLE);
					
					// hide custom if/thens that are editable
					createplan_custom1.setVisibility(View.GONE);
					createplan_if2.setVisibility(View.GONE);
					createtext_enter1.setVisibility(View.GONE);
					createtext_enter2.setVisibility(View.GONE);
					createplan_then2.setVisibility(View.GONE);
					}
				}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView){}
			});
		
		}
	
	@Override
	protected void onStop()
		{
		super.onStop();
		
		// record usage of this activity
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// The usage row records when the screen was left and how many milliseconds it was open,
		// timed from the last onResume.
		values.put("date", System.currentTimeMillis());
		values.put("name", "Edit Existing If-Then Plan");
		values.put("duration", System.currentTimeMillis() -
											 activity_start);
		
		
		// insert row
		db.insert("usage", null, values);
		
		db.close();
		}
	
	}
