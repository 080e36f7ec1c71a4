package com.solnerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows the results of the user, fetched from the server: a row for each day.
 */
public class StatsActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.stats, null);
		setContentView(vg);
		final ViewGroup rows = (ViewGroup) vg.getChildAt(0);
		
		try {
			SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// asynch communication with server using AsyncTask; showStats gets the result
			ServerCommunicationTask comm = new ServerCommunicationTask(this, pkgInfo, doc -> showStats(doc, rows));
			comm.execute("getstats", settings.getString("username", ""), settings.getString("password", ""));
		} catch (Exception e) {
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/** Adds a row to rows for each day of the server's answer (on the UI thread, once it is there). */
	public void showStats(Document doc, ViewGroup rows) {
		try {
			XMLParser parser = new XMLParser();
			
			// one row for each day
			NodeList nl = doc.getElementsByTagName("stat");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				View row = getLayoutInflater().inflate(R.layout.statsrow, rows, false);
				((TextView) row.findViewById(R.id.statdate)).setText(parser.getValue(e, "statdate"));
				((TextView) row.findViewById(R.id.statcount)).setText(parser.getValue(e, "statcount"));
				((TextView) row.findViewById(R.id.statpercentage)).setText(parser.getValue(e, "statpercentage") + " %");
				rows.addView(row);
			}
			
			NodeList nlError = doc.getElementsByTagName("errors");
			if (nlError.getLength() > 0) {
				Element e = (Element) nlError.item(0);
				Toast.makeText(getApplicationContext(), "Fehler: " + parser.getValue(e, "error"), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			String msg = "Datenübertragungsfehler, keine Internetverbindung";
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
