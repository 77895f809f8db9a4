// Stand-in for the USB camera library's AutoFitTextureView: the small system-camera preview
// view in the main layout. Here it is a plain TextureView.
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

	public AutoFitTextureView(Context context) {
		super(context);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
