/*
 * AsyncTask that downloads one image through AsyncImageLoader.loadImageFromUrl, without the cache,
 * then shows the ImageView and hides the ProgressBar. execute must receive the URL string, the
 * ImageView and the ProgressBar in that order.
 */
package blsd.unicom.async;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 下载大图：参数为图片地址、ImageView、ProgressBar；下载完成后显示图片并隐藏进度条
 */
public class ImageDownloadTask extends AsyncTask<Object, Void, Drawable> {
	private ImageView imageView;
	private ProgressBar progressBar;

	@Override
	protected Drawable doInBackground(Object... params) {
		// Stored here and read in onPostExecute, which runs after doInBackground has returned.
		imageView = (ImageView) params[1];
		progressBar = (ProgressBar) params[2];
		return AsyncImageLoader.loadImageFromUrl((String) params[0]);
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
		}
		// The view is shown even when the download failed, keeping whatever it displayed before.
		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
}
