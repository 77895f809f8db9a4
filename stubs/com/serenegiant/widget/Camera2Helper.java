// Stand-in for the USB camera library's Camera2Helper: the singleton that would drive the
// phone's own camera. Here it only keeps the context and the view it is given.
package com.serenegiant.widget;

import android.content.Context;

public class Camera2Helper {
	private static Camera2Helper sInstance;
	private Context mContext;
	private AutoFitTextureView mTextureView;

	private Camera2Helper() {
	}

	public static synchronized Camera2Helper getInstance() {
		if (sInstance == null) {
			sInstance = new Camera2Helper();
		}
		return sInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setTexture(AutoFitTextureView textureView) {
		mTextureView = textureView;
	}
}
