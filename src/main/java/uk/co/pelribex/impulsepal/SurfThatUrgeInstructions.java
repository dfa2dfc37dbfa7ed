/*
 * Shows the urge-surfing instructions with two expandable sections, two video links and the shared
 * bottom menu, and logs each visible span to the usage table. Its main button stores
 * urge_surfing_first as false and then starts SurfThatUrge, which checks that flag on create to
 * decide whether to open this screen. Both section listeners read and write the text2short and
 * text4short flags, so opening either section closes the other. onResume sets activity_start, and
 * onStop writes one row from it.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SurfThatUrgeInstructions extends Activity {

	MainDatabase mDbHelper = new MainDatabase(this);
    long activity_start = 0;
    
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.surf_that_urge_instructions);
		
		Button surf_that_urge_button = (Button) findViewById(R.id.surf_that_urge_button);
		final Intent intent = new Intent(this, SurfThatUrge.class);
		surf_that_urge_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same preferences file and mode as SurfThatUrge, so the flag written here is the
				// one it reads.
				SharedPreferences prefs = SurfThatUrgeInstructions.this.getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("urge_surfing_first", false);
				editor.commit();
				// A new SurfThatUrge is started on top of this screen; this activity is not
				// finished.
				SurfThatUrgeInstructions.this.startActivity(intent);
			}
		});
		
		final TextView surf_that_urge_instructions_text2short = (TextView) findViewById(R.id.surf_that_urge_instructions_text2short);
		final LinearLayout further_info = (LinearLayout) findViewById(R.id.further_info);
		final TextView surf_that_urge_instructions_text4short = (TextView) findViewById(R.id.surf_that_urge_instructions_text4short);
		final TextView p_text5 = (TextView) findViewById(R.id.p_text5);
		final TextView p_text7 = (TextView) findViewById(R.id.p_text7);
		final TextView website_accept_commit = (TextView) findViewById(R.id.p_text6);
		final TextView website_mindful_eat = (TextView) findViewById(R.id.p_text8);
		// The detailed section 4 views begin hidden, matching the initial true value of the
		// text4short flag.
		p_text5.setVisibility(TextView.GONE);
		p_text7.setVisibility(TextView.GONE);
		website_accept_commit.setVisibility(TextView.GONE);
		website_mindful_eat.setVisibility(TextView.GONE);

			

		// Switches section 2 between short text with a down arrow (flag true) and full text with
		// no arrow. If section 4 is open (flag false), it is closed back to its short text.
		surf_that_urge_instructions_text2short.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (boolean_surf_that_urge_instructions_text2short ) {
					surf_that_urge_instructions_text2short.setText(getResources().getString(R.string.surf_that_urge_instructions_text2));
					surf_that_urge_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					boolean_surf_that_urge_instructions_text2short = false;
					} else {
					surf_that_urge_instructions_text2short.setText(getResources().getString(R.string.surf_that_urge_instructions_text2short));
					surf_that_urge_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
					boolean_surf_that_urge_instructions_text2short = true;	
					}
				if (!boolean_surf_that_urge_instructions_text4short) {
					surf_that_urge_instructions_text4short.setVisibility(TextView.VISIBLE);
					p_text5.setVisibility(TextView.GONE);
					p_text7.setVisibility(TextView.GONE);
					website_accept_commit.setVisibility(TextView.GONE);
					website_mindful_eat.setVisibility(TextView.GONE);
					boolean_surf_that_urge_instructions_text4short = true;	
					}  
			}
		});

		// Switches section 4 between its short text (flag true) and the four detailed views (flag
		// false). If section 2 is expanded, it is then returned to its short text with the down
		// arrow.
		further_info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (boolean_surf_that_urge_instructions_text4short ) {
					surf_that_urge_instructions_text4short.setVisibility(TextView.GONE);
					p_text5.setVisibility(TextView.VISIBLE);
					p_text7.setVisibility(TextView.VISIBLE);
					website_accept_commit.setVisibility(TextView.VISIBLE);
					website_mindful_eat.setVisibility(TextView.VISIBLE);
					boolean_surf_that_urge_instructions_text4short = false;
				} else {
					surf_that_urge_instructions_text4short.setVisibility(TextView.VISIBLE);
					p_text5.setVisibility(TextView.GONE);
					p_text7.setVisibility(TextView.GONE);
					website_accept_commit.setVisibility(TextView.GONE);
					website_mindful_eat.setVisibility(TextView.GONE);
					boolean_surf_that_urge_instructions_text4short = true;
				}
				if (!boolean_surf_that_urge_instructions_text2short) {
					surf_that_urge_instructions_text2short.setText(getResources().getString(R.string.surf_that_urge_instructions_text2short));
					surf_that_urge_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
					boolean_surf_that_urge_instructions_text2short = true;	
				} 
			}
		});
		
		// Both link views can be reached only while section 4 is expanded. Each click sends an
		// ACTION_VIEW intent, and the system picks the app that opens the address.
		website_accept_commit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.youtube.com/watch?v=NdaCEO4WtDU");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		website_mindful_eat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.youtube.com/watch?v=ilbMLJH3knY");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		
			
		
		ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
		// Intents are built once and reused on every menu click.
		final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
		menu_button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrgeInstructions.this.startActivity(intent_menu_button1);
			}
		});

		ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
		final Intent intent_menu_button2 = new Intent(this, Motivations.class);
		menu_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrgeInstructions.this.startActivity(intent_menu_button2);
			}
		});

		ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
		final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
		menu_button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrgeInstructions.this.startActivity(intent_menu_button3);
			}
		});

		ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
		final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
		menu_button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrgeInstructions.this.startActivity(intent_menu_button4);
			}
		});

		ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
		final Intent intent_menu_button5 = new Intent(this, Menu.class);
		menu_button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SurfThatUrgeInstructions.this.startActivity(intent_menu_button5);
			}
		});
	}
    
	/**
	 * Reset on every resume, so each usage row covers only one visible span.
	 */
	protected void onResume() {
		super.onResume();
		activity_start = System.currentTimeMillis();

	}

	/**
	 * Each stop adds one row; for example, resumed at 10,000 ms and stopped at 25,000 ms gives a
	 * duration of 15,000 ms. The database is closed right after the insert.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", System.currentTimeMillis());
		values.put("name", "Urge Surfing Instructions");
		values.put("duration", System.currentTimeMillis()-activity_start);
		db.insert("usage", null, values);
		db.close();
	}
	
	/**
	 * True means the section shows its short form, so both sections start collapsed.
	 */
	boolean boolean_surf_that_urge_instructions_text2short = true;
	boolean boolean_surf_that_urge_instructions_text4short = true;

	
}
