/*
 * Draws one map marker per draw call: a point image at the screen position of a GeoPoint, a
 * background image above it stretched to suit the text length, and the text laid into that
 * background by PositionTextUtil. The GeoPoint is projected again on every call, so the marker
 * follows panning and zooming. The constructor's flag chooses whether the point image is centered
 * on the coordinate or sits above it.
 */
package blsd.unicom.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 *  
 * 地图的标注
 *  
 */

public class PositionTextOverlay extends Overlay {

	/** 经纬度坐标 */
	private GeoPoint geoPoint = null;

	/** 应用程序上下文对象 */
	private Context context = null;
	
	/** 标注背景图片 */
	private int bgdrawable;
	
	/** 标注点坐标图片 */
	private int pdrawable;
	
	/** 标注文字 */
	private String text;
	
	/**
	 * 0 centers the point image on the coordinate and leaves the text offset at 0. Any other value
	 * puts the image's bottom edge on the coordinate and moves the text 5 pixels up.
	 */
	private int flag;
	
	public PositionTextOverlay(GeoPoint geoPoint, Context context, String text, int bgdrawable, int pdrawable, int flag) {
		this.geoPoint = geoPoint;
		this.context = context;
		this.bgdrawable = bgdrawable;
		this.pdrawable = pdrawable;
		this.text = text;
		this.flag = flag;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = new Point();
		
		// 将经纬度转成屏幕坐标
		projection.toPixels(geoPoint, point);
		
		Bitmap pbitmap = BitmapFactory.decodeResource(context.getResources(), pdrawable);
		
		Bitmap bgbitmapTmp = BitmapFactory.decodeResource(context.getResources(), bgdrawable);
		
		int textlen = text.length();
		float myscalewidth, myscaleheight;
		
		// Up to 14 characters, the width scales with length at half height. For example, 7
		// characters give (0.5+7)/14 ≈ 0.536. Lengths 0–2 use the value the formula gives for 2.
		// Longer text keeps width 0.98 and grows in height by length bands, up to double height
		// past 62 characters.
		if(textlen <= 14){
			myscaleheight = 0.5f;
			if (textlen <= 2)
				myscalewidth = 0.17857143f;
			else if (textlen == 14)
				myscalewidth = 1f;
			else
				myscalewidth = (float)(0.5+textlen)/14.0f;
		} else if (textlen <= 28){
			myscalewidth = 0.98f;
			myscaleheight = 0.8f;
		} else if (textlen <= 44) {
			myscalewidth = 0.98f;
			myscaleheight = 0.98f;
		} else if (textlen <= 58) {
			myscalewidth = 0.98f;
			myscaleheight = 1.4f;
		} else if (textlen <= 62) {
			myscalewidth = 0.98f;
			myscaleheight = 1.8f;
		} else {
			myscalewidth = 0.98f;
			myscaleheight = 2.0f;
		}
		
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(myscalewidth, myscaleheight);
		// Filtering is on, so the scaled background is smoothed. A 280-pixel-wide background with
		// 7 characters comes out about 150 pixels wide.
		Bitmap bgbitmap = Bitmap.createBitmap(bgbitmapTmp, 0, 0, bgbitmapTmp.getWidth(), bgbitmapTmp.getHeight(), matrix, true);
		
		//标注点在最底部
		int pointy = point.y - pbitmap.getHeight();
		int pointytext = 5;
		if (flag == 0) {
			//标注点在最中间
			pointy = point.y - pbitmap.getHeight()/2;
			pointytext = 0;
		}
		
		//画标注点
		canvas.drawBitmap(pbitmap, point.x - pbitmap.getWidth() / 2, pointy, null);

		//画标注背景
		canvas.drawBitmap(bgbitmap, point.x - bgbitmap.getWidth() / 2, point.y - bgbitmap.getHeight() - pbitmap.getHeight(), null);

		// The text size is 13 dp rounded to pixels. At density 1.5 this is (int)(19.5+0.5) = 20.
		float scale = context.getResources().getDisplayMetrics().density;
		// The text box starts 5 pixels inside the background's left edge and is 2 pixels narrower
		// than the background.
		PositionTextUtil mTextUtil = new PositionTextUtil(
				text, 
				point.x - bgbitmap.getWidth() / 2 + 5, 
				point.y - bgbitmap.getHeight() - pointytext, 
				bgbitmap.getWidth() - 2, 
				bgbitmap.getHeight(),
				Color.BLACK,
				//显示字体的透明度
				150, 
				(int) (13 * scale + 0.5f) );
		
		mTextUtil.InitText();
		
		mTextUtil.DrawText(canvas);

		super.draw(canvas, mapView, true);
	}
}
