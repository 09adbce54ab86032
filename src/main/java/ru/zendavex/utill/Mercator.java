/*
 * Inverts a Mercator projection on a 256 by 256 pixel plane centered at 128,128, optionally
 * dividing pixel coordinates by 2 to the zoom first.
 */
package ru.zendavex.utill;

import android.graphics.PointF;

public class Mercator {

	private static PointF center = new PointF(256/2,256/2);

	private static float scaleX = 0.7111111F;
	private static float scaleY = 40.743664F;
	
	public static PointF toGeo(PointF point){
		float lon = (point.x - Mercator.center.x)/scaleX;
		float lat = toDegrees(2.0F * (float) Math.atan((float) Math.exp((point.y - Mercator.center.y)/-scaleY)) - 1.5707964F);
		// The returned point holds latitude in x and longitude in y.
		return new PointF(lat, lon);
	}
	
	public static PointF toGeoAtZoom(int x, int y, float zoom){
		return toGeo(new PointF((float)(x/Math.pow(2, zoom)),(float)(y/Math.pow(2, zoom))));
	}
	
	public static float toDegrees(float point){
		return point / (float) (Math.PI / 180);
	}
	
}
