package com.solnerex.app;

import android.app.Application;
import android.httpimage.HttpImageManager;

/**
 * The application; holds the image manager that loads the images of the exercises.
 */
public class SolnerexApplication extends Application {

	private HttpImageManager httpImageManager;

	@Override
	public void onCreate() {
		super.onCreate();
		httpImageManager = new HttpImageManager();
	}

	public HttpImageManager getHttpImageManager() {
		return httpImageManager;
	}
}
