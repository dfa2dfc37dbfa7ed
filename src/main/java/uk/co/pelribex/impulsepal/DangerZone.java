/*
 * Lets the user mark places on a map and stores each one as a row in the "locations" table, with a
 * name, a goal and a daily start and end time. Each place also gets a proximity alert from the
 * location manager. A tap on the map, or a place chosen from the autocomplete search, drops an
 * unsaved marker and opens the add panel. A tap on an existing marker fills the edit panel from
 * the matching row. The time fields are filled by a shared time picker fragment as "HH:MM" text,
 * and the save handlers split that text back into hour and minute strings for both the table and
 * the alert extras. Alerts are keyed by the row id used as the broadcast request code, so edit and
 * delete first find the row by exact coordinates to recover that id, while time on screen between
 * resume and stop is logged to the "usage" table.
 */
package uk.co.pelribex.impulsepal;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity for managing danger zones
 */
public class DangerZone extends FragmentActivity
{

    // declare variables
    SharedPreferences prefs;
    /**
     * Each handler opens a writable database and closes it in that same handler, so no connection
     * is held between events.
     */
    MainDatabase mDbHelper;
    /**
     * Set in onResume and read in onStop; it stays 0 until the first resume.
     */
    long activity_start = 0;
    EditText search, add_name, add_goal, edit_name, edit_goal;
    /**
     * Point of the unsaved marker from the last map tap or place selection. Add save reads it, so
     * save depends on one of those having run first.
     */
    LatLng add_location_coordinates;
    /**
     * add_marker is the pending marker for the add panel and is replaced on each new tap.
     * edit_marker is the marker last tapped, and the edit buttons act on its position.
     */
    Marker add_marker, edit_marker;
    LinearLayout edit_info_window, add_location;
    /**
     * Filled only by setUpMap with the markers loaded from the table, and used only to fit the
     * camera around them.
     */
    List<Marker> markerList;
    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Radius of the circle around each zone's point that the proximity alert watches.
     */
    private static final long POINT_RADIUS = 100; // in Meters
    /**
     * A negative expiration tells the location manager the alert does not expire.
     */
    private static final long PROX_ALERT_EXPIRATION = -1;
    /**
     * Action of every alert broadcast; together with the request code it identifies the pending
     * intent to cancel later.
     */
    private static String PROX_ALERT_INTENT = "uk.co.pelribex.ALERT_INTENT";
    /**
     * Static so the static TimePickerFragment can write the chosen time into them; each holds
     * "HH:MM" text once a time has been picked.
     */
    static TextView add_start_time, add_end_time, edit_start_time, edit_end_time;

