/*
 * Draws label text inside a box whose left edge is x and bottom edge is y. InitText must run
 * before DrawText, since DrawText draws only the lines that InitText built. InitText must run
 * again after the text or paint changes.
 */
package blsd.unicom.googlemap;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图标注文字：把文字按宽度折成多行，画在左边为x、底边为y的区域内
 */
public class PositionTextUtil {
	private String text;
	private int x;
	private int y;
	private int width;
	private int height;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<String> lines = new ArrayList<String>();

	public PositionTextUtil(String text, int x, int y, int width, int height, int color, int alpha, int textSize) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setTextSize(textSize);
	}

	/**
	 * 折行：每行不超过宽度，换行符另起一行
	 */
	public void InitText() {
		lines.clear();
		// Empty paragraphs add no line, so blank lines between paragraphs collapse.
		for (String paragraph : text.split("\n")) {
			int start = 0;
			while (start < paragraph.length()) {
				int count = paint.breakText(paragraph, start, paragraph.length(), true, width, null);
				// At least one character per line, so a width narrower than a single character
				// cannot loop forever.
				count = Math.max(1, count);
				lines.add(paragraph.substring(start, start + count));
				start += count;
			}
		}
	}

	/**
	 * 逐行画出，最后一行的底边在y；放不下的行从最后一行起不画
	 */
	public void DrawText(Canvas canvas) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		// Only whole lines that fit are drawn; for example a height of 60 with a line height of 25
		// gives 2, so only the first two lines appear.
		int count = Math.min(lines.size(), (int) (height / lineHeight));
		float top = y - count * lineHeight;
		for (int i = 0; i < count; i++) {
			// The block's bottom sits on y; each baseline is the line top minus ascent, which is
			// negative.
			canvas.drawText(lines.get(i), x, top + i * lineHeight - fm.ascent, paint);
		}
	}
}
