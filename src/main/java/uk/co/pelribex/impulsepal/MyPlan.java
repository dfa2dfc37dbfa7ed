/*
 * Shows the user's saved if-then plans as a list, lets them open one for editing or add a new one,
 * and offers a row of navigation buttons. onCreate builds the buttons once. It may first send the
 * user to the instructions screen. onResume reloads every plan from the if_then_plans table each
 * time the screen comes back, so edits made in other screens appear. onStop writes one row to the
 * usage table. The shared activity_start field carries the resume time from onResume to onStop.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class MyPlan extends Activity {
	
	SharedPreferences prefs;
	/**
	 * Built with this activity as context when the field initialises; each lifecycle method opens
	 * its own database from it and closes it before returning.
	 */
	MainDatabase mDbHelper = new MainDatabase(this);
	/**
	 * Set in onResume and read in onStop to give the time spent on this screen since it last came
	 * to the front.
	 */
	long activity_start = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_plan);
		
		prefs = getSharedPreferences("prefs",0);
		
		//Have they entered their own if-then plans?
        boolean getStatus = prefs.getBoolean("my_plan_first",true);
        
        // The flag defaults to true when absent, and nothing here sets it false. The instructions
        // activity starts on top while this screen still finishes building below, so going back
        // from the instructions lands here.
        if (getStatus){
        	Intent intent_my_plan_first = new Intent(this, IfThenInstructions.class);
        	startActivity(intent_my_plan_first);
        }
        
      //Brain training locked progress?
        final boolean brainTrainingLocked = prefs.getBoolean("brain_training_locked",true);
		
		// The grey overlay is hidden only when the flag is stored as false. The value is read once
		// here into a final that menu_button4's listener also uses, so a change made while this
		// instance lives is not seen until it is recreated.
		if (!brainTrainingLocked) {
			TextView brain_train_grey = (TextView) findViewById(R.id.brain_training_grey);
			brain_train_grey.setVisibility(View.INVISIBLE);
		}
		 
		final Button my_plan_done = (Button) findViewById(R.id.my_plan_done);
	    final Intent intent_home = new Intent(this, Menu.class);
	    my_plan_done.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_home);
	        }
	    });
	    
	    final Button my_plan_add = (Button) findViewById(R.id.my_plan_add);
	    final Intent intent_create = new Intent(this, CreatePlan.class);
	    my_plan_add.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_create);
	        }
	    });
	    
	    final ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
	    // Starts a new instance of this same screen on top of the current one; no intent flags are
	    // set.
	    final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
	    menu_button1.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_menu_button1);
	        }
	    });
	    
	    final ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
	    final Intent intent_menu_button2 = new Intent(this, Motivations.class);
	    menu_button2.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_menu_button2);
	        }
	    });
	    
	    final ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
	    final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
	    menu_button3.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_menu_button3);
	        }
	    });
	    
	    final ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
	    final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
	    menu_button4.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
				// While locked, a custom toast with the unlock message is shown instead of opening
				// the stats screen.
				if(brainTrainingLocked){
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
				}else{
					startActivity(intent_menu_button4);
				}
	        }
	    });
	    
	    final ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
	    final Intent intent_menu_button5 = new Intent(this, Menu.class);
	    menu_button5.setOnClickListener (new OnClickListener()
	    {
	    	public void onClick(View v) {
	    		startActivity(intent_menu_button5);
	        }
	    });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restarted on every resume, so a stop after returning from another screen measures only
		// the latest visit.
		activity_start = System.currentTimeMillis();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    Cursor cursor = db.rawQuery("SELECT _id, if_statement, then_statement FROM if_then_plans", null);
	    
	    // A new adapter is built on every resume and filled only from this query.
	    final CustomAdapter adapter = new CustomAdapter (this);
	    
	    // On an empty table moveToFirst returns false, and the list is shown with no rows.
	    if (cursor.moveToFirst()) {
	        do {
	        	Plan plan = new Plan();
	        	plan.if_statement = cursor.getString (cursor.getColumnIndex("if_statement"));
	        	plan.then_statement = cursor.getString (cursor.getColumnIndex("then_statement"));
	        	// The row id is kept as an int and later passed on as the "database_id" extra, so
	        	// EditPlan can find the same row.
	        	plan.id = cursor.getInt(cursor.getColumnIndex("_id"));
	        	adapter.add(plan);
	        } while (cursor.moveToNext());
	    }
	    // The cursor is closed before its database; both are released before the list is shown.
	    cursor.close();
	    db.close();
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter (adapter);
		
		adapter.notifyDataSetChanged();
		
		// The listener reads from this resume's adapter, so positions match the rows currently on
		// screen.
		list.setOnItemClickListener (new OnItemClickListener(){ 
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id){
    			
    			Intent intent_edit = new Intent(getApplicationContext(), EditPlan.class);
				
				intent_edit.putExtra("string_if_then", "If " + adapter.getItem(position).if_statement + " then " + adapter.getItem(position).then_statement);
				intent_edit.putExtra("database_id", adapter.getItem(position).id);
				startActivity(intent_edit);
				adapter.notifyDataSetChanged();
    			
	    		
    		} 
    	});
	}
	
	/**
	 * Logs the visit with duration = now minus activity_start. For example, a resume at 1000 ms
	 * and a stop at 61000 ms store 60000.
	 */
	protected void onStop() {
		super.onStop();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "If-then Plans, My Plan Page");
		values.put("duration", System.currentTimeMillis() - activity_start);
		db.insert("usage",null,values);
		
		db.close();
	}
}
