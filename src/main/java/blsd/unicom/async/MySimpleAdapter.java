/*
 * Binds a list of maps to row views like SimpleAdapter, pairing each from key with the to view id
 * at the same position, and adds image loading. Each row is inflated and bound once, then kept in
 * viewMap by position. A string value ending in an image extension is shown from a cached file
 * under imgPath when one exists. Otherwise the image is loaded asynchronously for display while a
 * second thread downloads it into that directory for later binds. Cache paths come from the URL
 * with the imgUrl prefix removed and are checked by isInsideDir to stay under imgPath.
 */
package blsd.unicom.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import blsd.unicom.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义SimpleAdapter
 *
 */
public class MySimpleAdapter extends SimpleAdapter {
	/**
	 * 新增图片加载
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();// 线程加载图片

	// 设计优化，加入缓存
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();// 这样存readView

	// ViewHolder
	public class ViewHolder {
		public View view;// 返回的View
		public int viewId = -1;
		Object data;

		public Object getTag() {
			return data;
		}

		public void setTag(Object data) {
			this.data = data;
		}
	}

	/**
	 * 初始化参数
	 */
	private int mResource;
	private int mDropDownResource;
	private SimpleAdapter.ViewBinder mViewBinder;
	private LayoutInflater mInflater;// 生成view用的
	private List<? extends Map<String, ?>> mData;
	private String[] mFrom;
	private int[] mTo;
	private Context context;

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to,
			int count) {
		super(context, data, resource, from, to);
		this.context = context;
		this.mData = data;
		// setmDropDownResource stores resource in mDropDownResource and returns it, so both fields
		// hold the same layout id.
		this.mResource = setmDropDownResource(resource);
		this.mFrom = from;
		this.mTo = to;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * The rows kept in viewMap were bound to the old data, so they are dropped and bound again.
	 */
	@Override
	public void notifyDataSetChanged() {
		viewMap.clear();
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, mResource);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		// convertView is ignored. Each position is inflated and bound once, then kept in viewMap
		// until notifyDataSetChanged, which binds the rows again from the changed data.
		View rowView = viewMap.get(position);
		if (rowView == null) {
			rowView = mInflater.inflate(resource, parent, false);

			int[] to = mTo;
			// holder keeps the found views in mTo order, so holder[i] in bindView matches from[i].
			// An id not found leaves null, and that slot is skipped when binding.
			int count = to.length;
			View[] holder = new View[count];

			for (int i = 0; i < count; i++) {
				holder[i] = rowView.findViewById(to[i]);
			}

			rowView.setTag(holder);// 看不见的holder就这样被放在了View里，以便通用取值
			bindView(position, rowView);// 给View绑定数据
			viewMap.put(position, rowView);// 这里用map二维缓存
		}
		return rowView;
	}

	private void bindView(int position, View view) {
		final Map<?, ?> dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}
		SimpleAdapter.ViewBinder binder = mViewBinder;
		View[] holder = (View[]) view.getTag();
		String[] from = mFrom;
		int[] to = mTo;
		int count = to.length;

		for (int i = 0; i < count; i++) {
			View v = holder[i];
			if (v != null) {
				Object data = dataSet.get(from[i]);
				String text = data == null ? "" : data.toString();
				
				boolean bound = false;
				// When a binder's setViewValue returns true, the default handling below is skipped
				// for that view.
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				if (!bound) {
					// Checkable is tested before TextView because checkable widgets such as
					// CheckBox are also TextViews, and they need a Boolean value.
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else {
							throw new IllegalStateException(v.getClass().getName()
									+ " should be bound to a Boolean, not a " + (data == null ? null : data.getClass()));
						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						// An Integer is taken as a drawable resource id, like the topnum values
						// set by TopTypeActivity.
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							// Lowercased only for the extension test, so "P1.JPG" matches ".jpg",
							// while the original text stays the URL and cache key. Other strings
							// leave the view unchanged.
							String imgurl = text.toLowerCase();
							// 按扩展名判断是否为图片
							if (imgurl.endsWith(".jpg") || imgurl.endsWith(".jpeg") || imgurl.endsWith(".png")
									|| imgurl.endsWith(".gif") || imgurl.endsWith(".bmp") || imgurl.endsWith(".tiff")
									|| imgurl.endsWith(".svg")) {
								// With no cached file, the image is shown through AsyncImageLoader
								// and at the same time downloaded by a separate thread, so a later
								// bind finds it through filePathName.
								if(filePathName(text)==null){
									// 异步加载图片
									setViewImage((ImageView) v, text);
									// 创建一个msgHandle，接收线程执行的消息
									Handler msgHandle = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											super.handleMessage(msg);
										}
									};
									new Thread() {
										public void run() {
											// 保存图片/文件的时候 要截取表示文件名的最后一段 然后append到SD卡 既文件路径名
											downLoadImg(text);
											// 发送消息
											Message msg=new Message();
											msgHandle.sendMessage(msg);
										}
									}.start();
									
								}else{
									// 给缓存的图片来显示
									setViewImageLocal((ImageView)v, filePathName(text));
								}
							} 
						}
					} else if (v instanceof RatingBar) {
						// The value goes through its string form, so numbers and numeric strings
						// both work, e.g. "3.5" gives 3.5 stars.
						setRatingBar((RatingBar) v, Float.parseFloat(data + ""));
					} else {
						throw new IllegalStateException(
								v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	@Override
	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setRatingBar(RatingBar v, float value) {
		v.setRating(value);
	}

	/**
	 * 新增线程图片加载部分
	 */
	@Override
	public void setViewImage(final ImageView v, String url) {
		imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				// 下载成功后
				if (imageDrawable != null && imageDrawable.getIntrinsicWidth() > 0) {
					v.setImageDrawable(imageDrawable);
				}
			}
		});
	}

	/**
	 * 取缓存图片的方法
	 */
	public void setViewImageLocal(final ImageView v, String url) {
		Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A file that cannot be decoded gives a null bitmap, which clears the view.
        bm = BitmapFactory.decodeFile(url, options);
        v.setImageBitmap(bm);
	}
	
	/**
	 * 初始化DropDownResource
	 */
	public int setmDropDownResource(int mDropDownResource) {
		this.mDropDownResource = mDropDownResource;
		return mDropDownResource;
	}
	
	/**
	 * 取得要显示的mDropDownResource
	 */
	public int getmDropDownResource() {
		return mDropDownResource;
	}
	
	/**
	 * 下载图片或文件的方法 注意做此处理的时候需要开线程
	 */
	public void downLoadImg(String urlStr) {
		FileOutputStream fos = null;
		InputStream inputStream = null;
		File filenm = null;
		String imgUrl = context.getResources().getString(R.string.imgUrl);
		String imgPath = context.getResources().getString(R.string.imgPath);
		try { // 保存图片/文件的时候 要截取表示文件名的最后一段 然后append到SD卡 既文件路径名
			// Example: for a URL made of the imgUrl prefix plus "shop/p1.jpg", filename is
			// "p1.jpg" and filedir is "shop/", so the target is imgPath + "shop/" + "/" +
			// "p1.jpg".
			String filename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
			String filedir = urlStr.replace(imgUrl, "").replace(filename, "");
			// A path that resolves outside imgPath, such as one with ".." segments, is not
			// downloaded.
			if (!isInsideDir(imgPath, new File(imgPath + filedir + "/" + filename))) {
				return;
			}
			// 打开链接打开输入留开始下载
			HttpURLConnection urlConn = (HttpURLConnection) new URL(urlStr).openConnection();
			inputStream = urlConn.getInputStream();
			urlConn.connect();
			// Only replies that report a positive content length are saved; an unknown length (-1)
			// or 0 writes nothing.
			if (urlConn.getContentLength() > 0 && inputStream != null) {
				File dirfile = new File(imgPath + filedir);
				filenm = new File(imgPath + filedir + "/" + filename);
				if (!dirfile.exists()) {
					dirfile.mkdirs();
				}
				if (!filenm.exists()) {
					dirfile.createNewFile();
				}
				fos = new FileOutputStream(filenm);
				byte[] buf = new byte[500];
				int hasRead = 0;
				while ((hasRead = inputStream.read(buf, 0, buf.length)) != -1) {
					fos.write(buf, 0, hasRead);// 把buf的内容写到SD卡里
				}
				// 刷新输出流
				fos.flush();
			}
		} catch (IOException e) {
			// I/O errors are only printed, and the caller gets no signal. A download cut short
			// leaves no partial file, which would later be taken for the cached image.
			if (filenm != null) {
				filenm.delete();
			}
			System.out.println(e.toString());
		} finally {
			// Both streams are closed on every path, and errors while closing are ignored.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 判断文件夹是否有文件，并返回文件名
	 */
	private String filePathName(String url) {
		String filePathName = null;
		String imgUrl = context.getResources().getString(R.string.imgUrl);
		String imgPath = context.getResources().getString(R.string.imgPath);
		// Uses the same path derivation as downLoadImg, so a file saved there is found here.
		String filename = url.substring(url.lastIndexOf("/") + 1);
		String filedir = url.replace(imgUrl, "").replace(filename, "");
		File filenm = new File(imgPath + filedir + "/" + filename);
		try {
			if (!isInsideDir(imgPath, filenm)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		if (filenm.exists()) {
			// With filedir "shop/" this is imgPath + "shop/p1.jpg", the same file that downLoadImg
			// writes.
			filePathName = imgPath + filedir + filename;
		}
		return filePathName;
	}

	/**
	 * 判断文件是否位于指定目录之下
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so the test compares where the files
		// really are.
		String base = new File(baseDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		// A separator is appended before the prefix test, so a sibling directory whose name starts
		// the same, e.g. imgs2 next to imgs, does not count as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
}
