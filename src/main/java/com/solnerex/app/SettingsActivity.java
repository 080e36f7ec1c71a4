/*
 * Lets the user enter, check and store login credentials in the private "Preferences" file, or
 * fetch generated ones from the server. onCreate fills the form from stored values and shows
 * either the editable form or a read-only summary, using showsettings and hidesettings. save and
 * autouser start a ServerCommunicationTask whose callback (saveUser or saveAutouser) receives the
 * server's XML answer. If the answer holds a user element, the callback writes the credentials,
 * clears the stored lessons and finishes the activity. Otherwise it shows the server's error and
 * reveals the intro text and the auto-user button so the user can try another way.
 */
package com.solnerex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsActivity extends BaseActivity { 
	
	/**
	 * Fills the fields before deciding visibility, so the values are already in place when the
	 * user opens the form with the change button.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// inflate layout
    	LayoutInflater inflator = (LayoutInflater) getSystemService
    			  (Context.LAYOUT_INFLATER_SERVICE);
    	ViewGroup layoutdata = (ViewGroup) inflator.inflate(R.layout.settings, null);
        setContentView(layoutdata);

		// The same private "Preferences" file is read and written by every method in this class
		// and by the timetable settings.
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		
		EditText username = (EditText) findViewById(R.id.username);
		username.setText(settings.getString("username", ""));
		EditText password = (EditText) findViewById(R.id.password);
		password.setText(settings.getString("password", ""));

		CheckBox showimages = (CheckBox) findViewById(R.id.showimages);
		showimages.setChecked(settings.getBoolean("showimages", false));

		// Any stored non-empty username counts as configured and gets the summary view; an empty
		// or missing one opens the form.
		if (!"".equals(settings.getString("username", ""))) {
			hidesettings(null);
		} else {
			showsettings(null);
			// A first-time user gets image display checked by default, overriding the stored false
			// loaded just above.
			showimages.setChecked(true);
		}
	}

	/**
	 * Save the user credentials.
	 *
	 * @param view the view
	 */
	public void save(View view) {
		// get username and password from edit fields
		EditText username = (EditText) findViewById(R.id.username);
		// The three values are read at click time and captured by the lambda below, so edits made
		// while the request runs do not change what is stored.
		String newusername = username.getText().toString();
		EditText password = (EditText) findViewById(R.id.password);
		String newpassword = password.getText().toString();
		CheckBox showimages = (CheckBox) findViewById(R.id.showimages);
		Boolean newshowimages = showimages.isChecked();
		
		// try if these credentials work
		try {
			// get package info
			PackageManager manager = this.getPackageManager();
			// getPackageInfo can throw NameNotFoundException; like any failure while starting the
			// task, it lands in the catch below.
			PackageInfo pkgInfo = manager.getPackageInfo(this.getPackageName(), 0);

		    // try to connect to server and get user data
			ServerCommunicationTask serverTask = new ServerCommunicationTask(this, pkgInfo,
					doc -> saveUser(doc, newusername, newpassword, newshowimages));
		    // Only a lookup is started here; nothing is written until saveUser receives the answer
		    // and finds a user element in it.
		    serverTask.execute("getuser", newusername, newpassword);
		} catch (Exception e) {
			// This catch covers only failures while preparing or starting the request; problems
			// with the answer itself are handled in saveUser.
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Store the credentials if the server knows them (on the UI thread, once its answer is there).
	 *
	 * @param doc the server's answer
	 */
	public void saveUser(Document doc, String newusername, String newpassword, Boolean newshowimages) {
		// Has three outcomes: a user element stores the credentials and finishes; an errors
		// element shows its first error; neither does nothing visible, and the form stays open
		// unchanged.
		try {
		    // fetch XML data
	    	XMLParser parser = new XMLParser();
	    	NodeList dataList = doc.getElementsByTagName("user");
	    	// Only the first user element is read; its presence alone is what makes the
	    	// credentials count as valid.
	    	if (dataList.getLength() > 0) {
				// use new credentials
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("username", newusername);
				editor.putString("password", newpassword);
				editor.putBoolean("showimages", newshowimages);
				// reset the stored lessons
				editor.putString("lessons", "");
				// The empty lessons value replaces any list stored for the previous account;
				// commit writes synchronously, so the data is saved before finish closes the
				// activity.
				editor.commit();

	    		// get user
		        Element user = (Element) dataList.item(0);

				// Show greeting
				if (parser.getValue(user, "fullname").toString().trim().length() <= 1) {
			        // A trimmed fullname of at most one character, for example an empty one, gets
			        // the plain greeting; "Ann" would give the personalised one.
			        Toast.makeText(getApplicationContext(), "Willkommen!", Toast.LENGTH_SHORT).show();
			    } else {
			        Toast.makeText(getApplicationContext(),
			        		"Willkommen, " + parser.getValue(user, "fullname").toString().trim() + "!", Toast.LENGTH_SHORT).show();
			    }
				
				// take user back to start
				finish();
	    	} else {
	    		// no data? get error messages
	    		NodeList errorList = doc.getElementsByTagName("errors");
	    		// Only the first errors element's error value is shown; an answer with neither
	    		// user nor errors leaves the screen as it was.
	    		if (errorList.getLength() > 0) {
	    			// get error
	    	        Element errors = (Element) errorList.item(0);
	
	    	        // show error
	    	        Toast.makeText(getApplicationContext(), "Fehler: " + parser.getValue(errors, "error").toString(), Toast.LENGTH_SHORT).show();
	    	        
	    	        // Revealing the intro and the auto-user button offers generated credentials as
	    	        // a fallback after a rejected login.
	    	        TextView intro = (TextView) findViewById(R.id.label_settingsintro);
	    			intro.setVisibility(View.VISIBLE);
	    			Button btn_autouser = (Button) findViewById(R.id.button_autouser);
	    			btn_autouser.setVisibility(View.VISIBLE);
	    		}
	    	}
		} catch (Exception e) {
			// Any exception while reading the answer, such as a missing element value or a null
			// document, ends here with the transfer-error toast and the same fallback controls.
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

			TextView intro = (TextView) findViewById(R.id.label_settingsintro);
			intro.setVisibility(View.VISIBLE);
			Button btn_autouser = (Button) findViewById(R.id.button_autouser);
			btn_autouser.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Automatically create user credentials.
	 *
	 * @param view the view
	 */
	public void autouser(View view) {
		// request generated credentials
		try {
			// get package info
			PackageManager manager = this.getPackageManager();
			PackageInfo pkgInfo = manager.getPackageInfo(this.getPackageName(), 0);

		    // try to connect to server
			ServerCommunicationTask serverTask = new ServerCommunicationTask(this, pkgInfo, this::saveAutouser);
		    // Unlike save, only the action name is sent; the server's answer has to supply both
		    // username and password.
		    serverTask.execute("autouser");
		} catch (Exception e) {
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Store the generated credentials (on the UI thread, once the server's answer is there).
	 *
	 * @param doc the server's answer
	 */
	public void saveAutouser(Document doc) {
		// Mirrors saveUser, but the stored credentials come from the answer's user element instead
		// of the form, and image display is always switched on.
		try {
		    // fetch XML data
	    	XMLParser parser = new XMLParser();
	    	NodeList dataList = doc.getElementsByTagName("user");
	    	if (dataList.getLength() > 0) {
	    		// get user
		        Element user = (Element) dataList.item(0);
		        
				// use credentials
				SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("username", parser.getValue(user, "username").toString());
				editor.putString("password", parser.getValue(user, "password").toString());
				editor.putBoolean("showimages", true);
				// reset the stored lessons
				editor.putString("lessons", "");
				// Synchronous commit before finish, for the same reason as in saveUser; lessons
				// are cleared so nothing carries over from an earlier account.
				editor.commit();
				
				// show success
		        Toast.makeText(getApplicationContext(), "Willkommen bei LINGOAPP!", Toast.LENGTH_SHORT).show();
		        
		        // take user back to start
				finish();
	    	} else {
	    		// no data? get error messages
	    		NodeList errorList = doc.getElementsByTagName("errors");
	    		// An answer with neither user nor errors does nothing visible, just as in
	    		// saveUser.
	    		if (errorList.getLength() > 0) {
	    			// get error
	    	        Element errors = (Element) errorList.item(0);
	
	    	        // show error
	    	        Toast.makeText(getApplicationContext(), "Fehler: " + parser.getValue(errors, "error").toString(), Toast.LENGTH_SHORT).show();
	    	        
	    	        TextView intro = (TextView) findViewById(R.id.label_settingsintro);
	    			intro.setVisibility(View.VISIBLE);
	    			Button btn_autouser = (Button) findViewById(R.id.button_autouser);
	    			btn_autouser.setVisibility(View.VISIBLE);
	    		}
	    	}
		} catch (Exception e) {
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

			// Same fallback as in the error branch, so a failed auto-user request can be retried.
			TextView intro = (TextView) findViewById(R.id.label_settingsintro);
			intro.setVisibility(View.VISIBLE);
			Button btn_autouser = (Button) findViewById(R.id.button_autouser);
			btn_autouser.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Start user registration in browser.
	 *
	 * @param view the view
	 */
	public void registeruser(View view) {	
	    // ACTION_VIEW hands the registration page to whatever browser handles the URI; the app
	    // gets no result back.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lingoapp.example/user/register"));
	    startActivity(browserIntent);
	}
	
	/**
	 * Show settings form.
	 *
	 * @param view the view
	 */
	public void showsettings(View view) { 
		// Exact counterpart of hidesettings: every control that hidesettings hides is shown here,
		// and the summary text and change button are removed.
		TextView label_username = (TextView) findViewById(R.id.label_username);
		label_username.setVisibility(View.VISIBLE);
		EditText username = (EditText) findViewById(R.id.username);
		username.setVisibility(View.VISIBLE);
		TextView label_password = (TextView) findViewById(R.id.label_password);
		label_password.setVisibility(View.VISIBLE);
		EditText password = (EditText) findViewById(R.id.password);
		password.setVisibility(View.VISIBLE);
		CheckBox showimages = (CheckBox) findViewById(R.id.showimages);
		showimages.setVisibility(View.VISIBLE);
		
		TextView intro = (TextView) findViewById(R.id.label_settingsintro);
		intro.setVisibility(View.VISIBLE);
		Button btn_autouser = (Button) findViewById(R.id.button_autouser);
		btn_autouser.setVisibility(View.VISIBLE);
		Button btn_registeruser = (Button) findViewById(R.id.button_registeruser);
		btn_registeruser.setVisibility(View.VISIBLE);
		Button btn_savesettings = (Button) findViewById(R.id.button_savesettings);
		btn_savesettings.setVisibility(View.VISIBLE);
		
		TextView text = (TextView) findViewById(R.id.label_settingstext);
		// The summary text is cleared as well as hidden; hidesettings rebuilds it from the stored
		// username each time.
		text.setText("");
		text.setVisibility(View.GONE);
		Button btn_changesettings = (Button) findViewById(R.id.button_changesettings);
		btn_changesettings.setVisibility(View.GONE);
	}

	/**
	 * Hide settings form.
	 *
	 * @param view the view
	 */
	public void hidesettings(View view) { 
		// Also serves as the change button's opposite: onCreate calls it with null once a username
		// is stored.
		TextView label_username = (TextView) findViewById(R.id.label_username);
		label_username.setVisibility(View.GONE);
		EditText username = (EditText) findViewById(R.id.username);
		username.setVisibility(View.GONE);
		TextView label_password = (TextView) findViewById(R.id.label_password);
		label_password.setVisibility(View.GONE);
		EditText password = (EditText) findViewById(R.id.password);
		password.setVisibility(View.GONE);
		CheckBox showimages = (CheckBox) findViewById(R.id.showimages);
		showimages.setVisibility(View.GONE);
		
		TextView intro = (TextView) findViewById(R.id.label_settingsintro);
		intro.setVisibility(View.GONE);
		Button btn_autouser = (Button) findViewById(R.id.button_autouser);
		btn_autouser.setVisibility(View.GONE);
		Button btn_registeruser = (Button) findViewById(R.id.button_registeruser);
		btn_registeruser.setVisibility(View.GONE);
		Button btn_savesettings = (Button) findViewById(R.id.button_savesettings);
		// INVISIBLE, unlike the GONE used for the other controls, keeps the save button's space in
		// the layout.
		btn_savesettings.setVisibility(View.INVISIBLE);
		
		TextView text = (TextView) findViewById(R.id.label_settingstext);
		
		SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		// A username that starts with "client-" and ends with the domain suffix checked here is
		// described as a random identifier instead of a linked profile; any other username is
		// shown as the profile name.
		if (settings.getString("username", "").startsWith("client-") &&
			settings.getString("username", "").endsWith("@lingoapp.example")) {
			
			text.setText("Die App ist mit keinem Benutzerprofil verknüpft und läuft mit der Zufallskennung " + settings.getString("username", ""));
			
		} else {
			
			text.setText("Die App ist mit dem Benutzerprofil " + settings.getString("username", "") + " verknüpft.");
			
		}
		text.setVisibility(View.VISIBLE);
		Button btn_changesettings = (Button) findViewById(R.id.button_changesettings);
		btn_changesettings.setVisibility(View.VISIBLE);
	}
}
