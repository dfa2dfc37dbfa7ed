/*
 * Shows the danger-zone instructions screen: a button that clears a first-visit flag and opens
 * DangerZone, a text block that expands and collapses on tap, and five menu buttons leading to
 * other screens. The activity also times each visit: onResume stamps the start and onStop writes
 * one row to the usage table with the time spent, so a visit runs from the latest resume to the
 * stop.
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
import android.widget.TextView;

public class DangerZoneInstructions extends Activity {

    /**
     * Helper for the database that onStop writes usage rows into; a writable handle is opened and
     * closed on each stop.
     */
    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Wall-clock milliseconds of the latest onResume; onStop subtracts it from the stop time to
     * get the visit duration.
     */
    long activity_start = 0;
    /**
     * True while the short text with the down arrow is shown; each tap on that text flips it.
     */
    boolean boolean_danger_zone_instructions_textshort2 = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.danger_zone_instructions);

        Button danger_zone_instruction_button = (Button) findViewById(R.id.danger_zone_instruction_button);
        final Intent intent = new Intent(this, DangerZone.class);
        danger_zone_instruction_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets danger_zones_first to false before leaving, so the stored preference shows
                // the instructions have been passed through; commit writes synchronously before
                // the next screen starts.
                SharedPreferences save = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor edit = save.edit();
                edit.putBoolean("danger_zones_first", false);
                edit.commit();
                startActivity(intent);
            }
        });

        TextView view = (TextView) findViewById(R.id.danger_zone_instructions_text1);

        final TextView danger_zone_instructions_textshort2=(TextView)findViewById(R.id.danger_zone_instructions_textshort2);

        danger_zone_instructions_textshort2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps between the full text with no drawable and the short text with a down
                // arrow on the right; each branch flips the flag so the next tap reverses it.
                if (boolean_danger_zone_instructions_textshort2){
                    danger_zone_instructions_textshort2.setText(getResources().getString(R.string.danger_zone_instructions_text2));
                    danger_zone_instructions_textshort2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);
                    boolean_danger_zone_instructions_textshort2=false;
                }
                else{
                    danger_zone_instructions_textshort2.setText(getResources().getString(R.string.danger_zone_instructions_textshort2));
                    danger_zone_instructions_textshort2.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.down_arrow2, 0);
                    boolean_danger_zone_instructions_textshort2=true;
                }
            }
        });

        // Each menu button builds its Intent once here and reuses it on every click to start its
        // target screen.
        ImageButton menu_button1 =(ImageButton)findViewById(R.id.menu_button1);
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
        menu_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button1);
            }
        });

        ImageButton menu_button2 =(ImageButton)findViewById(R.id.menu_button2);
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);
        menu_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button2);
            }
        });

        ImageButton menu_button3 =(ImageButton)findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
        menu_button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button3);
            }
        });

        ImageButton menu_button4 =(ImageButton)findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
        menu_button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button4);
            }
        });

        ImageButton menu_button5 =(ImageButton)findViewById(R.id.menu_button5);
        final Intent intent_menu_button5 = new Intent(this, Menu.class);
        menu_button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button5);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restamped on every resume, so coming back from another screen starts a fresh timing
        // period instead of adding to the old one.
        activity_start = System.currentTimeMillis();
    }

    @Override
    protected void onStop(){
        super.onStop();

        // Logs one usage row per stop: date is the stop time and duration the milliseconds since
        // the latest onResume, e.g. resumed at 1,000,000 and stopped at 1,045,000 gives 45,000.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Danger Zones Instructions");
        values.put("duration", System.currentTimeMillis() - activity_start);
        db.insert("usage", null, values);
        db.close();
    }
}
