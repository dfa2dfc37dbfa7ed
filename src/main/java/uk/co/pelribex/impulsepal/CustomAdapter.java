/*
 * Feeds a list view with if-then plans held in memory. Callers fill it through add, and the list
 * reads it through getCount, getItem and getView. Each row shows its plan as "If X then Y" and has
 * two tap targets, opening EditPlan or NotifyPlan with that sentence and the plan's id. The shown
 * code keeps and displays the list but does not touch the database.
 */
package uk.co.pelribex.impulsepal;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Kept in insertion order; list positions index straight into it.
	 */
	ArrayList<Plan> values;
	LayoutInflater inflater;
	
	public CustomAdapter(Context c) { // constructor
		
		context = c;
		values = new ArrayList<Plan>(); // list of if-then plans shown by the adapter
		
	}
	
	/**
	 * Appends without calling notifyDataSetChanged, so a list already on screen is not refreshed
	 * by this call.
	 */
	public void add(Plan if_then) {
		
		values.add(if_then);
		
	}

	@Override
	public int getCount() {
		
		return values.size();
		
	}

	@Override
	public Plan getItem(int position) {
		
		return values.get(position);
		
	}

	@Override
	public long getItemId(int position) {
		
		// Ids are list positions, not the plans' database ids.
		return position;
	}
	
	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		
		final View v;
		
		inflater = LayoutInflater.from(context);
		
		// Reuses a recycled row when one is offered; otherwise inflates a new one with no parent.
		if (convertView == null) {
			v = inflater.inflate(R.layout.my_plan_element, null);
		} else {
			v = convertView;
		}
		
		TextView textView = (TextView) v.findViewById(R.id.if_then);
		textView.setText("If " + values.get(position).if_statement + " then " + values.get(position).then_statement);
		
		ImageView edit = (ImageView) v.findViewById(R.id.edit_delete);
		// Listeners are set again on every bind, so a recycled row's handlers use the position it
		// now shows.
		edit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent_edit = new Intent (context, EditPlan.class);
				intent_edit.putExtra("string_if_then", "If " + values.get(position).if_statement + " then " + values.get(position).then_statement);
				// Passes the Plan's own id, not its list position.
				intent_edit.putExtra("database_id", values.get(position).id);
				context.startActivity(intent_edit);
								
				notifyDataSetChanged();
				
			}
		});
		
		ImageView notify = (ImageView) v.findViewById(R.id.notification);
		notify.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Intent intent_notify = new Intent(context, NotifyPlan.class);
				intent_notify.putExtra("string_if_then", "If " + values.get(position).if_statement + " then " + values.get(position).then_statement);
				intent_notify.putExtra("database_id", values.get(position).id);
				context.startActivity(intent_notify);
				
			}
		});
		
		return v;
		
	}
	
}
