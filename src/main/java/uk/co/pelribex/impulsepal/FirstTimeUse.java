/*
 * On first use, shows a login form whose button first sends the username and password to a server
 * in a background task, then, once the reply contains "login successful", is relabelled "NEXT". A
 * second press saves the first-use preferences, starts AlarmService, asks the launcher for an
 * Emergency Button shortcut and opens Welcome. The button's label is the only state linking the
 * click listener to postData, so the setup steps cannot run until a login has succeeded. Every
 * stop of the screen adds a row to the "usage" table with the time spent since the last resume.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

// Login screen shown on first use; later launches go straight to the menu.
public class FirstTimeUse extends Activity {

    EditText username_enter;
    EditText password_enter;
    /**
     * Database helper used only by onStop to write the usage row.
     */
    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Set in onResume and subtracted in onStop to get the visible time in milliseconds.
     */
    long activity_start = 0;
    Button submit_button;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Boolean first_time_use;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.first_time_use);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        editor = prefs.edit();
        // Defaults to true, so a fresh install with no stored key is treated as first use.
        first_time_use = prefs.getBoolean("first_time_use", true);

        if(first_time_use) {
            username_enter = (EditText) findViewById(R.id.username_enter);
            password_enter = (EditText) findViewById(R.id.password_enter);
            submit_button = (Button) findViewById(R.id.submit_button);

            final Intent intent = new Intent(getApplicationContext(), Welcome.class);

            submit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The label reads "NEXT" only after onPostExecute has seen a successful login;
                    // any other label sends the credentials again.
                    if (submit_button.getText().toString().equals("NEXT")) {

                        // Change so it doesn't happen again
                        editor.putBoolean("first_time_use", false);
                        // The username is read from the field at this press, not from the login
                        // request.
                        editor.putString("username", username_enter.getText().toString());
                        editor.putLong("first_login_date", System.currentTimeMillis());
                        // commit writes synchronously, so the next launch reads first_time_use as
                        // false and goes to Menu.
                        editor.commit();

                        // Start the alarm service.
                        Intent i = new Intent(getApplicationContext(), AlarmService.class);
                        startService(i);

                        // Add a desktop shortcut to the emergency button.
                        Intent shortcutIntent = new Intent(getApplicationContext(), EmergencyButton.class);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Intent addIntent = new Intent();
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Emergency Button");
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.emergency_icon_red));
                        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        // The shortcut is only a request broadcast to the launcher; whether it
                        // appears depends on the launcher installed.
                        getApplicationContext().sendBroadcast(addIntent);

                        // setResult only matters if this screen was started for a result; the
                        // screen itself is not finished here.
                        setResult(RESULT_OK, intent);
                        startActivity(intent);
                    } else {

                        String username = username_enter.getText().toString();
                        String password = password_enter.getText().toString();
                        postData postTask = new postData();
                        // The network call runs in postData off the UI thread; its reply comes
                        // back through onPostExecute on the UI thread.
                        postTask.execute(new String[]{username, password});
                    }
                }

            });
        } else {
            // Returning users are sent on to the menu, and this screen, whose form is not wired
            // up for them, is finished so Back does not return to it.
            Intent intent = new Intent(this, Menu.class);
            startActivity(intent);
            finish();
        }


    }

    protected void onResume(){
        super.onResume();

        activity_start = System.currentTimeMillis();

    }

    protected void onStop(){
        super.onStop();

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "First Time Use - Login Screen"); // name of page
        // For example, resumed at 10,000 ms and stopped at 70,000 ms gives a duration of 60,000.
        values.put("duration", System.currentTimeMillis() - activity_start);

        db.insert(
                "usage",
                null,
                values);

        db.close();

    }

    /**
     * Sends the login form and passes the server's first reply line to onPostExecute.
     */
    private class postData extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... credentials) {

            try {
                String username = credentials[0];
                String password = credentials[1]; // Strings sent through on execution of postData.

                String link = "https://www.app-server.example/appfiles/login.php";

                // Form-url-encoding escapes spaces and separators, so a username "a b&c" is sent
                // as "a+b%26c".
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

                URL url = new URL(link);
                URLConnection conn = url.openConnection();

                // Enabling output makes the connection send the encoded data as a request body.
                conn.setDoOutput(true); // more than just accept from website
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

                wr.write(data);
                wr.flush();

                // Opening the input stream completes the request and blocks until the server
                // replies.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) { // only the first line is used
                    sb.append(line);
                    break;
                }
                reader.close();
                wr.close();

                return sb.toString();
            } catch (Exception e) {
                // Any failure becomes a text result, which is never null, so onPostExecute handles
                // it like a rejected login.
                return "Exception: " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            LayoutInflater inflater = getLayoutInflater();
            // The shared emergency_toast layout gives the message a custom look in place of a
            // plain Toast.
            View layout = inflater.inflate(R.layout.emergency_toast,
                    (ViewGroup) findViewById(R.id.toast_layout));

            TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);

            final Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);

            // Change the button text to next if it works.
            if (result.contains("login successful")) {
                CharSequence toast_text = "Login successful";
                emergency_toast_success.setText(toast_text);
                toast.show();
                // Relabelling arms the setup branch of the click listener for the next press.
                submit_button.setText("NEXT");
            } else {
                CharSequence toast_text = "Login unsuccessful, please try again";
                emergency_toast_success.setText(toast_text);
                toast.show();
            }

        }
    }
};
