/*
 * Shows the if-then plan instructions, with two text sections that each toggle between a short
 * HTML summary with a down arrow and the full HTML text. Opening either section collapses the
 * other, so at most one is expanded at a time. A button clears the my_plan_first preference and
 * opens CreatePlan, and five menu buttons lead to other screens, the fourth only when brain
 * training is unlocked. Every stop adds a row to the "usage" table with the time since the last
 * resume.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class IfThenInstructions extends Activity {

    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Set in onResume and subtracted in onStop to get the visible time in milliseconds.
     */
    long activity_start = 0;

    /**
     * True while the section shows its short text and down arrow; both sections start collapsed.
     */
    boolean boolean_if_then_plan_instructions_text2short = true;
    boolean boolean_if_then_plan_instructions_text4short = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.if_then_plan_instructions);

        SharedPreferences prefs = getSharedPreferences(
                "prefs", MODE_PRIVATE);

        // Read once here, so the lock state stays as it was when the screen was created, even if
        // the preference changes later; a missing key counts as locked.
        final boolean brainTrainingLocked = prefs.getBoolean("brain_training_locked", true);

        if (!brainTrainingLocked) {
            // Hiding the grey label signals that the brain training button is available.
            TextView brain_train_grey = (TextView) findViewById(R.id.brain_training_grey);
            brain_train_grey.setVisibility(View.INVISIBLE);
        }

        Button if_then_plan_instruction_button = (Button) findViewById(R.id.if_then_plan_instruction_button);
        final Intent intent = new Intent(this, CreatePlan.class);

        if_then_plan_instruction_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Cleared before CreatePlan opens, so other screens reading this key see the
                // instructions as already shown.
                editor.putBoolean("my_plan_first", false);
                editor.commit();
                startActivity(intent);
            }
        });

        final TextView if_then_plan_instructions_text2short = (TextView) findViewById(R.id.if_then_plan_instructions_text2short);
        final TextView if_then_plan_instructions_text4short = (TextView) findViewById(R.id.if_then_plan_instructions_text4short);

        if_then_plan_instructions_text2short.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(boolean_if_then_plan_instructions_text2short){
                    // Expanding swaps in the full text and removes the arrow, since 0 in every
                    // position means no drawable.
                    if_then_plan_instructions_text2short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text2)));
                    if_then_plan_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    boolean_if_then_plan_instructions_text2short = false;

                } else {
                    if_then_plan_instructions_text2short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text2short)));
                    // The arrow goes in the third (right-hand) position of the compound drawables.
                    if_then_plan_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
                    boolean_if_then_plan_instructions_text2short = true;
                }

                // If the other section is expanded, it is collapsed, so both never stay open
                // together.
                if(!boolean_if_then_plan_instructions_text4short) {

                    if_then_plan_instructions_text4short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text4short)));
                    if_then_plan_instructions_text4short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
                    boolean_if_then_plan_instructions_text4short = true;
                }
            }
        });


        if_then_plan_instructions_text4short.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirrors the first section's listener with the roles of the two sections swapped.
                if(boolean_if_then_plan_instructions_text4short){
                    if_then_plan_instructions_text4short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text4)));
                    if_then_plan_instructions_text4short.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    boolean_if_then_plan_instructions_text4short = false;

                } else {
                    if_then_plan_instructions_text4short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text4short)));
                    if_then_plan_instructions_text4short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
                    boolean_if_then_plan_instructions_text4short = true;
                }

                // Collapses the first section if it is open, keeping at most one expanded.
                if(!boolean_if_then_plan_instructions_text2short) {

                    if_then_plan_instructions_text2short.setText(Html.fromHtml(getResources().getString(R.string.if_then_plan_instructions_text2short)));
                    if_then_plan_instructions_text2short.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow2, 0);
                    boolean_if_then_plan_instructions_text2short = true;
                }
            }
        });


        ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
        // Each menu intent is built once in onCreate and reused on every tap.
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);

        menu_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button1);
            }
        });

        ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);

        menu_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button2);
            }
        });

        ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);

        menu_button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button3);
            }
        });

        ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);

        menu_button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Uses the value captured in onCreate; while locked, only the toast shows and
                // BrainTrainingStats is not opened.
                if (brainTrainingLocked) {

                    LayoutInflater inflater = getLayoutInflater();
                    // Builds the same custom toast layout other screens use for short messages.
                    View layout = inflater.inflate(R.layout.emergency_toast,
                            (ViewGroup) findViewById(R.id.toast_layout));

                    TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);

                    final Toast toast = new Toast(getApplicationContext());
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
        // The fifth button returns to Menu by starting it again.
        final Intent intent_menu_button5 = new Intent(this, Menu.class);

        menu_button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button5);
            }
        });

    }



    protected void onResume(){
        super.onResume();

        // Restarted on each resume, so each usage row covers one visible stretch and not the whole
        // life of the activity.
        activity_start = System.currentTimeMillis();
    }

    protected void onStop(){
        super.onStop();

        // Each stop opens the database, inserts one row and closes it again.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "If-Then Plans Instructions"); // name of page
        // For example, resumed at 5,000 ms and stopped at 35,000 ms gives a duration of 30,000.
        values.put("duration", System.currentTimeMillis() - activity_start);

        db.insert(
                "usage",
                null,
                values);

        db.close();

    }
}
