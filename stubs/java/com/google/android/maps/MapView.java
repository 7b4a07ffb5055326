/*
 * Stand-in for the Google Maps add-on's MapView. No map tiles can be had here: it paints a plain
 * background with a grid, and projects points with a simple Web-Mercator projection around its
 * centre, then draws its overlays over that.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint grid = new Paint();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		grid.setColor(Color.rgb(200, 200, 190));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double scale = 256 * Math.pow(2, zoom);
				out.x = (int) Math.round((x(in) - x(center)) * scale) + getWidth() / 2;
				out.y = (int) Math.round((y(in) - y(center)) * scale) + getHeight() / 2;
				return out;
			}
		};
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 234, 224));
		for (int i = 0; i < getWidth(); i += 64) {
			canvas.drawLine(i, 0, i, getHeight(), grid);
		}
		for (int i = 0; i < getHeight(); i += 64) {
			canvas.drawLine(0, i, getWidth(), i, grid);
		}
		// Each overlay is drawn only once here, with shadow false. The add-on's MapView first
		// draws every overlay with shadow true to lay down the shadow layer, then draws them all
		// again with false.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
