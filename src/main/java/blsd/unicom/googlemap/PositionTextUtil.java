package blsd.unicom.googlemap;

import android.graphics.Canvas;

/**
 * 地图标注文字
 */
public class PositionTextUtil {

	public PositionTextUtil(String text, int x, int y, int width, int height, int color, int alpha, int textSize) {
	}

	public void InitText() {
	}

	public void DrawText(Canvas canvas) {
	}
}
