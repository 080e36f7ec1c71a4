/*
 * Edits a weekly timetable kept in the shared "Preferences" file: a starting-count choice, seven
 * day checkboxes, and a from/until time per day. updateView rebuilds the whole screen from the
 * stored values each time, and every change goes through it. Toggling a day first stores the
 * checkbox state and then rebuilds. Editing a time opens SettingsTimetableTimeActivity, and the
 * rebuild runs again when it returns. Choosing a starting count stores the chosen number, and the
 * day checkboxes are enabled only when an entry other than the first is selected.
 */
package com.solnerex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Formatter;

public class SettingsTimetableActivity  extends BaseActivity {

	/**
	 * The layout is not set here; updateView inflates and fills it so the same code serves the
	 * first display and every refresh.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateView();
	}
	
	/**
	 * Ignores the request code, result code and data; returning from any time editor just re-reads
	 * all stored times through updateView.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		updateView();
	}

	/**
	 * Update view.
	 */
	public void updateView() {
		// inflate layout
    	LayoutInflater inflator = (LayoutInflater) getSystemService
    			  (Context.LAYOUT_INFLATER_SERVICE);
    	// Inflating anew replaces the whole view hierarchy, so every view and listener below is
    	// recreated on each call and no stale state is kept.
    	ViewGroup layoutdata = (ViewGroup) inflator.inflate(R.layout.settingstimetable, null);
        setContentView(layoutdata);
        
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		
		// Starting point spinner
		Spinner startcount = (Spinner) findViewById(R.id.startcount);
		
		// Set selected start point
		startcount.setSelection(0);
		// Position 0 stays selected when no entry equals the stored count, including the case
		// where startcount has never been saved (default 0).
		int startcountPosition = 0;
		String[] entries = getResources().getStringArray(R.array.startcountarray);
		for (int i = 0; i < entries.length; i++) {
			try {
				// Entries are compared as numbers; entries that fail to parse are skipped.
				// Example: entries {"0","3","5"} with stored 5 select position 2, which enables
				// the days.
				if (Integer.parseInt(entries[i]) == settings.getInt("startcount", 0)) {
					startcount.setSelection(i);
					startcountPosition = i;
					break;
				}
			} catch (Exception e) {

			}
		}
		
		// React to changes in starting point
		startcount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    // Position 0 disables all seven day checkboxes and any later position enables them;
		    // the chosen value is saved on every selection.
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	
		    	// Days can only be chosen when an entry other than the first is selected
		    	if (position < 1) {
		    		
		    		// Disable days
		    		CheckBox day1 = (CheckBox) findViewById(R.id.day1);
					CheckBox day2 = (CheckBox) findViewById(R.id.day2);
					CheckBox day3 = (CheckBox) findViewById(R.id.day3);
					CheckBox day4 = (CheckBox) findViewById(R.id.day4);
					CheckBox day5 = (CheckBox) findViewById(R.id.day5);
					CheckBox day6 = (CheckBox) findViewById(R.id.day6);
					CheckBox day7 = (CheckBox) findViewById(R.id.day7);
					
					day1.setEnabled(false);
					day2.setEnabled(false);
					day3.setEnabled(false);
					day4.setEnabled(false);
					day5.setEnabled(false);
					day6.setEnabled(false);
					day7.setEnabled(false);
		    		
		    	} else {
		    		
		    		// Enable days
		    		CheckBox day1 = (CheckBox) findViewById(R.id.day1);
					CheckBox day2 = (CheckBox) findViewById(R.id.day2);
					CheckBox day3 = (CheckBox) findViewById(R.id.day3);
					CheckBox day4 = (CheckBox) findViewById(R.id.day4);
					CheckBox day5 = (CheckBox) findViewById(R.id.day5);
					CheckBox day6 = (CheckBox) findViewById(R.id.day6);
					CheckBox day7 = (CheckBox) findViewById(R.id.day7);
					
					day1.setEnabled(true);
					day2.setEnabled(true);
					day3.setEnabled(true);
					day4.setEnabled(true);
					day5.setEnabled(true);
					day6.setEnabled(true);
					day7.setEnabled(true);
		    		
		    	}
		    	
		    	// Save the changes
		    	saveStartcount();
		    }

