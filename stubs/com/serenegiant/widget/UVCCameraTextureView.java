// Stand-in for the USB camera library's UVCCameraTextureView: the thermal preview view. It
// keeps its aspect ratio when measured, makes its own preview Surface once it is attached and
// laid out (reported through CameraViewInterface.Callback), and keeps the overlay settings it
// is given (measuring points, analysis mode, unit, cursor bitmaps).
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
	private static final String TAG = "UVCCameraView";

	private double mAspectRatio = -1;
	private Callback mCallback;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;

	private final List<TouchPoint> mTouchPoints = new ArrayList<>();
	private int mAnalysisMode;
	private int mUnitTemperature;
	private int mTempBitmapWidth, mTempBitmapHeight;
	private Bitmap mRedCursor, mGreenCursor, mBlueCursor, mYellowCursor, mWatermark;

	public UVCCameraTextureView(Context context) {
		super(context);
	}

	public UVCCameraTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAspectRatio(double aspectRatio) {
		if (mAspectRatio != aspectRatio) {
			mAspectRatio = aspectRatio;
			requestLayout();
		}
	}

	/** Shrinks one side of the offered size so width / height equals the aspect ratio. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean fixedW = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		boolean fixedH = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
		if (mAspectRatio > 0 && (fixedW || fixedH)) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			if (!fixedH || (fixedW && w < h * mAspectRatio)) {
				h = (int) (w / mAspectRatio + 0.5);
			} else {
				w = (int) (h * mAspectRatio + 0.5);
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	@Override
	public Surface getSurface() {
		return mSurface;
	}

	@Override
	public boolean hasSurface() {
		return mSurface != null;
	}

	/** True once the preview surface exists. */
	public boolean hasRender() {
		return mSurface != null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		createSurfaceIfReady();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSurface != null && w > 0 && h > 0) {
			if (mCallback != null) {
				mCallback.onSurfaceChanged(this, mSurface, w, h);
			}
		} else {
			createSurfaceIfReady();
		}
	}

	/**
	 * The framework's TextureView never gets its own SurfaceTexture without a hardware
	 * renderer (e.g. under Robolectric), so the view makes one, once, when it is attached and
	 * has a size.
	 */
	private void createSurfaceIfReady() {
		if (mSurface != null || !isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		mSurfaceTexture = new SurfaceTexture(0);
		mSurfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
		mSurface = new Surface(mSurfaceTexture);
		Log.i(TAG, "surface created " + getWidth() + "x" + getHeight());
		if (mCallback != null) {
			mCallback.onSurfaceCreated(this, mSurface);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mSurface != null) {
			Log.i(TAG, "surface destroyed");
			if (mCallback != null) {
				mCallback.onSurfaceDestroy(this, mSurface);
			}
			mSurface.release();
			mSurfaceTexture.release();
			mSurface = null;
			mSurfaceTexture = null;
		}
		super.onDetachedFromWindow();
	}

	/** Keeps a copy of the measuring points (null clears them). */
	public void setTouchPoint(List<TouchPoint> points) {
		mTouchPoints.clear();
		if (points != null) {
			for (TouchPoint p : points) {
				TouchPoint copy = new TouchPoint();
				copy.x = p.x;
				copy.y = p.y;
				copy.numOfPoint = p.numOfPoint;
				mTouchPoints.add(copy);
			}
		}
	}

	public List<TouchPoint> getTouchPoints() {
		return new ArrayList<>(mTouchPoints);
	}

	public void setTemperatureAnalysisMode(int mode) {
		mAnalysisMode = mode;
	}

	public int getTemperatureAnalysisMode() {
		return mAnalysisMode;
	}

	public void setUnitTemperature(int unit) {
		mUnitTemperature = unit;
	}

	public int getUnitTemperature() {
		return mUnitTemperature;
	}

	/** Size of the temperature overlay. */
	public void iniTempBitmap(int width, int height) {
		mTempBitmapWidth = width;
		mTempBitmapHeight = height;
	}

	/** Cursor images for the overlay, and the watermark. */
	public void setBitmap(Bitmap red, Bitmap green, Bitmap blue, Bitmap yellow, Bitmap watermark) {
		mRedCursor = red;
		mGreenCursor = green;
		mBlueCursor = blue;
		mYellowCursor = yellow;
		mWatermark = watermark;
	}
}
