package com.solnerex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows account info fetched from the server and links to registration, settings and contact.
 */
public class InfoActivity extends BaseActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.info, null);
        setContentView(vg);
        
        // Any failure, including a null document or missing package info, is swallowed and leaves
        // label_info unchanged.
        try {
	        SharedPreferences settings = this.getSharedPreferences("Preferences", MODE_PRIVATE);
	        
	        //get package info of application
	        PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        
	        // asynch communication with server using AsyncTask; showInfo gets the result
	        ServerCommunicationTask comm = new ServerCommunicationTask(this, pkgInfo, this::showInfo);
	               
	        // Parameters go as command, username, password; missing credentials are sent as empty strings.
	        comm.execute(new String[]{"getinfo", settings.getString("username", ""), settings.getString("password", "")});
	    } catch (Exception e) {
	        //error, do nothing
	    }
	}

	/** Shows the info that the server sent (on the UI thread, once it is there). */
	public void showInfo(Document doc) {
	    try {
	        XMLParser parser = new XMLParser();
	        
	        NodeList nl = doc.getElementsByTagName("user");
	        // Only the first user element is read; with none, the label keeps its layout text.
	        if (nl.getLength() > 0) {
	            Element e = (Element) nl.item(0);
	                	
	            TextView label_info = (TextView) findViewById(R.id.label_info);
	            label_info.setText(parser.getValue(e, "info").toString());
	        }        	        
	    } catch (Exception e) {
	        //error, do nothing
	    }        	        
    }

	public void save(View view) {
		// ok button was pressed; close this activity
		finish();
	}

	public void registerNewAccount(View view) {
		// visit "register" page with default browser
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vocab-app.example/user/register"));
		startActivity(browserIntent);
	}
	
	public void gotoSettings(View view) {
		// go to Settings activity, not closing this activity at the moment
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public void gotoContactForm(View view) {
		// visit contact page with default browser
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vocab-app.example/about/contact"));
		startActivity(browserIntent);
	}
}
