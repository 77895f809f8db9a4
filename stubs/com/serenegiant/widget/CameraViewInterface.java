// Stand-in for the USB camera library's CameraViewInterface: what a camera preview view
// offers, and the Callback through which it reports its preview Surface.
package com.serenegiant.widget;

import android.view.Surface;

public interface CameraViewInterface {

	interface Callback {
		void onSurfaceCreated(CameraViewInterface view, Surface surface);

		void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

		void onSurfaceDestroy(CameraViewInterface view, Surface surface);
	}

	void setAspectRatio(double aspectRatio);

	void setCallback(Callback callback);

	Surface getSurface();

	boolean hasSurface();
}
