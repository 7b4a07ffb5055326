package blsd.unicom.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * 下载大图：参数为图片地址、ImageView、ProgressBar；下载完成后显示图片并隐藏进度条
 */
public class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap> {
	private ImageView imageView;
	private ProgressBar progressBar;

	@Override
	protected Bitmap doInBackground(Object... params) {
		String url = (String) params[0];
		imageView = (ImageView) params[1];
		progressBar = (ProgressBar) params[2];
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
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

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
}