		    // Saving with nothing selected makes saveStartcount fall back to 0, because the
		    // invalid position fails the array lookup.
		    public void onNothingSelected(AdapterView<?> parentView) {
		    	// Save the changes
		    	saveStartcount();
		    }
		});
		
		// Day checkboxes
		CheckBox day1 = (CheckBox) findViewById(R.id.day1);
		CheckBox day2 = (CheckBox) findViewById(R.id.day2);
		CheckBox day3 = (CheckBox) findViewById(R.id.day3);
		CheckBox day4 = (CheckBox) findViewById(R.id.day4);
		CheckBox day5 = (CheckBox) findViewById(R.id.day5);
		CheckBox day6 = (CheckBox) findViewById(R.id.day6);
		CheckBox day7 = (CheckBox) findViewById(R.id.day7);
		
		// Time text fields
		TextView day1details = (TextView) findViewById(R.id.day1details);
		TextView day2details = (TextView) findViewById(R.id.day2details);
		TextView day3details = (TextView) findViewById(R.id.day3details);
		TextView day4details = (TextView) findViewById(R.id.day4details);
		TextView day5details = (TextView) findViewById(R.id.day5details);
		TextView day6details = (TextView) findViewById(R.id.day6details);
		TextView day7details = (TextView) findViewById(R.id.day7details);
		
		// Each time key is read and written back, which keeps existing values and fills in missing
		// ones: 9:00 to 20:00 for days 1 and 7, 16:00 to 20:00 for days 2 to 6.
		SharedPreferences.Editor editor = settings.edit();
		
		// Store default times where none are set
		editor.putInt("day1fromhour", settings.getInt("day1fromhour", 9));
		editor.putInt("day1fromminute", settings.getInt("day1fromminute", 0));
		editor.putInt("day1untilhour", settings.getInt("day1untilhour", 20));
		editor.putInt("day1untilminute", settings.getInt("day1untilminute", 0));

		editor.putInt("day2fromhour", settings.getInt("day2fromhour", 16));
		editor.putInt("day2fromminute", settings.getInt("day2fromminute", 0));
		editor.putInt("day2untilhour", settings.getInt("day2untilhour", 20));
		editor.putInt("day2untilminute", settings.getInt("day2untilminute", 0));

		editor.putInt("day3fromhour", settings.getInt("day3fromhour", 16));
		editor.putInt("day3fromminute", settings.getInt("day3fromminute", 0));
		editor.putInt("day3untilhour", settings.getInt("day3untilhour", 20));
		editor.putInt("day3untilminute", settings.getInt("day3untilminute", 0));

		editor.putInt("day4fromhour", settings.getInt("day4fromhour", 16));
		editor.putInt("day4fromminute", settings.getInt("day4fromminute", 0));
		editor.putInt("day4untilhour", settings.getInt("day4untilhour", 20));
		editor.putInt("day4untilminute", settings.getInt("day4untilminute", 0));

		editor.putInt("day5fromhour", settings.getInt("day5fromhour", 16));
		editor.putInt("day5fromminute", settings.getInt("day5fromminute", 0));
		editor.putInt("day5untilhour", settings.getInt("day5untilhour", 20));
		editor.putInt("day5untilminute", settings.getInt("day5untilminute", 0));

		editor.putInt("day6fromhour", settings.getInt("day6fromhour", 16));
		editor.putInt("day6fromminute", settings.getInt("day6fromminute", 0));
		editor.putInt("day6untilhour", settings.getInt("day6untilhour", 20));
		editor.putInt("day6untilminute", settings.getInt("day6untilminute", 0));

		editor.putInt("day7fromhour", settings.getInt("day7fromhour", 9));
		editor.putInt("day7fromminute", settings.getInt("day7fromminute", 0));
		editor.putInt("day7untilhour", settings.getInt("day7untilhour", 20));
		editor.putInt("day7untilminute", settings.getInt("day7untilminute", 0));
		
		// Committed before the labels below read these keys, so they find every time present and
		// their own fallback values never apply.
		editor.commit();
		
		// Day 1
		day1.setChecked(settings.getBoolean("day1", false));
		// Cleared first so an unchecked day shows no time at all; only checked days get the
		// formatted range.
		day1details.setText("");
		if (day1.isChecked()) {
			Formatter mformatter = new Formatter();
			// "%02d" pads to two digits, so hour 9, minute 0, until 20, minute 0 becomes "09:00 -
			// 20:00".
			day1details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day1fromhour", 16), settings.getInt("day1fromminute", 0), settings.getInt("day1untilhour", 20), settings.getInt("day1untilminute", 0)).toString());
		}
		
		// Day 2
		day2.setChecked(settings.getBoolean("day2", false));
		day2details.setText("");
		if (day2.isChecked()) {
			Formatter mformatter = new Formatter();
			day2details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day2fromhour", 16), settings.getInt("day2fromminute", 0), settings.getInt("day2untilhour", 20), settings.getInt("day2untilminute", 0)).toString());
		}
		
		// Day 3
		day3.setChecked(settings.getBoolean("day3", false));
		day3details.setText("");
		if (day3.isChecked()) {
			Formatter mformatter = new Formatter();
			day3details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day3fromhour", 16), settings.getInt("day3fromminute", 0), settings.getInt("day3untilhour", 20), settings.getInt("day3untilminute", 0)).toString());
		}
		
		// Day 4
		day4.setChecked(settings.getBoolean("day4", false));
		day4details.setText("");
		if (day4.isChecked()) {
			Formatter mformatter = new Formatter();
			day4details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day4fromhour", 16), settings.getInt("day4fromminute", 0), settings.getInt("day4untilhour", 20), settings.getInt("day4untilminute", 0)).toString());
		}
		
		// Day 5
		day5.setChecked(settings.getBoolean("day5", false));
		day5details.setText("");
		if (day5.isChecked()) {
			Formatter mformatter = new Formatter();
			day5details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day5fromhour", 16), settings.getInt("day5fromminute", 0), settings.getInt("day5untilhour", 20), settings.getInt("day5untilminute", 0)).toString());
		}
		
		// Day 6
		day6.setChecked(settings.getBoolean("day6", false));
		day6details.setText("");
		if (day6.isChecked()) {
			Formatter mformatter = new Formatter();
			day6details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day6fromhour", 9), settings.getInt("day6fromminute", 0), settings.getInt("day6untilhour", 20), settings.getInt("day6untilminute", 0)).toString());
		}
		
		// Day 7
		day7.setChecked(settings.getBoolean("day7", false));
		day7details.setText("");
		if (day7.isChecked()) {
			Formatter mformatter = new Formatter();
			day7details.setText(mformatter.format("%02d:%02d - %02d:%02d", settings.getInt("day7fromhour", 9), settings.getInt("day7fromminute", 0), settings.getInt("day7untilhour", 20), settings.getInt("day7untilminute", 0)).toString());
		}
		
		// The freshly inflated checkboxes get the same enabled rule as the spinner listener, based
		// on the position matched from the stored count.
		day1.setEnabled(startcountPosition >= 1);
		day2.setEnabled(startcountPosition >= 1);
		day3.setEnabled(startcountPosition >= 1);
		day4.setEnabled(startcountPosition >= 1);
		day5.setEnabled(startcountPosition >= 1);
		day6.setEnabled(startcountPosition >= 1);
		day7.setEnabled(startcountPosition >= 1);
	}

	/**
	 * Day change.
	 *
	 * @param eName the preference key of the day
	 * @param cbId the checkbox id
	 */
	public void dayChange(String eName, int cbId) {
		// day checkbox
		CheckBox day = (CheckBox) findViewById(cbId);
		
		// Stores the checkbox state under the given key; the key and the checkbox id must belong
		// to the same day, or another day's state would be written.
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(eName, day.isChecked());
		editor.commit();
		
		// Rebuilding instead of editing one label makes the day's time range appear or disappear
		// to match the new state.
		updateView();
	}
	
	/**
	 * Day 1 change.
	 *
	 * @param view the view
	 */
	public void day1Change(View view) {
		// Each dayNChange handler only pairs day N's preference key with its checkbox id, so the
		// handlers differ in nothing else.
		dayChange("day1", R.id.day1);
	}
	
	/**
	 * Day 2 change.
	 *
	 * @param view the view
	 */
	public void day2Change(View view) {
		dayChange("day2", R.id.day2);
	}
	
	/**
	 * Day 3 change.
	 *
	 * @param view the view
	 */
	public void day3Change(View view) {
		dayChange("day3", R.id.day3);
	}
	
	/**
	 * Day 4 change.
	 *
	 * @param view the view
	 */
	public void day4Change(View view) {
		dayChange("day4", R.id.day4);
	}
	
	/**
	 * Day 5 change.
	 *
	 * @param view the view
	 */
	public void day5Change(View view) {
		dayChange("day5", R.id.day5);
	}
	
	/**
	 * Day 6 change.
	 *
	 * @param view the view
	 */
	public void day6Change(View view) {
		dayChange("day6", R.id.day6);
	}
	
	/**
	 * Day 7 change.
	 *
	 * @param view the view
	 */
	public void day7Change(View view) {
		dayChange("day7", R.id.day7);
	}
	
	/**
	 * Time 1 change.
	 *
	 * @param view the view
	 */
	public void time1Change(View view) {
		// Passes the day number and its localized heading to the time editor.
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 1);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day1));
		// The request code equals the day number, though onActivityResult does not read it.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Time 2 change.
	 *
	 * @param view the view
	 */
	public void time2Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 2);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day2));
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Time 3 change.
	 *
	 * @param view the view
	 */
	public void time3Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 3);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day3));
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Time 4 change.
	 *
	 * @param view the view
	 */
	public void time4Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 4);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day4));
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Time 5 change.
	 *
	 * @param view the view
	 */
	public void time5Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 5);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day5));
		startActivityForResult(intent, 5);
	}
	
	/**
	 * Time 6 change.
	 *
	 * @param view the view
	 */
	public void time6Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 6);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day6));
		startActivityForResult(intent, 6);
	}
	
	/**
	 * Time 7 change.
	 *
	 * @param view the view
	 */
	public void time7Change(View view) {
		Intent intent = new Intent(this, SettingsTimetableTimeActivity.class);
		intent.putExtra("com.solnerex.app.DAY", 7);
		intent.putExtra("com.solnerex.app.TIMETABLEHEADING", getString(R.string.day7));
		startActivityForResult(intent, 7);
	}
	
	/**
	 * Save the starting point.
	 */
	public void saveStartcount() {
		// starting point spinner
		Spinner startcount = (Spinner) findViewById(R.id.startcount);
		
		// Save day count
		int newstartcount = 0;
		// The selected position indexes the same string array the spinner matched against; a parse
		// failure or an invalid position, for example when nothing is selected, leaves 0 to be
		// stored.
		try {
			// Get possible day counts
			String[] entries = getResources().getStringArray(R.array.startcountarray);

			// Get the chosen day count
			newstartcount = Integer.parseInt(entries[startcount.getSelectedItemPosition()]);
		} catch (Exception e) {
			
		}
		
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The number from the entry is stored, not its position: selecting position 1 with entry
		// "3" stores 3, which updateView later maps back to position 1.
		editor.putInt("startcount", newstartcount);
		editor.commit();
	}
	
	/**
	 * Close the activity.
	 *
	 * @param view the view
	 */
	public void done(View view) { 
		// go back
		finish();
	}
}
