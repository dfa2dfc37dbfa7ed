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
 * The Welcome activity shows pages of information about what ImpulsePal is.
 * Each click of the message button moves to the next page; on the fourth page a further click opens the 'motivations' screen.
 * The Brain Training teaser is hidden if Brain Training has already been unlocked.
 * When the activity stops, a row with the time spent on it is added to the usage table.
 */
public class Welcome extends Activity {
    /**
     * The helper only keeps the context here. The database itself is opened later, in onStop.
     */
    MainDatabase mDbHelper = new MainDatabase(this);  //Creates database helper - used to read and write data later
    /**
     * Set in onResume and read in onStop. It stays 0 until the first onResume.
     */
    long activity_start = 0; //Use this to hold time user started interacting with the activity
    int page_counter = 1; //each click of button moves through the pages

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //Always need this at start of onCreate
        setContentView(R.layout.welcome3); //Sets the base layout as defined in layout.welcome3

        // This must be the same preferences file and key that the code unlocking Brain Training
        // writes to.
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        //Check unlock status of Brain Training menu button
        Boolean brainTrainingLocked = prefs.getBoolean("brain_training_locked", true);

        //If user has unlocked brain training, unlock menu teaser as well
        if(brainTrainingLocked == false){
            // The teaser is hidden only when the flag was stored as false. With no stored value
            // the default is true, so the teaser stays visible.
            TextView brain_train_grey = (TextView) findViewById(R.id.brain_training_grey);
            brain_train_grey.setVisibility(View.INVISIBLE);
        }

        final Button welcome_button = (Button) findViewById(R.id.welcome_button); //Finds button to attach onClick behaviour to

        //Move to next activity when message button is clicked
        final Intent intent = new Intent(this, Motivations.class);
        final TextView welcome_text = (TextView) findViewById(R.id.welcome_text_1); //Find text on screen

        //How to change welcome text each time button is pressed, editing version from resources
        welcome_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                //Change the text displayed and button text as user clicks through pages
                if(page_counter == 1) {
                    //Find string to use in button text and assign it to button.
                    welcome_button.setText(getResources().getString(R.string.welcome_button2));
                    welcome_text.setText(getResources().getString(R.string.welcome_text_2));
                    // The counter only moves forward, one page per click. Each branch sets both
                    // texts before advancing, so the button and the message always show the same
                    // page.
                    page_counter = 2;
                }
                else if(page_counter == 2) {
                    welcome_button.setText(getResources().getString(R.string.welcome_button3));
                    welcome_text.setText(getResources().getString(R.string.welcome_text_3));
                    page_counter = 3;
                }
                else if(page_counter == 3) {
                    welcome_button.setText(getResources().getString(R.string.welcome_button4));
                    welcome_text.setText(getResources().getString(R.string.welcome_text_4));
                    page_counter = 4;
                }
                else if(page_counter == 4) {
                    // The counter stays at 4, so every further click on the last page starts the
                    // Motivations screen again.
                    startActivity(intent);
                }
            }
        });

        // Assign onClick behaviour for menu buttons
        // each button starts the corresponding activity when clicked

        ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
        // Each intent is built once here and reused on every click. Every click starts a new
        // instance of the target screen.
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
        menu_button1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(intent_menu_button1);
            }
        });

        ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
        // This opens the same screen as the last page of the welcome messages.
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);
        menu_button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(intent_menu_button2);
            }
        });

        ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
        menu_button3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(intent_menu_button3);
            }
        });

        ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
        menu_button4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(intent_menu_button4);
            }

        });

        ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
        final Intent intent_menu_button5 = new Intent(this, Menu.class);
        menu_button5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(intent_menu_button5);
            }
        });

    }

    //Set current time as activity start each time activity resumes and return to it
    @Override
    protected void onResume(){
        super.onResume();
        // Each time the activity comes back to the front, the start time is reset, so the duration
        // recorded in onStop covers only the latest visible stretch. For example, resuming at
        // 10,000 ms and stopping at 70,000 ms records 60,000.
        activity_start = System.currentTimeMillis();
    }

    /**
     * Records the time spent on the Welcome page by adding a new row to the usage table.
     */
    @Override
    protected void onStop() {
        // The superclass call comes first, as Android requires for lifecycle methods. The row is
        // then written each time the activity leaves the screen, not only when it finishes.
        super.onStop();

        //First, open the database and create the values to write
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The keys date, name and duration must match the column names of the usage table, or the
        // insert will not store the row.
        ContentValues values = new ContentValues();
        //holds the time the activity was stopped
        values.put("date", System.currentTimeMillis());

        //Put the name of the activity into table so can check which activity user is in later
        values.put("name", "Welcome Page and ImpulsePal Info Page");

        //Put duration of activity into database
        values.put("duration", (System.currentTimeMillis() - activity_start));

        //Insert the new row into the database
        db.insert(
                "usage",
                null,
                values);
        //Close the database
        db.close();
    }
}
