package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Screen shown before the games, which leads to BrainTraining or Customise along with the shared
 * bottom menu.
 */
public class BrainTrainingPreStart extends Activity {

    /**
     * The helper is built with the activity as its context during field initialisation; it is used
     * only in onStop, to write the usage row.
     */
    MainDatabase mDbHelper = new MainDatabase(this);
    long activity_start = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brain_training_before_start);
        //Link to Brain Training (activity screen where users can complete the battery of games)
        Button brain_training_start_button = (Button) findViewById(R.id.brain_training_prestart_button);
        final Intent intent = new Intent(this, BrainTraining.class);
        brain_training_start_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                startActivity(intent);
            }
        });
        //Link to brain training customisation (opens up the brain training customisation screen when customise button is pressed)
        Button brain_training_personalise_button = (Button) findViewById(R.id.brain_training_personalise_button);
        final Intent personalise = new Intent(this, Customise.class);
        brain_training_personalise_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                startActivity(personalise);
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

        // The screen time is measured from the most recent resume, not from creation.
        activity_start = System.currentTimeMillis(); // Record start time
    }

    /**
     * Logs one usage row each time the screen leaves view. Coming back produces a new row with a
     * fresh start time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Record all the data to be inserted into the database (i.e. date, name of activity and duration of activity)
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Brain Training Preparation Screen");
        values.put("duration", (System.currentTimeMillis() - activity_start));
        db.insert("usage", null, values);
        db.close();
    }
}
