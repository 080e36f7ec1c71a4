/*
 * Stand-in for the outside image library android.httpimage, which no registry serves: only the
 * members that the app calls. Waits for the image that HttpImageManager loads.
 */
package android.httpimage;

import android.graphics.Bitmap;
import android.net.Uri;

public class SyncHttpImageManagerWrapper {

	private final HttpImageManager manager;

	public SyncHttpImageManagerWrapper(HttpImageManager manager) {
		this.manager = manager;
	}

	/** Loads the image and returns it once it is there. */
	public Bitmap syncLoadImage(Uri uri) throws Exception {
		return manager.loadImage(uri).get();
	}
}
