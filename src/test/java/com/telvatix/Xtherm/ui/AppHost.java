/*
 * Sets the scene for the UI tests on Robolectric: registers a USB device with the shadow
 * UsbManager, broadcasts its attach and detach, grants permissions and launches the manifest's
 * launcher activity. The main looper only moves when idle is called, so each helper that
 * broadcasts or clicks ends with idle(0). A device must be plugged and permissions granted before
 * launch for the activity to find them at start-up, as launchWithCamera does. Menu buttons are
 * found by their shown text, and popups by field name.
 */
package com.telvatix.Xtherm.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.telvatix.Xtherm.R;

import com.serenegiant.usbcameracommon.UVCCameraHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * The host as Android joins the app: a thermal camera on Robolectric's UsbManager, the permissions a
 * user allows, and the launcher activity started from the manifest.
 */
public class AppHost {
	public static final String[] PERMISSIONS = {
			Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
			Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE};

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Only class and subclass vary. The tests use the default pair as the thermal camera and
	 * 0x0E/1 as a device the app must not open.
	 */
	public static UsbDevice plugCamera(int deviceClass, int deviceSubclass) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
				deviceClass, deviceSubclass, 1, "Telvatix", "Thermal camera", "1.0",
				new UsbConfiguration[0], "SN1", false, false, false, false, true)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "SN1";
					}
				});
		// The true flag records USB permission as already granted for this device.
		shadowOf((UsbManager) app().getSystemService(Application.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static UsbDevice plugCamera() {
		return plugCamera(0xEF, 2);
	}

	public static void attach(UsbDevice device) {
		// setPackage limits the broadcast to this app's receivers, and idle(0) runs them before
		// the call returns.
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app().getPackageName()));
		idle(0);
	}

	public static void unplug(UsbDevice device) {
		// The device leaves the manager's list before the detach is broadcast, so receivers no
		// longer find it.
		shadowOf((UsbManager) app().getSystemService(Application.USB_SERVICE)).removeUsbDevice(device);
		app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, device).setPackage(app().getPackageName()));
		idle(0);
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(PERMISSIONS);
	}

	/** Starts the manifest's launcher activity and lets its layout and posted work run. */
	public static ActivityController<HomeActivity> launch() throws ClassNotFoundException {
		// This is null if the manifest has no launcher, and the unchecked cast below assumes the
		// launcher is HomeActivity. setup runs create, start and resume and makes the window
		// visible.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		@SuppressWarnings("unchecked")
		ActivityController<HomeActivity> controller =
				(ActivityController<HomeActivity>) Robolectric.buildActivity(launcher, intent).setup();
		idle(0);
		return controller;
	}

	/** Camera plugged in, permissions granted, home screen shown and the preview's set-up sent. */
	public static HomeActivity launchWithCamera() throws ClassNotFoundException {
		plugCamera();
		grantPermissions();
		HomeActivity activity = launch().get();
		// Three seconds of virtual time let the delayed start-up commands reach the camera.
		idle(3000);
		return activity;
	}

	public static UVCCameraHandler camera(HomeActivity activity) {
		// Reads the private field by name, so the name must match HomeActivity's field.
		return ReflectionHelpers.getField(activity, "mUVCCameraHandler");
	}

	public static void idle(long millis) {
		// idleFor advances the main looper's virtual clock and runs every task that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The right-hand menu's button that shows the given text. */
	public static View menuButton(HomeActivity activity, int textId) {
		ViewGroup menu = activity.findViewById(R.id.home_rightmenu_layout);
		// Only direct children are searched, and each text is compared with the string in the
		// activity's current locale.
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().equals(activity.getString(textId))) {
				return child;
			}
		}
		// The AssertionError fails the calling test.
		throw new AssertionError("no menu button " + activity.getString(textId));
	}

	public static void clickMenu(HomeActivity activity, int textId) {
		menuButton(activity, textId).performClick();
		idle(0);
	}

	/** The popup HomeActivity keeps in the given field. */
	public static PopupWindow popup(HomeActivity activity, String field) {
		// Returns null when the field is unset, which the language switch test relies on.
		return ReflectionHelpers.getField(activity, field);
	}

	/** The workspace's files with the given ending. */
	public static File[] workspaceFiles(String ending) {
		// listFiles gives null when the folder is missing, and that becomes an empty array here.
		File[] files = MediaMuxerWrapper.getRootWorkSpace().listFiles((dir, name) -> name.endsWith(ending));
		return files == null ? new File[0] : files;
	}
}