    private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 50; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 30000; // in Milliseconds

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.danger_zone);
        mDbHelper = new MainDatabase(this);
        markerList = new ArrayList<>();
        prefs = getSharedPreferences("prefs", 0);
        // The flag defaults to true, so the instructions screen opens on each create until
        // something stores it as false.
        boolean getStatus = prefs.getBoolean("danger_zones_first", true);
        if(getStatus) {
            Intent intent_first = new Intent(this, DangerZoneInstructions.class);
            startActivity(intent_first);
        }
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // GPS fixes arrive at most every 30 s and only after 50 m of movement; each one goes to
        // MyLocationListener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCECHANGE_FOR_UPDATE, new MyLocationListener());
        startService(new Intent(this, DangerZonesService.class));

        edit_info_window = (LinearLayout) findViewById(R.id.edit_info_window);
        add_location = (LinearLayout) findViewById(R.id.add_location);
        add_name = (EditText) findViewById(R.id.add_name);
        add_goal = (EditText) findViewById(R.id.add_goal);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_goal = (EditText) findViewById(R.id.edit_goal);
        // Both panels start hidden; a map tap, a place selection or a marker tap reveals them.
        edit_info_window.setVisibility(View.GONE);
        add_location.setVisibility(View.GONE);

        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Choosing a search result acts like a map tap on the place's coordinates, and also
        // prefills the name field with the place's name.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                LatLng point = place.getLatLng();
                add_location_coordinates = point;
                if (add_marker != null) {
                    add_marker.remove();
                }
                add_marker = mMap.addMarker(new MarkerOptions().position(point).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
                add_name.setText(place.getName());
                add_location.setVisibility(View.VISIBLE);
            }

            // Search errors are ignored; no marker or panel appears.
            @Override
            public void onError(Status status) {

            }
        });

        // The four time labels share TimePickerFragment. The "which" argument 1 to 4 tells it
        // which label to write: add start, add end, edit start, edit end.
        add_start_time = (TextView) findViewById(R.id.add_start_time);
        add_start_time.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                Bundle bundle = new Bundle();
                bundle.putInt("which", 1);
                DialogFragment add_start_picker = new TimePickerFragment();
                add_start_picker.setArguments(bundle);
                add_start_picker.show(getSupportFragmentManager(), "addstart");
            }
        });

        add_end_time = (TextView) findViewById(R.id.add_end_time);
        add_end_time.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("which", 2);
                DialogFragment add_end_picker = new TimePickerFragment();
                add_end_picker.setArguments(bundle);
                add_end_picker.show(getSupportFragmentManager(), "addend");
            }
        });

        edit_start_time = (TextView) findViewById(R.id.edit_start_time);
        edit_start_time.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("which", 3);
                DialogFragment edit_start_picker = new TimePickerFragment();
                edit_start_picker.setArguments(bundle);
                edit_start_picker.show(getSupportFragmentManager(), "editstart");
            }
        });

        edit_end_time = (TextView) findViewById(R.id.edit_end_time);
        edit_end_time.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("which", 4);
                DialogFragment edit_end_picker = new TimePickerFragment();
                edit_end_picker.setArguments(bundle);
                edit_end_picker.show(getSupportFragmentManager(), "editend");
            }
        });

        Button add_save = (Button) findViewById(R.id.add_save);
        // Swaps the pending marker for a titled permanent one, inserts the row and registers its
        // alert under the new row id. This relies on add_marker and add_location_coordinates being
        // set, which holds because the panel is only shown after a tap or place selection.
        add_save.setOnClickListener(new View.OnClickListener()
        { // save danger zone
            public void onClick(View v)
            {
                add_marker.remove();
                mMap.addMarker(new MarkerOptions().position(add_location_coordinates).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).title(add_name.getText().toString()));
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("name", add_name.getText().toString());
                values.put("goal", add_goal.getText().toString());
                values.put("latitude", Double.toString(add_location_coordinates.latitude));
                values.put("longitude", Double.toString(add_location_coordinates.longitude));
                // Needs "HH:MM" text as onTimeSet writes it. For "07:05", substring(0,2) gives
                // "07" and substring(3,5) gives "05"; text shorter than five characters throws
                // StringIndexOutOfBoundsException.
                values.put("start_hour", add_start_time.getText().toString().substring(0,2));
                values.put("start_minute", add_start_time.getText().toString().substring(3,5));
                values.put("end_hour", add_end_time.getText().toString().substring(0,2));
                values.put("end_minute", add_end_time.getText().toString().substring(3,5));
                // insert returns the new row's _id, or -1 if the insert fails; that value becomes
                // the alert's request code.
                long insert_result = db.insert("locations", null, values);
                db.close();
                // The alert extras repeat the row's values, so whatever receives the broadcast
                // gets them without reading the database.
                addProximityAlert(add_location_coordinates.latitude,add_location_coordinates.longitude,
                        insert_result,add_name.getText().toString(),add_goal.getText().toString(),
                        add_start_time.getText().toString().substring(0,2),add_start_time.getText().toString().substring(3,5),
                        add_end_time.getText().toString().substring(0,2),add_end_time.getText().toString().substring(3,5));
                add_location.setVisibility(View.GONE);
            }
        });

        Button add_cancel = (Button) findViewById(R.id.add_cancel);
        add_cancel.setOnClickListener(new View.OnClickListener()
        { // cancel new danger zone
            public void onClick(View v)
            {

                // Drops only the pending marker; nothing has been written to the table at this
                // point.
                add_marker.remove();
                add_location.setVisibility(View.GONE);
            }
        });

        Button edit_save = (Button) findViewById(R.id.edit_save);
        // Finds the row whose coordinates equal the tapped marker's and rewrites its text and
        // times. It then redraws the marker with the new title and re-registers the alert with the
        // new extras.
        edit_save.setOnClickListener(new View.OnClickListener()
        { // save changes
            public void onClick(View v)
            {
                LatLng position = edit_marker.getPosition();
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                Boolean found = false;
                long id = 0;
                // Scans rows until one matches. The coordinates were stored as text, and getDouble
                // converts them back for an exact equality test against the marker.
                Cursor cursor_position = db.rawQuery("SELECT * FROM locations", null);
                if (cursor_position.moveToFirst())
                {
                    do
                    {
                        if (cursor_position.getDouble(cursor_position.getColumnIndex("latitude")) == position.latitude && cursor_position.getDouble(cursor_position.getColumnIndex("longitude")) == position.longitude)
                        {
                            found = true;
                        }
                        // id is read in the same pass that sets found, and the loop stops right
                        // after, so on a match id is that row's _id. Example: rows 1, 2 and 3 with
                        // the match at 2. Pass one sets id 1, pass two sets found and id 2, and
                        // the loop exits.
                        id = cursor_position.getLong(cursor_position.getColumnIndex("_id"));
                    } while (cursor_position.moveToNext() && !found);
                }
                cursor_position.close();

                ContentValues values = new ContentValues();
                values.put("name", edit_name.getText().toString());
                values.put("goal", edit_goal.getText().toString());
                values.put("start_hour", edit_start_time.getText().toString().substring(0,2));
                values.put("start_minute", edit_start_time.getText().toString().substring(3,5));
                values.put("end_hour", edit_end_time.getText().toString().substring(0,2));
                values.put("end_minute", edit_end_time.getText().toString().substring(3,5));
                // The where clause quotes the coordinates as Double.toString text, the same form
                // the insert stored. The row's latitude and longitude themselves are left
                // unchanged.
                db.update("locations", values, "latitude='" + position.latitude + "' AND longitude='" + position.longitude + "'", null);
                db.close();
                edit_marker.remove();
                // The old marker was removed above; this new one carries the edited name as its
                // title.
                mMap.addMarker(new MarkerOptions().position(position).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).title(edit_name.getText().toString()));
                // Only a stored zone at this position has an alert to replace; with no match, id
                // holds the last row's id.
                if(found)
                {
                    // Removing and then adding under the same id makes the alert carry the edited
                    // name, goal and times.
                    removeProximityAlert(id,edit_name.getText().toString(),edit_goal.getText().toString(),edit_start_time.getText().toString().substring(0,2),edit_start_time.getText().toString().substring(3,5),edit_end_time.getText().toString().substring(0,2),edit_end_time.getText().toString().substring(3,5));
                    addProximityAlert(position.latitude,position.longitude,id,edit_name.getText().toString(),edit_goal.getText().toString(),edit_start_time.getText().toString().substring(0,2),edit_start_time.getText().toString().substring(3,5),edit_end_time.getText().toString().substring(0,2),edit_end_time.getText().toString().substring(3,5));
                }
                edit_info_window.setVisibility(View.GONE);
            }
        });

        Button edit_delete = (Button) findViewById(R.id.edit_delete);
        // Removes the marker at once and finds the row's id the same way edit save does. It then
        // deletes by coordinates and cancels that id's alert.
        edit_delete.setOnClickListener(new View.OnClickListener()
        { // delete location
            public void onClick(View v)
            {
                LatLng position = edit_marker.getPosition();
                edit_marker.remove();
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                Boolean found = false;
                long id = 0;
                Cursor cursor_position = db.rawQuery("SELECT * FROM locations", null);
                if (cursor_position.moveToFirst())
                {
                    do
                    {
                        if (cursor_position.getDouble(cursor_position.getColumnIndex("latitude")) == position.latitude && cursor_position.getDouble(cursor_position.getColumnIndex("longitude")) == position.longitude)
                        {
                            found = true;
                        }
                        id = cursor_position.getLong(cursor_position.getColumnIndex("_id"));
                    } while (cursor_position.moveToNext() && !found);
                }
                cursor_position.close();

                // Deletes every row whose stored coordinate text matches this position.
                db.delete("locations", "latitude='" + position.latitude + "' AND longitude='" + position.longitude + "'", null);

                db.close();
                // Only the id and action matter for finding the alert to remove; the extras passed
                // here do not affect the match. Only a stored zone at this position has an alert.
                if(found)
                    removeProximityAlert(id,edit_name.getText().toString(),edit_goal.getText().toString(),edit_start_time.getText().toString().substring(0,2),edit_start_time.getText().toString().substring(3,5),edit_end_time.getText().toString().substring(0,2),edit_end_time.getText().toString().substring(3,5));
                edit_info_window.setVisibility(View.GONE);

            }
        });

        Button edit_cancel = (Button) findViewById(R.id.edit_cancel);
        // Closing the edit panel leaves the row, the marker and the alert as they were.
        edit_cancel.setOnClickListener(new View.OnClickListener()
        { // cancel edit position activity
            public void onClick(View v)
            {

                edit_info_window.setVisibility(View.GONE);
            }
        });

        // The map may not be available yet at this point; onResume tries again.
        setUpMapIfNeeded();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setUpMapIfNeeded();

        // Start of the span that onStop logs as the screen's usage duration.
        activity_start = System.currentTimeMillis();

    }

    /**
     * Once mMap is set, later calls do nothing, so setUpMap runs once per activity instance and
     * markers and listeners are not added twice.
     */
    private void setUpMapIfNeeded()
    {
        // Do a null check to confirm that we have not already instantiated the map.

        if (mMap == null)
        {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null)
            {
                // Runs only when the fragment handed back a map; otherwise mMap stays null for the
                // next attempt.
                setUpMap();
            }
        }
    }

    private void setUpMap()
    {
        // add markers for stored locations to map
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Draws one marker per stored row, titled with its name, and keeps each one in markerList
        // for the camera fit.
        Cursor cursor = db.rawQuery("SELECT name, latitude, longitude FROM locations", null);
        Marker marker;
        if (cursor.moveToFirst())
        {
            do
            {
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")))).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).title(cursor.getString(cursor.getColumnIndex("name"))));
                markerList.add(marker);
            } while (cursor.moveToNext());
            db.close();
            cursor.close();

            // center and set zoom on map to display all markers
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker1 : markerList)
            {
                builder.include(marker1.getPosition());
            }
            // Fits every loaded marker into a 500 by 300 pixel area with no padding. Giving the
            // size explicitly lets the update be applied before the map view is laid out. With a
            // single row, the bounds collapse to that one point.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 500, 300, 0);
            mMap.moveCamera(cu);
        }
        else
        {
            // default to Exeter if no locations have yet been added to dB
            db.close();
            cursor.close();
            LatLng exeter = new LatLng(50.716667, -3.533333);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(exeter).
                    zoom(12).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }


        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        { // on click add marker at click location
            @Override
            public void onMapClick(LatLng point)
            {
                // Every tap on empty map replaces any earlier unsaved marker with a fresh one,
                // which save or cancel then removes through add_marker.
                add_location.setVisibility(View.VISIBLE);
                add_location_coordinates = point;
                if (add_marker != null) {
                    add_marker.remove();
                }
                add_marker = mMap.addMarker(new MarkerOptions().position(point).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        { // if marker already exists on click, open edit location activity

            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // Remembered for the edit panel buttons, which act on this marker's position.
                edit_marker = marker;
                LatLng position = marker.getPosition();
                edit_info_window.setVisibility(View.VISIBLE);
                Boolean found = false;
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM locations", null);
                // Rows are written into the edit fields as the scan goes, and it stops at the
                // match, so the fields end up showing the matching row. With no match they show
                // the last row.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        if (cursor.getDouble(cursor.getColumnIndex("latitude")) == position.latitude && cursor.getDouble(cursor.getColumnIndex("longitude")) == position.longitude)
                        {
                            found = true;
                        }
                        edit_info_window.setVisibility(View.VISIBLE);
                        // BufferType.EDITABLE keeps the loaded text editable in the edit fields.
                        edit_name.setText(cursor.getString(cursor.getColumnIndex("name")), TextView.BufferType.EDITABLE);
                        edit_goal.setText(cursor.getString(cursor.getColumnIndex("goal")), TextView.BufferType.EDITABLE);
                        // Rebuilds the "HH:MM" form that edit save later splits with substring.
                        edit_start_time.setText(cursor.getString(cursor.getColumnIndex("start_hour")) + ":" + cursor.getString(cursor.getColumnIndex("start_minute")), TextView.BufferType.EDITABLE);
                        edit_end_time.setText(cursor.getString(cursor.getColumnIndex("end_hour")) + ":" + cursor.getString(cursor.getColumnIndex("end_minute")), TextView.BufferType.EDITABLE);
                    } while (cursor.moveToNext() && !found);
                }
                db.close();
                cursor.close();

                // Returning false keeps the map's default marker behaviour of centring on the
                // marker and showing its title.
                return false;
            }
        });


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop inserts one usage row: the current time, the screen name and the milliseconds
        // since the last resume. Example: resumed at 1000 ms and stopped at 61000 ms gives a
        // duration of 60000.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Danger Zones");
        long duration = System.currentTimeMillis() - activity_start;
        values.put("duration", duration);
        db.insert("usage", null, values);
        db.close();
    }

    /**
     * Builds a broadcast pending intent carrying the zone's details and registers it for a circle
     * of POINT_RADIUS around the point. The row id, cast to int, is the request code, so each zone
     * gets its own pending intent; the cast keeps only the low 32 bits of the id.
     */
    private void addProximityAlert(double latitude, double longitude, long id, String name, String goal, String start_hour, String start_minute, String end_hour, String end_minute)
    {

        Intent proxIntent = new Intent(PROX_ALERT_INTENT);
        proxIntent.putExtra("name", name);
        proxIntent.putExtra("goal", goal);
        proxIntent.putExtra("id", id);
        proxIntent.putExtra("start_hour", start_hour);
        proxIntent.putExtra("start_minute", start_minute);
        proxIntent.putExtra("end_hour", end_hour);
        proxIntent.putExtra("end_minute", end_minute);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
        // newest values are the ones delivered.
        PendingIntent
                proximityIntent =
                PendingIntent
                        .getBroadcast(getApplicationContext(), (int) id, proxIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

        this.locationManager.addProximityAlert(
                latitude, // the latitude of the central point of the alert region
                longitude, // the longitude of the central point of the alert region
                POINT_RADIUS, // the radius of the central point of the alert region, in meters
                PROX_ALERT_EXPIRATION, // time for this proximity alert, in milliseconds,
                proximityIntent
            // will be used to generate an Intent to fire when entry to or exit from
                // the alert region is detected
        );

    }

    /**
     * Rebuilds the same action and request code as addProximityAlert, so getBroadcast returns the
     * registered pending intent and the location manager cancels its alert.
     */
    private void removeProximityAlert(long id, String name, String goal, String start_hour, String start_minute, String end_hour, String end_minute)
    {
        Intent proxIntent = new Intent(PROX_ALERT_INTENT);
        proxIntent.putExtra("name", name);
        proxIntent.putExtra("goal", goal);
        proxIntent.putExtra("id", id);
        proxIntent.putExtra("start_hour", start_hour);
        proxIntent.putExtra("start_minute", start_minute);
        proxIntent.putExtra("end_hour", end_hour);
        proxIntent.putExtra("end_minute", end_minute);

        PendingIntent
                proximityIntent =
                PendingIntent
                        .getBroadcast(getApplicationContext(), (int) id, proxIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

        this.locationManager.removeProximityAlert(proximityIntent);

    }

    /**
     * Receives the GPS updates requested in onCreate.
     */
    public class MyLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            // Compares the new fix with the provider's last known fix and shows the distance
            // between them, in meters, as a toast.
            Location pointLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            float distance = location.distanceTo(pointLocation);
            Toast.makeText(DangerZone.this, "Distance from Point:" + distance, Toast.LENGTH_LONG).show();
        }

        /**
         * Provider state changes are ignored.
         */
        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }

    /**
     * Time picker dialog shared by the four time labels; its "which" argument picks the label it
     * writes.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        /**
         * Values 1 to 4 select add start, add end, edit start or edit end. It stays 0 when no
         * arguments were given, and then onTimeSet writes nothing.
         */
        int which;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the current time as the default values for the picker
            Calendar c = Calendar.getInstance();
            // The picker opens at the current hour and minute.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            Bundle bundle = this.getArguments();
            if(bundle != null)
            {
                // A bundle without the key counts as 3, the edit start label.
                which = bundle.getInt("which", 3);
            }

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }
        /**
         * Pads hour and minute to two digits so the label is always "HH:MM", the form the save
         * handlers split with substring. Example: 9 and 5 give "09:05"; 14 and 30 give "14:30".
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            String time_hour, time_minute;
            if (hourOfDay < 10)
            {
                time_hour = "0" + Integer.toString(hourOfDay);
            } else
            {
                time_hour = Integer.toString(hourOfDay);
            }
            if (minute < 10)
            {
                time_minute = "0" + Integer.toString(minute);
            } else
            {
                time_minute = Integer.toString(minute);
            }

            // The label to update is chosen by the argument read in onCreateDialog; any other
            // value leaves every label unchanged.
            switch (which) {
                case 1:
                    add_start_time.setText(time_hour + ":" + time_minute);
                    break;
                case 2:
                    add_end_time.setText(time_hour + ":" + time_minute);
                    break;
                case 3:
                    edit_start_time.setText(time_hour + ":" + time_minute);
                    break;
                case 4:
                    edit_end_time.setText(time_hour + ":" + time_minute);
                    break;
                default:
                    break;
            }


        }
    }
}
