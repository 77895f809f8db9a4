// Stand-in for the USB camera library's TouchPoint: one measuring point on the thermal
// image, in 0..1 view coordinates, with its index in the point list.
package com.serenegiant.widget;

public class TouchPoint {
	public float x;
	public float y;
	public int numOfPoint;

	public TouchPoint() {
	}
}
