package com.solnerex.app;

import android.app.Application;
import android.httpimage.HttpImageManager;

/**
 * The application; holds the image manager that loads the images of the exercises and sets the
 * alarm of the timetable.
 */
public class SolnerexApplication extends Application {

	private HttpImageManager httpImageManager;

	@Override
	public void onCreate() {
		super.onCreate();
		httpImageManager = new HttpImageManager();
		// automatic starts by the timetable
		TimetableReceiver.setAlarm(this);
	}

	public HttpImageManager getHttpImageManager() {
		return httpImageManager;
	}
}
