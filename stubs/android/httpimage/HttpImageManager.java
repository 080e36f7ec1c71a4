/*
 * Stand-in for the outside image library android.httpimage, which no registry serves: only the
 * members that the app calls. It really downloads an image and decodes it, on a worker thread.
 */
package android.httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpImageManager {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Starts loading the image; the future gives the decoded bitmap. */
	public Future<Bitmap> loadImage(final Uri uri) {
		return executor.submit(new Callable<Bitmap>() {
			public Bitmap call() throws Exception {
				InputStream is = new URL(uri.toString()).openStream();
				try {
					return BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
		});
	}
}
