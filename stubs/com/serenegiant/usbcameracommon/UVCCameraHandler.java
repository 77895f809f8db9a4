// Stand-in for the USB camera library's UVCCameraHandler, i.e. for the thermal camera itself.
// It keeps the state the app's calls set (open, preview, recording, measuring, palette, range,
// fixes, watermark, rotation, system camera, every setValue value and the 22-byte measuring
// parameter block), writes a plain PNG frame for captureStill and a placeholder .mp4 while
// recording, and logs every call that reaches the camera.
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.widget.CameraViewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCameraHandler {
	private static final String TAG = "UVCCamera";
	private static final int CMD_PARAMETER = 512;
	private static final int CMD_READ_PARAMETERS = 0x80;
	private static final int CMD_SAVE = 0x80FF;
	private static final int PARA_SIZE = 22;
	/** Start of an .mp4 file (an ftyp box); the rest of the recording is placeholder bytes. */
	private static final byte[] MP4_HEADER = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
			0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

	private final int mWidth, mHeight;
	private boolean mOpened, mPreviewing, mTemperaturing, mSystemCamera;
	private int mPalette, mTempRange, mThermFix, mWatermark, mRotation, mShutRefreshCount;
	private float mShutterFix;
	private final List<Integer> mValues = new ArrayList<>();
	private final byte[] mPara = factoryPara();
	private File mRecordingFile;
	private OutputStream mRecording;

	private UVCCameraHandler(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** Only width and height (the preview frame size) matter to the stand-in. */
	public static UVCCameraHandler createHandler(Activity parent, CameraViewInterface cameraView,
			int encoderType, int width, int height, int format, Object callback, float bandwidthFactor) {
		Log.i(TAG, "createHandler " + width + "x" + height);
		return new UVCCameraHandler(width, height);
	}

	/** Measuring parameters as the camera leaves the factory: correction 0.1, reflection 40,
	 * ambient 25, humidity 0.46, emissivity 0.98 (floats) and distance 1 (short), little-endian. */
	private static byte[] factoryPara() {
		ByteBuffer b = ByteBuffer.allocate(PARA_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.putFloat(0.1f).putFloat(40f).putFloat(25f).putFloat(0.46f).putFloat(0.98f).putShort((short) 1);
		return b.array();
	}

	public void open(UsbControlBlock ctrlBlock) {
		Log.i(TAG, "open " + (ctrlBlock != null ? ctrlBlock.getDevice().getDeviceName() : null));
		mOpened = true;
	}

	public boolean isOpened() {
		return mOpened;
	}

	/** Stops recording, measuring, preview and the system camera, then closes the camera. */
	public void close() {
		if (!mOpened) return;
		stopRecording();
		stopTemperaturing();
		closeSystemCamera();
		mPreviewing = false;
		mOpened = false;
		Log.i(TAG, "close");
	}

	public void release() {
		close();
		Log.i(TAG, "release");
	}

	/** surface: the Surface (or SurfaceTexture) the preview is drawn to. */
	public void startPreview(Object surface) {
		if (!mOpened) return;
		mPreviewing = surface != null;
		Log.i(TAG, "startPreview " + surface);
	}

	public boolean isPreviewing() {
		return mPreviewing;
	}

	public boolean isRecording() {
		return mRecording != null;
	}

	/** Opens a new .mp4 file in the workspace and writes placeholder video bytes to it. */
	public void startRecording() {
		if (!mOpened || mRecording != null) return;
		File file = MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_MOVIES, ".mp4");
		if (file == null) {
			Log.w(TAG, "startRecording: no workspace");
			return;
		}
		try {
			mRecording = new FileOutputStream(file);
			mRecording.write(MP4_HEADER);
			mRecording.flush();
			mRecordingFile = file;
			Log.i(TAG, "startRecording " + file);
		} catch (IOException e) {
			Log.w(TAG, "startRecording failed: " + file, e);
			stopRecording();
		}
	}

	public void stopRecording() {
		if (mRecording == null) return;
		try {
			mRecording.close();
		} catch (IOException e) {
			Log.w(TAG, "stopRecording", e);
		}
		mRecording = null;
		Log.i(TAG, "stopRecording " + mRecordingFile);
	}

	public boolean isTemperaturing() {
		return mTemperaturing;
	}

	public void startTemperaturing() {
		if (!mOpened) return;
		mTemperaturing = true;
		Log.i(TAG, "startTemperaturing");
	}

	public void stopTemperaturing() {
		if (!mOpened || !mTemperaturing) return;
		mTemperaturing = false;
		Log.i(TAG, "stopTemperaturing");
	}

	/** Writes a preview-size PNG frame to path. */
	public void captureStill(String path) {
		if (!mOpened) return;
		Bitmap frame = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.DKGRAY);
		try (OutputStream out = new FileOutputStream(path)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			Log.i(TAG, "captureStill " + path);
		} catch (IOException e) {
			Log.w(TAG, "captureStill failed: " + path, e);
		} finally {
			frame.recycle();
		}
	}

	public void whenShutRefresh() {
		if (!mOpened) return;
		mShutRefreshCount++;
		Log.i(TAG, "whenShutRefresh #" + mShutRefreshCount);
	}

	public int getShutRefreshCount() {
		return mShutRefreshCount;
	}

	public void setThermFix(int fix) {
		if (!mOpened) return;
		mThermFix = fix;
		Log.i(TAG, "setThermFix " + fix);
	}

	public int getThermFix() {
		return mThermFix;
	}

	public void setShutterFix(float fix) {
		if (!mOpened) return;
		mShutterFix = fix;
		Log.i(TAG, "setShutterFix " + fix);
	}

	public float getShutterFix() {
		return mShutterFix;
	}

	public void setTempRange(int range) {
		if (!mOpened) return;
		mTempRange = range;
		Log.i(TAG, "setTempRange " + range);
	}

	public int getTempRange() {
		return mTempRange;
	}

	public void changePalette(int palette) {
		if (!mOpened) return;
		mPalette = palette;
		Log.i(TAG, "changePalette " + palette);
	}

	public int getPalette() {
		return mPalette;
	}

	/** 1 shows the watermark, 0 hides it. */
	public void watermarkOnOff(int onOff) {
		if (!mOpened) return;
		mWatermark = onOff;
		Log.i(TAG, "watermarkOnOff " + onOff);
	}

	public int getWatermark() {
		return mWatermark;
	}

	public void relayout(int rotation) {
		if (!mOpened) return;
		mRotation = rotation;
		Log.i(TAG, "relayout " + rotation);
	}

	public int getRotation() {
		return mRotation;
	}

	public void openSystemCamera() {
		if (!mOpened) return;
		mSystemCamera = true;
		Log.i(TAG, "openSystemCamera");
	}

	public void closeSystemCamera() {
		if (!mOpened || !mSystemCamera) return;
		mSystemCamera = false;
		Log.i(TAG, "closeSystemCamera");
	}

	public boolean isSystemCameraOpen() {
		return mSystemCamera;
	}

	/**
	 * For id 512, a value below 0x8000 writes byte (value & 0xFF) at offset (value >> 8) of the
	 * parameter block; 0x8000 and above are commands (0x80FF: save), only logged here. Every
	 * value is recorded (getValues). Returns 0, or -1 when the camera is not open.
	 */
	public int setValue(int id, int value) {
		if (!mOpened) return -1;
		mValues.add(value);
		if (id != CMD_PARAMETER) {
			Log.i(TAG, "setValue id=" + id + " value=0x" + Integer.toHexString(value));
		} else if (value >= 0x8000) {
			Log.i(TAG, "command 0x" + Integer.toHexString(value) + (value == CMD_SAVE ? " (save)" : ""));
		} else if (value >= 0 && (value >> 8) < PARA_SIZE) {
			mPara[value >> 8] = (byte) value;
			Log.i(TAG, "parameter[" + (value >> 8) + "] = 0x" + Integer.toHexString(value & 0xFF));
		} else {
			Log.w(TAG, "parameter offset out of range: 0x" + Integer.toHexString(value));
		}
		return 0;
	}

	/** Every value setValue received while open, oldest first. */
	public List<Integer> getValues() {
		return new ArrayList<>(mValues);
	}

	/** For 0x80, a copy of the 22-byte parameter block; otherwise (or when closed) null. */
	public byte[] getTemperaturePara(int cmd) {
		if (!mOpened || cmd != CMD_READ_PARAMETERS) return null;
		Log.i(TAG, "getTemperaturePara " + Arrays.toString(mPara));
		return mPara.clone();
	}
}
