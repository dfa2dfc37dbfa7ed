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

/**
 * Instructions for brain training. Leaving through the main button clears the first-visit flag.
 */
public class BrainTrainingInstructions extends Activity {

    MainDatabase mDbHelper = new MainDatabase(this);
    long activity_start = 0;
    /**
     * Starts as true, to match the short text the layout is assumed to show first. The click
     * listener keeps this flag and the shown text in step.
     */
    boolean boolean_brain_train_instructions_text2short = true; // If true, show shortened description, if false show full description

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brain_training_instructions);
        //Link to Brain Training Stats
        Button brain_training_button = (Button) findViewById(R.id.brain_training_button);
        final Intent intent = new Intent(this, BrainTrainingStats.class);
        brain_training_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Set "brain_train_first" to false so these instructions are not treated as the first visit again
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("brain_train_first", false);
                // commit() writes synchronously, so the flag is saved before the next activity
                // starts and reads it.
                editor.commit();
                startActivity(intent);

            }
        });

        // Look up the first instructions text view
        TextView view = (TextView) findViewById(R.id.brain_train_instructions_text1);

        // Toggle between short and long brain training instructions when text view clicked on
        final TextView brain_train_instructions_text2short = (TextView) findViewById(R.id.brain_train_instructions_text2short);
        brain_train_instructions_text2short.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (boolean_brain_train_instructions_text2short) {
                    // Switching to the full text also removes the down arrow, and switching back
                    // to the short text restores it.
                    brain_train_instructions_text2short.setText(getResources().getString(R.string.brain_train_instruction_text2));
                    brain_train_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    boolean_brain_train_instructions_text2short = false;
                }
                else {
                    brain_train_instructions_text2short.setText(getResources().getString(R.string.brain_train_instructions_text2short));
                    brain_train_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
                    boolean_brain_train_instructions_text2short = true;
                }
            }
        });

        //Link to Impulse Planning (My Plans button)
        ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
        menu_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button1);
            }
        });
        //Link to Motivation Reminder Page (Reasons button)
        ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);
        menu_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button2);
            }
        });
        //Link to Urge Control Page (Urge button)
        ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
        menu_button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button3);
            }
        });
        //Link to Brain Training Stats page (Games button)
        ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
        menu_button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button4);
            }
        });
        //Link to Home Menu (Settings button)
        ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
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

        // Reset on each resume, so the duration logged in onStop counts only this visible period.
        activity_start = System.currentTimeMillis(); // Record start time
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Record all the data to be inserted into the database (i.e. date, name of activity and duration of activity)
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Brain Training Instructions");
        // If onStop ran without onResume, activity_start would still be 0 and this would log the
        // whole epoch time as the duration.
        values.put("duration", (System.currentTimeMillis() - activity_start));
        db.insert("usage", null, values);
        db.close();
    }
}
