/*
 * Runs one pass of background work each time it is started. By weekday it resets or checks the
 * weekly minutes_played count in "prefs" and may post a reminder notification. On Wi-Fi it then
 * starts four AsyncTasks that read MainDatabase tables and post the rows as form fields to a
 * server, reading fields set in onStartCommand beforehand. Three tasks send only rows dated after
 * last_update and report to uploaded(), which moves last_update_date forward once all three
 * succeed. The service stops itself 300000 ms after each start.
 */
package uk.co.pelribex.impulsepal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DailyService extends Service {

	/**
	 * One helper shared by the four upload tasks; each task opens its own database from it and
	 * closes it once its rows are read.
	 */
	MainDatabase mDbHelper;
	SharedPreferences prefs;

	/**
	 * Read from prefs on each start and sent with every upload, either as its own field or inside
	 * each brain training row.
	 */
	String username = null;

	/**
	 * Rows whose date column is greater than this are uploaded; with the default 0 on a first run
	 * every row is sent.
	 */
	long last_update = 0;
	/** When this run's uploads started, and how many of its three dated uploads got an answer. */
	long upload_start = 0;
	int uploads_done = 0;

	public DailyService() {
        mDbHelper = new MainDatabase(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only through start
		// requests.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		username = prefs.getString("username", "pass1");
		int minutes_played = prefs.getInt("minutes_played", 0);
		// Kept in the field, not updated below, so the tasks only send rows dated after the start
		// of the last run whose uploads all got an answer.
		last_update = prefs.getLong("last_update_date", 0L);
		// Defaults to 0 when no first login has been stored, which the reminder check below
		// depends on.
		Long first_login_date = prefs.getLong("first_login_date", 0L);

		boolean notify = false;

		Calendar calendar = Calendar.getInstance(); 
		int day = calendar.get(Calendar.DAY_OF_WEEK);


		// Sunday resets the weekly count, Wednesday reminds when no minutes were played, Saturday
		// reminds when 3 or fewer were played, and other days never remind. E.g. Saturday with
		// minutes_played 3 notifies, with 4 it does not. On Sunday the local minutes_played still
		// holds the old value but notify stays false.
		switch (day) {

			case Calendar.SUNDAY : {
				editor.putInt("minutes_played", 0);
				editor.commit();
				break;
			}

			case Calendar.WEDNESDAY : {
				if (minutes_played == 0) {
					notify = true;
				} else {
					notify = false;
				}
				break;
			}

			// Having no break is harmless here because this is the last case in the switch.
			case Calendar.SATURDAY : {
				if (minutes_played <= 3) {
					notify = true;
				} else {
					notify = false;
				}
			}

		}

			// The reminder needs both a notify day and less than 2592000000 ms since
			// first_login_date; with the default 0 the difference is the whole current epoch time,
			// far over the limit, so no reminder is posted until a first login date is stored.
			if (notify && (System.currentTimeMillis()-first_login_date)<2592000000L) {
			Intent brainTraining = new Intent(this, BrainTrainingPreStart.class);

			// Builds a resource URI from the package name and the raw resource id so the
			// notification plays the app's own sound.
			Uri notification_sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.computer_beep);

			NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.logo_notification)
				.setContentTitle("Remember your Brain Training")
				.setContentText("Aim to do the training three times a week")
				.setAutoCancel(true)
				.setSound(notification_sound)
				.setDefaults(Notification.DEFAULT_VIBRATE);

			// The stack builder object will contain an artificial back stack
			// for the started Activity.
			// This ensures that navigating backward from the Activity leads out of
			// your app to the Home screen.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			// Adds the Intent to the top of the stack
			stackBuilder.addNextIntent(brainTraining);

			// Gets a PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);

			mBuilder.setContentIntent(resultPendingIntent);

			NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// A fixed id means a new reminder replaces one still showing instead of adding a
			// second.
			int id = 2;

			mNotificationManager.notify(id, mBuilder.build());	

		} 
			
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Uploads happen only on Wi-Fi. last_update_date moves on to this start time only once
		// the dated uploads have all got an answer, so rows from a failed upload are sent again.
		if (mWifi.isConnected()) {
			// Taken before any task reads its table, so a row written while the uploads run gets a
			// later date and is sent again next run rather than skipped.
			upload_start = System.currentTimeMillis();
			// Reset so successes counted in an earlier start do not count toward this run's three.
			uploads_done = 0;

			// This task sends the whole if_then_plans table each time and does not report to
			// uploaded(), so its outcome never affects last_update_date.
			new postDataIfThen().execute();
			new postDataBrainTraining().execute();
			new postDataAppStats().execute();
			new postDataUsageStats().execute();
		}

		final Handler handler = new Handler();

		// The stop is scheduled whether or not the uploads have finished.
		handler.postDelayed(new Runnable() {
			public void run() {
				stopSelf();
			}
		}, 300000);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called as each dated upload ends, with the server's answer, or null if it failed. Once all
	 * three of this run have an answer, the next run sends only rows newer than this run's start.
	 */
	void uploaded(String result) {
		// The null check comes first, so only successful uploads increment the count. E.g. two
		// successes and one failure leave uploads_done at 2 and last_update_date unchanged, so the
		// next run resends rows from all three tables since the old date.
		if (result != null && ++uploads_done == 3) {
			prefs.edit().putLong("last_update_date", upload_start).commit();
		}
	}

	private class postDataIfThen extends AsyncTask<String, Void, String> {

		public postDataIfThen() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://data.example/appfiles/ifthenupdate.php");
			String s = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			pairs.add(new BasicNameValuePair("username",username));

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT if_statement, then_statement FROM if_then_plans", null);

			// Each plan adds two "ifthens[]" values, if then then, so the server pairs them by
			// position.
			if (c.moveToFirst()) {
				do {
					pairs.add(new BasicNameValuePair("ifthens[]", c.getString(c.getColumnIndex("if_statement"))));
					pairs.add(new BasicNameValuePair("ifthens[]", c.getString(c.getColumnIndex("then_statement"))));

				} while (c.moveToNext());
			}

			c.close();
			db.close();

			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// If execute throws, rp stays null and the task returns null.
			HttpResponse rp = null;

			try {
				rp = client.execute(post);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Unlike the other three tasks, any status code here yields the response body.
			if (rp != null) {
				try {
					s = EntityUtils.toString(rp.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return s;

		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

	private class postDataBrainTraining extends AsyncTask<String, Void, String> {

		public postDataBrainTraining() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://data.example/appfiles/braintrainingupdate.php");
			String s = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM brain_training", null);

			if (c.moveToFirst()) {
				do {
					// Each new row adds 8 leading values plus 3 blocks × 32 trials × 4 columns =
					// 392 "gamedata[]" values in one flat array, so the server splits rows by
					// position.
					if (c.getLong(c.getColumnIndex("date")) > last_update) {
						
						pairs.add(new BasicNameValuePair("gamedata[]", username));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("date"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("score"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("image_category"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("mean_rt"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("mean_accuracy"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("mean_accuracy_green"))));
						pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex("mean_accuracy_red"))));

						String block = null;
			    		int i = 0;

						// Maps j to the column prefixes "one", "two" and "three"; the table must
						// have columns such as one_1_type through three_32_image for the lookups
						// below.
						for (int j=1; j<=3; j++) {

							switch (j) {

			            		case 1:
			            			block = "one";
			            			break;

			            		case 2:
			            			block = "two";
			            			break;

			            		case 3:
			            			block = "three";
			            			break;
			            	}

			            	for (i=1; i<=32; i++) {

								pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex(block+"_"+i+"_type"))));
								pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex(block+"_"+i+"_correct"))));
								pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex(block+"_"+i+"_rt"))));
								pairs.add(new BasicNameValuePair("gamedata[]", c.getString(c.getColumnIndex(block+"_"+i+"_image"))));

			            	}
			            }
					}

				} while (c.moveToNext());
			}

			c.close();
			db.close();

			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse rp = null;

			try {
				rp = client.execute(post);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only a 200 response returns a body; any other status, or no response, returns null
			// and counts as a failure in uploaded().
			if (rp != null && rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					s = EntityUtils.toString(rp.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return s;

		}

		@Override
		protected void onPostExecute(String result) {
			uploaded(result);
		}

	}

	private class postDataAppStats extends AsyncTask<String, Void, String> {

		public postDataAppStats() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://data.example/appfiles/appstatsupdate.php");
			String s = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			pairs.add(new BasicNameValuePair("username",username));

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT activity, date, success, intensity FROM app_stats", null);

			String activity_name = null;

			if (c.moveToFirst()) {
				do {
					// The date column is used only for this filter; each sent row adds three
					// "appstats[]" values: activity name, success and intensity.
					if (c.getLong(c.getColumnIndex("date")) > last_update) {

						// Activity codes 1 to 6 are sent as readable names rather than numbers.
						switch (c.getInt(c.getColumnIndex("activity"))) {

							case 1 : {
								activity_name = "if-then plans";
								break;
							}

							case 2 : {
								activity_name = "create plan";
								break;
							}

							case 3 : {
								activity_name = "brain training";
								break;
							}

							case 4 : {
								activity_name = "urge surfing";
								break;
							}

							case 5 : {
								activity_name = "nothing else";
								break;
							}

							case 6 : {
								activity_name = "call friend";
								break;
							}

						}

						pairs.add(new BasicNameValuePair("appstats[]", activity_name));
						pairs.add(new BasicNameValuePair("appstats[]", c.getString(c.getColumnIndex("success"))));
						pairs.add(new BasicNameValuePair("appstats[]", c.getString(c.getColumnIndex("intensity"))));

					}

				} while (c.moveToNext());
			}

			c.close();
			db.close();

			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse rp = null;

			try {
				rp = client.execute(post);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A non-200 status returns null, so last_update_date stays put and these rows are sent
			// again next run.
			if (rp != null && rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					s = EntityUtils.toString(rp.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return s;

		}

		@Override
		protected void onPostExecute(String result) {
			uploaded(result);
		}

	}

	private class postDataUsageStats extends AsyncTask<String, Void, String> {

		public postDataUsageStats() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://data.example/appfiles/usagestatsupdate.php");
			String s = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			pairs.add(new BasicNameValuePair("username",username));

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor c = db.rawQuery("SELECT date, name, duration FROM usage", null);

			if (c.moveToFirst()) {
				do {
					// Each new row adds three "usagestats[]" values in the order date, name,
					// duration.
					if (c.getLong(c.getColumnIndex("date")) > last_update) {

						pairs.add(new BasicNameValuePair("usagestats[]", c.getString(c.getColumnIndex("date"))));
						pairs.add(new BasicNameValuePair("usagestats[]", c.getString(c.getColumnIndex("name"))));
						pairs.add(new BasicNameValuePair("usagestats[]", c.getString(c.getColumnIndex("duration"))));

					}

				} while (c.moveToNext());
			}

			c.close();
			db.close();

			try {
				post.setEntity(new UrlEncodedFormEntity(pairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			HttpResponse rp = null;

			try {
				rp = client.execute(post);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (rp != null && rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					s = EntityUtils.toString(rp.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return s;

		}

		@Override
		protected void onPostExecute(String result) {
			// Reports this task's result so it can count toward the three successes needed to move
			// last_update_date.
			uploaded(result);
		}

	}

}
