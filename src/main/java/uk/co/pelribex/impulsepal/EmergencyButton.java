package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import java.util.Random;

/**
 * Emergency screen that keeps swapping its background for a random visual-noise image and offers a
 * button that leads on to EmergencyButton2.
 */
public class EmergencyButton extends Activity
	{
	
	ScrollView layout_visual_noise;
	MainDatabase mDbHelper = new MainDatabase(this);
	// time that the activity is started, used to keep track of usage
	long activity_start = 0;
	// handler for the repeated background updates on the screen
	Handler handler = new Handler();
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		// layout for emergency button
		setContentView(R.layout.emergency_button);
		
		
		// if first run
		prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Only reads the first-run flag; it is never set here, so the instructions screen opens
		// every time unless that screen clears the flag.
		boolean getStatus = prefs.getBoolean("emergency_button_first", true);
		if (getStatus)
			{
			// show the instructions first
			Intent intent_first = new Intent(this, EmergencyInstructions.class);
			
			this.startActivity(intent_first);
			}
		
		
			Button in_the_moment_button = (Button) findViewById(
					R.id.in_the_moment_button);
			
			final Intent intent = new Intent(this, EmergencyButton2.class);
			in_the_moment_button.setOnClickListener(
				new View.OnClickListener()
					{
					
					@Override
					public void onClick(View v)
						{
						startActivity(intent);
						}
					});
		
		
		
		
		
		}
	
	@Override
	protected void onResume()
		{
		layout_visual_noise = (ScrollView) this.findViewById(
				R.id.visual_noise_layout);
		
		// reset handler
		handler.removeCallbacksAndMessages(null);
		
		super.onResume();
		
		activity_start = System.currentTimeMillis();
		
		changeVisualNoiseBackground();
		
		
		}
	
	@Override
	protected void onStop()
		{
		super.onStop();
		
		// reset handler
		handler.removeCallbacksAndMessages(null);
		
		// record usage of this activity
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name",
				   "Emergency Button Visual Noise Page");
		values.put("duration", System.currentTimeMillis() -
											 activity_start);
		
		// insert row
		db.insert("usage", null, values);
		
		db.close();
		}
	
	void changeVisualNoiseBackground()
		{
		// generate random integer
		Random random = new Random();
		// nextInt(10) gives 0..9, so image_no ranges over 1..10, and drawables visual_noise1
		// through visual_noise10 must all exist.
		int image_no = random.nextInt(10) + 1;
		// we are appending randomly selected integer to the name of the image
		String image_name = "visual_noise" + image_no;
		// get id based on the name
		int image_id = getResources().getIdentifier(image_name,
													"drawable",
													this.getPackageName());
		// An id of 0 (missing drawable) makes this call throw instead of clearing the background.
		layout_visual_noise.setBackgroundResource(image_id);
		
		// repeat after 50 ms
		handler.postDelayed(
			new Runnable()
				{
				
				@Override
				public void run()
					{
					changeVisualNoiseBackground();
					}
				}, 50);
		
		}
	
	}
