/*
 * Renders the map screen for one place offscreen into a 320×400 bitmap and samples pixels to check
 * the pin colour, the label's background and how many lines of text the label holds. textLines
 * scans the rows just above the pin and counts runs of rows that contain any dark pixel, so a
 * label wrapped onto two lines yields 2.
 */
package blsd.unicom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The map marks the place with its pin and a label whose text is broken into lines. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapDrawTest {

	/** How many separate bands of dark (text) pixels the column range holds between two rows. */
	private static int textLines(Bitmap bitmap, int left, int right, int top, int bottom) {
		int bands = 0;
		boolean inBand = false;
		// A row counts as dark when any pixel in the column range has all three channels under
		// 150. A band is counted only on a light-to-dark change, so dark rows 10–14 and 20–24 give
		// 2.
		for (int y = top; y < bottom; y++) {
			boolean dark = false;
			for (int x = left; x < right && !dark; x++) {
				int c = bitmap.getPixel(x, y);
				dark = Color.red(c) < 150 && Color.green(c) < 150 && Color.blue(c) < 150;
			}
			if (dark && !inBand) {
				bands++;
			}
			inBand = dark;
		}
		return bands;
	}

	@Test
	public void thePlaceGetsItsPinAndAWrappedLabel() {
		Intent intent = new Intent().putExtra("strestname", "东来顺饭庄").putExtra("addr", "王府井大街25号")
				.putExtra("latlng", "39.911286,116.412870").putExtra("lat", "0.0").putExtra("lng", "0.0");
		GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
		View mapView = map.findViewById(R.id.mapview);
		mapView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 320, 400);
		Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));

		// The test expects the place at the view centre (160, 200) with the pin drawn above it, so
		// 5 pixels up falls inside the pin.
		int pin = bitmap.getPixel(160, 200 - 5);
		assertEquals(0xD9, Color.red(pin));
		assertEquals(0x30, Color.green(pin));
		int pinHeight = map.getResources().getDrawable(R.drawable.poi_a).getIntrinsicHeight();
		int label = bitmap.getPixel(160 - 100, 200 - pinHeight - 3);
		assertEquals(0xFFF3B0, label & 0xFFFFFF);
		assertEquals(2, textLines(bitmap, 160 - 115, 160 + 115, 200 - pinHeight - 64, 200 - pinHeight));
		assertTrue(Color.red(bitmap.getPixel(5, 5)) > 200);
	}
}
