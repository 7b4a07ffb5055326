/*
 * Loads images by URL. A static cache of soft references, keyed by URL, is shared by every
 * instance. loadDrawable returns a cached image at once and also calls the callback synchronously.
 * Otherwise it downloads on a new thread, caches a non-null result, posts the callback to the main
 * looper and returns null.
 */
package blsd.unicom.async;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片：在工作线程中下载，在主线程中回调，下载过的图片缓存起来再次使用
 */
public class AsyncImageLoader {

	// 图片缓存
	private static final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Bound to the main looper, so download callbacks run on the UI thread whatever thread called
	 * loadDrawable.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			// A reference the collector has cleared counts as a miss and leads to a new download.
			if (ref != null && ref.get() != null) {
				imageCallback.imageLoaded(ref.get(), imageUrl);
				return ref.get();
			}
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Also runs when the download failed, with a null drawable, so callers
						// must handle null.
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	// 从网络下载图片
	public static Drawable loadImageFromUrl(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return Drawable.createFromStream(in, "src");
		} catch (Exception e) {
			// Any failure, such as a bad URL or a lost connection, gives null; finally still
			// closes the stream.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
