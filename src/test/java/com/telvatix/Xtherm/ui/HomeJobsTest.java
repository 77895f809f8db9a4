/*
 * Drives the home screen through its jobs. Each test plugs a camera and grants permissions through
 * AppHost as it needs, then launches. It clicks menu items, popup views and the measuring canvas,
 * and checks the camera handler, the saved settings and the views. Virtual time moves only through
 * explicit idle lengths, which step through the app's delays. camera.getValues collects what was
 * sent to the camera in order, and sentSince drops what came before a counted size.
 */
package com.telvatix.Xtherm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.TouchPoint;
import com.serenegiant.widget.UVCCameraTextureView;
import com.telvatix.Xtherm.HtiApplication;
import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.ShareTools;
import com.telvatix.Xtherm.tools.UVCConfig;
import com.telvatix.Xtherm.tools.XTools;
import com.telvatix.Xtherm.view.StepperView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/**
 * The home screen's jobs, started from the launcher with the stand-in camera plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private final Context app = AppHost.app();
	/**
	 * Kept for lifecycle steps such as pause and stop.
	 */
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private UVCCameraHandler camera;
	private UsbDevice device;

	/**
	 * The device is plugged and permissions granted before launch so the camera opens at start-up.
	 * Three seconds of idle let the delayed start-up commands go out before a test counts sent
	 * values.
	 */
	private void start() throws Exception {
		device = AppHost.plugCamera();
		AppHost.grantPermissions();
		controller = AppHost.launch();
		home = controller.get();
		camera = AppHost.camera(home);
		AppHost.idle(3000);
	}

	private UVCCameraTextureView cameraView() {
		return home.findViewById(R.id.home_uvccamera_view);
	}

	/**
	 * The menu click creates the popup and stores it in the named field, which is then read by
	 * reflection.
	 */
	private View openPopup(int menuText, String field) {
		AppHost.clickMenu(home, menuText);
		return AppHost.popup(home, field).getContentView();
	}

	private void click(View popup, int id) {
		popup.findViewById(id).performClick();
		AppHost.idle(0);
	}

	/**
	 * Drawables from one resource share a ConstantState while each getDrawable returns a new
	 * object, so comparing states tells which image is shown.
	 */
	private void assertShows(int drawableId, View view) {
		assertSame(home.getDrawable(drawableId).getConstantState(), ((ImageView) view).getDrawable().getConstantState());
	}

	private void touch(int action, float x, float y) {
		// Coordinates are in the canvas view's own pixels, and the app stores them as fractions of
		// its size.
		home.findViewById(R.id.home_range_canvas_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Picking a mode starts measuring in it, and picking the same mode again stops it.
	 */
	private void startMeasuring(int modeId) {
		click(openPopup(R.string.menu_range, "mTempRangeWindow"), modeId);
		AppHost.idle(1000);
	}

	/**
	 * Returns a view over the list from the given index, so only values sent after that count are
	 * compared.
	 */
	private List<Integer> sentSince(int count) {
		List<Integer> values = camera.getValues();
		return values.subList(count, values.size());
	}

	/**
	 * Child 2 is the plus button and child 3 the text, following StepperView's add order.
	 */
	private void stepUp(StepperView stepper) {
		stepper.getChildAt(2).performClick();
	}

	private String text(StepperView stepper) {
		return ((TextView) stepper.getChildAt(3)).getText().toString();
	}

	/**
	 * No camera is plugged and no permissions are granted here, so launching asks for them.
	 */
	@Test
	public void startAppliesLanguageFullScreenAndAsksForPermissions() throws Exception {
		ShareTools.setLanguageType(app, HomeActivity.LanguageType.CHINESE);
		home = AppHost.launch().get();
		assertTrue(home.getApplication() instanceof HtiApplication);
		assertEquals("zh", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertNotEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ShadowActivity shadow = shadowOf(home);
		ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
		assertEquals(UVCConfig.PERMISSIONS_CODE, first.requestCode);
		String[] perms = first.requestedPermissions;
		assertTrue(Arrays.asList(perms).contains(android.Manifest.permission.READ_MEDIA_IMAGES));
		int[] denied = new int[perms.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

		// A denial asks again, with the rationale.
		for (String perm : perms) {
			((ShadowApplicationPackageManager) shadowOf(home.getPackageManager())).setShouldShowRequestPermissionRationale(perm, true);
		}
		home.onRequestPermissionsResult(UVCConfig.PERMISSIONS_CODE, perms, denied);
		AppHost.idle(0);
		DialogFragment rationale = (DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("RationaleDialogFragmentCompat");
		assertEquals(home.getString(R.string.permissions_rationale_2),
				((TextView) rationale.getDialog().findViewById(android.R.id.message)).getText().toString());

		// A permanent denial opens the app-settings dialog; coming back checks again.
		for (String perm : perms) {
			((ShadowApplicationPackageManager) shadowOf(home.getPackageManager())).setShouldShowRequestPermissionRationale(perm, false);
		}
		home.onRequestPermissionsResult(UVCConfig.PERMISSIONS_CODE, perms, denied);
		// EasyPermissions starts its settings holder activity for a result. After the cancelled
		// result, a new request with the same code is made.
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
		shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNotSame(first, shadow.getLastRequestedPermission());
		assertEquals(UVCConfig.PERMISSIONS_CODE, shadow.getLastRequestedPermission().requestCode);
	}

	/**
	 * The saved palette, watermark and unit must be set before launch so they apply when the
	 * preview starts.
	 */
	@Test
	public void connectStartsPreviewWithSavedSettingsAndDisconnectTearsDown() throws Exception {
		ShareTools.setPalette(app, HomeActivity.Palette.Iron_gray);
		ShareTools.setWatermark(app, true);
		ShareTools.setTempUnit(app, HomeActivity.TempUnit.F);
		device = AppHost.plugCamera();
		AppHost.grantPermissions();
		home = AppHost.launch().get();
		camera = AppHost.camera(home);
		// Preview, watermark, unit, the 120 range and its 1.5 shutter fix are in place right after
		// launch. The palette reaches the camera only after a second of virtual time.
		assertTrue(camera.isPreviewing());
		assertEquals(1, camera.getWatermark());
		assertEquals(1, cameraView().getUnitTemperature());
		assertEquals(120, camera.getTempRange());
		assertEquals(1.5f, camera.getShutterFix(), 0);
		assertNotEquals(5, camera.getPalette());
		AppHost.idle(1000);
		assertEquals(5, camera.getPalette());
		AppHost.idle(2000);
		// By three seconds exactly these three commands have been sent, in this order, and the
		// auto-shut task is scheduled.
		assertEquals(Arrays.asList(0x8004, 0x8020, 0x8000), camera.getValues());
		assertTrue(home.taskAutoShut != null);

		ImageView record = home.findViewById(R.id.home_record_video);
		record.performClick();
		startMeasuring(R.id.temp_range_point);
		tap(10, 10);
		AppHost.clickMenu(home, R.string.menu_palette);
		PopupWindow palette = AppHost.popup(home, "mPaletteWindow");
		assertTrue(palette.isShowing());

		// Recording, measuring and a popup are all active when the camera is unplugged. The camera
		// must close, the popup dismiss, the record icon and clock reset, the points clear and the
		// auto-shut task drop.
		AppHost.unplug(device);
		assertFalse(camera.isOpened());
		assertFalse(palette.isShowing());
		assertShows(R.mipmap.ic_record_normal, record);
		assertEquals(View.GONE, home.findViewById(R.id.home_record_time).getVisibility());
		assertTrue(cameraView().getTouchPoints().isEmpty());
		assertNull(home.taskAutoShut);
	}

	@Test
	public void onlyAThermalCameraPluggedInLaterIsOpened() throws Exception {
		AppHost.grantPermissions();
		home = AppHost.launch().get();
		camera = AppHost.camera(home);
		// A device with another class and subclass is ignored, while the default pair is opened
		// and previews.
		AppHost.attach(AppHost.plugCamera(0x0E, 1));
		assertFalse(camera.isOpened());
		AppHost.attach(AppHost.plugCamera());
		assertTrue(camera.isPreviewing());
	}

	@Test
	public void photoButtonWritesOnePngPerSecond() throws Exception {
		start();
		AppHost.clickMenu(home, R.string.menu_photo);
		AppHost.clickMenu(home, R.string.menu_photo);
		// Two clicks with no virtual time between them leave one file. After a second, a third
		// click adds another.
		assertEquals(1, AppHost.workspaceFiles(".png").length);
		AppHost.idle(1000);
		AppHost.clickMenu(home, R.string.menu_photo);
		assertEquals(2, AppHost.workspaceFiles(".png").length);
	}

	@Test
	public void recordButtonTogglesRecordingWithClock() throws Exception {
		start();
		ImageView record = home.findViewById(R.id.home_record_video);
		TextView clock = home.findViewById(R.id.home_record_time);
		record.performClick();
		assertTrue(camera.isRecording());
		assertShows(R.mipmap.ic_record_focus, record);
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertEquals(1, AppHost.workspaceFiles(".mp4").length);
		// The clock's text comes from work outside the main looper's virtual time. The test
		// therefore waits in real time, up to 100 rounds of 20 ms, idling each round to run what
		// was posted.
		for (int i = 0; i < 100 && clock.getText().length() == 0; i++) {
			Thread.sleep(20);
			AppHost.idle(0);
		}
		// This is the format of XTools.longTime2HHmmss for under ten seconds of recording.
		assertTrue(clock.getText().toString().matches("00:00:0\\d"));

		AppHost.clickMenu(home, R.string.menu_gallery);
		// While recording, the gallery does not open.
		assertNull(shadowOf(home).getNextStartedActivity());

		record.performClick();
		assertFalse(camera.isRecording());
		assertShows(R.mipmap.ic_record_normal, record);
		assertEquals(View.GONE, clock.getVisibility());
	}

	@Test
	public void withoutCameraNoRecordingAndGalleryOpens() throws Exception {
		AppHost.grantPermissions();
		home = AppHost.launch().get();
		ImageView record = home.findViewById(R.id.home_record_video);
		// Without a camera the record tap changes nothing and writes no video, and the gallery
		// opens MediaActivity.
		record.performClick();
		assertFalse(AppHost.camera(home).isRecording());
		assertShows(R.mipmap.ic_record_normal, record);
		assertEquals(0, AppHost.workspaceFiles(".mp4").length);
		AppHost.clickMenu(home, R.string.menu_gallery);
		assertEquals(MediaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shutterManualAndEveryMinuteRefreshingOnlyWhileMeasuring() throws Exception {
		start();
		int refreshes = camera.getShutRefreshCount();
		int sent = camera.getValues().size();
		// The shutter button sends 0x8000 once without counting a shutter refresh and leaves
		// thermFix at 10.
		home.findViewById(R.id.home_shut).performClick();
		AppHost.idle(0);
		assertEquals(refreshes, camera.getShutRefreshCount());
		assertEquals(Arrays.asList(0x8000), sentSince(sent));
		assertEquals(10, camera.getThermFix());

		startMeasuring(R.id.temp_range_point);
		refreshes = camera.getShutRefreshCount();
		sent = camera.getValues().size();
		// The task is run directly rather than waited for. While measuring, it counts one refresh
		// and sends the same single command.
		home.taskAutoShut.run();
		AppHost.idle(0);
		assertEquals(refreshes + 1, camera.getShutRefreshCount());
		assertEquals(Arrays.asList(0x8000), sentSince(sent));
	}

	@Test
	public void rangePopupStartsAndStopsMeasuringAndSwapsRange() throws Exception {
		start();
		startMeasuring(R.id.temp_range_point);
		assertTrue(camera.isTemperaturing());
		assertEquals(HomeActivity.TouchType.Point.ordinal(), cameraView().getTemperatureAnalysisMode());
		View canvas = home.findViewById(R.id.home_range_canvas_view);
		// A tap at half the width and a quarter of the height is stored as the fractions 0.5 and
		// 0.25.
		tap(canvas.getWidth() / 2f, canvas.getHeight() / 4f);
		TouchPoint point = cameraView().getTouchPoints().get(0);
		assertEquals(0.5f, point.x, 0.01f);
		assertEquals(0.25f, point.y, 0.01f);

		// The same mode again stops measuring and clears the points.
		startMeasuring(R.id.temp_range_point);
		assertFalse(camera.isTemperaturing());
		assertTrue(cameraView().getTouchPoints().isEmpty());

		View popup = openPopup(R.string.menu_range, "mTempRangeWindow");
		int sent = camera.getValues().size();
		// The range control flips between 400 and 120, and the shutter fix changes with it: 1.2
		// for 400 and 1.5 for 120. The content view captured at the earlier opening still shows
		// the new icon.
		click(popup, R.id.temp_range_control);
		AppHost.idle(2000);
		assertEquals(400, camera.getTempRange());
		assertEquals(1.2f, camera.getShutterFix(), 0);
		// Two seconds after the flip, three commands have gone out in this order.
		assertEquals(Arrays.asList(0x8001, 0x8000, 0x8000), sentSince(sent));
		assertShows(R.mipmap.ic_range_400, popup.findViewById(R.id.temp_range_control));
		click(openPopup(R.string.menu_range, "mTempRangeWindow"), R.id.temp_range_control);
		assertEquals(120, camera.getTempRange());
		assertEquals(1.5f, camera.getShutterFix(), 0);
		assertShows(R.mipmap.ic_range_120, popup.findViewById(R.id.temp_range_control));
	}

	@Test
	public void touchPointsAreClampedFiveAtMostAndTwoForLineAndRect() throws Exception {
		start();
		tap(10, 10);
		assertTrue("no mode, no point", cameraView().getTouchPoints().isEmpty());
		startMeasuring(R.id.temp_range_point);
		View canvas = home.findViewById(R.id.home_range_canvas_view);
		for (int i = 1; i <= 6; i++) {
			// Six taps land at x from 0.1 to 0.6 of the width and y at twice the height. y clamps
			// to 1, and the sixth tap pushes out the first, leaving x from 0.2 with points
			// numbered 0 to 4.
			tap(canvas.getWidth() * i / 10f, canvas.getHeight() * 2);
		}
		List<TouchPoint> points = cameraView().getTouchPoints();
		assertEquals(5, points.size());
		assertEquals(0.2f, points.get(0).x, 0.01f);
		assertEquals(1f, points.get(0).y, 0);
		assertEquals(4, points.get(4).numOfPoint);

		startMeasuring(R.id.temp_range_rect);
		// A drag in rect mode from x -5 to twice the width keeps only its start and end, clamped
		// to 0 and 1.
		touch(MotionEvent.ACTION_DOWN, -5, 0);
		touch(MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		touch(MotionEvent.ACTION_MOVE, canvas.getWidth(), canvas.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, canvas.getWidth() * 2, canvas.getHeight() / 2f);
		points = cameraView().getTouchPoints();
		assertEquals(2, points.size());
		assertEquals(0f, points.get(0).x, 0);
		assertEquals(1f, points.get(1).x, 0);
		assertEquals(0.5f, points.get(1).y, 0.01f);
		// A new drag replaces the pair rather than adding to it.
		touch(MotionEvent.ACTION_DOWN, canvas.getWidth() / 4f, 0);
		touch(MotionEvent.ACTION_UP, canvas.getWidth() / 4f, canvas.getHeight());
		points = cameraView().getTouchPoints();
		assertEquals(2, points.size());
		assertEquals(0.25f, points.get(0).x, 0.01f);
	}

	@Test
	public void paletteShowsSavedAndTapSavesAndSends() throws Exception {
		ShareTools.setPalette(app, HomeActivity.Palette.Black_hot);
		start();
		View popup = openPopup(R.string.menu_palette, "mPaletteWindow");
		// The saved palette's check shows on opening. Picking another palette saves it, sends its
		// ordinal and closes the popup.
		assertShows(R.mipmap.ic_check_focus, popup.findViewById(R.id.palette_blackhot_select));
		assertShows(R.mipmap.ic_check_normal, popup.findViewById(R.id.palette_whitehot_select));
		click(popup, R.id.palette_iron_gray);
		assertEquals(HomeActivity.Palette.Iron_gray, ShareTools.getPalette(app));
		assertEquals(HomeActivity.Palette.Iron_gray.ordinal(), camera.getPalette());
		assertFalse(AppHost.popup(home, "mPaletteWindow").isShowing());
	}

	@Test
	public void paletteWithoutCameraOnlyCloses() throws Exception {
		// With no camera and no permissions, picking a palette saves nothing, so Rainbow stays,
		// but the popup still closes.
		home = AppHost.launch().get();
		click(openPopup(R.string.menu_palette, "mPaletteWindow"), R.id.palette_iron_gray);
		assertEquals(HomeActivity.Palette.Rainbow, ShareTools.getPalette(app));
		assertFalse(AppHost.popup(home, "mPaletteWindow").isShowing());
	}

	@Test
	public void tempSettingsReadTheCameraSendChangesUnitAndSave() throws Exception {
		start();
		// Puts 3 into the camera's parameters with offset 20 in the high byte and the value in the
		// low byte. The humidity test expects the same packing in sent values, and offset 20 is
		// where getShort reads the distance below.
		camera.setValue(512, 20 << 8 | 3);
		View popup = openPopup(R.string.menu_temp, "mTempSettingsWindow");
		StepperView distance = popup.findViewById(R.id.distance_stepper);
		// Opening the popup reads the distance from the camera and saves it.
		assertEquals(3, distance.getValue());
		assertEquals(3, ShareTools.getDistance(app));
		assertEquals("25℃", text(popup.findViewById(R.id.ambtemp_stepper)));

		// One step shows 4m and saves at once. The camera gets the new value only after a delay,
		// so it is checked after 2.2 s.
		stepUp(distance);
		assertEquals("4m", text(distance));
		assertEquals(4, ShareTools.getDistance(app));
		AppHost.idle(2200);
		assertEquals(4, XTools.getShort(camera.getTemperaturePara(0x80), 20));

		click(popup, R.id.tempsettings_unit_f);
		assertEquals(HomeActivity.TempUnit.F, ShareTools.getTempUnit(app));
		assertEquals(1, cameraView().getUnitTemperature());
		popup = openPopup(R.string.menu_temp, "mTempSettingsWindow");
		// In Fahrenheit the 25 degree ambient shows as 25 * 1.8 + 32 = 77. The reflection default
		// of 40, stepped to 41, gives 105.8, shown rounded as 106.
		assertEquals("77℉", text(popup.findViewById(R.id.ambtemp_stepper)));
		stepUp(popup.findViewById(R.id.reflection_stepper));
		assertEquals("106℉", text(popup.findViewById(R.id.reflection_stepper)));

		click(popup, R.id.tempsettings_save);
		// Save ends by sending 0x80FF and shows the success toast.
		assertEquals(0x80FF, (int) camera.getValues().get(camera.getValues().size() - 1));
		assertEquals(home.getString(R.string.tip_msg_save_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stepperSendsOnlyTheLastValueAsLittleEndianBytes() throws Exception {
		start();
		View popup = openPopup(R.string.menu_temp, "mTempSettingsWindow");
		StepperView humidity = popup.findViewById(R.id.humidity_stepper);
		// The first step sends nothing within one second, and a second step replaces the pending
		// value. After 2.2 s only 0.48 is sent, as four values for offsets 12 to 15, each holding
		// one byte of the float, lowest first.
		stepUp(humidity);
		AppHost.idle(1000);
		int sent = camera.getValues().size();
		stepUp(humidity);
		assertEquals("0.48", text(humidity));
		AppHost.idle(2200);
		int bits = Float.floatToIntBits(0.48f);
		assertEquals(Arrays.asList(12 << 8 | bits & 0xFF, 13 << 8 | bits >> 8 & 0xFF,
				14 << 8 | bits >> 16 & 0xFF, 15 << 8 | bits >>> 24), sentSince(sent));

		// Reopening the popup takes humidity from the camera and overwrites the 0.1 just saved.
		// The stepper holds hundredths, so it shows 48.
		ShareTools.setHumidity(app, 0.1f);
		openPopup(R.string.menu_temp, "mTempSettingsWindow");
		assertEquals(0.48f, ShareTools.getHumidity(app), 0);
		assertEquals(48, humidity.getValue());
	}

	/**
	 * Confirms the reset dialog and checks that the wait dialog follows.
	 */
	private void confirmReset() {
		click(openPopup(R.string.menu_temp, "mTempSettingsWindow"), R.id.tempsettings_reset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.message_dialog_reset_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(home.getString(R.string.tip_msg_save_wait),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resetRestoresSendsDefaultsThenTipsSuccess() throws Exception {
		start();
		// The camera's distance is set to 9 and the saved ambient to 30, so the reset has
		// something to undo.
		camera.setValue(512, 20 << 8 | 9);
		ShareTools.setAmbtemp(app, 30);
		confirmReset();
		// The saved ambient is reset at once. After three seconds the camera's parameters hold the
		// defaults, matching ShareTools': floats at offsets 0, 8 and 16 and the short at 20. By
		// then the wait dialog is gone.
		assertEquals(25, ShareTools.getAmbtemp(app));
		AppHost.idle(3000);
		byte[] para = camera.getTemperaturePara(0x80);
		assertEquals(0.1f, XTools.getFloat(para, 0), 0);
		assertEquals(25f, XTools.getFloat(para, 8), 0);
		assertEquals(0.98f, XTools.getFloat(para, 16), 0);
		assertEquals(1, XTools.getShort(para, 20));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(home.getString(R.string.tip_msg_save_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disconnectDuringResetTipsSaveError() throws Exception {
		start();
		confirmReset();
		AppHost.idle(1000);
		// Unplugging one second into the reset gives only the error toast, with no success toast
		// before it.
		AppHost.unplug(device);
		AppHost.idle(3000);
		assertEquals(home.getString(R.string.tip_msg_save_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void settingsSwitchesLanguageAndWebsite() throws Exception {
		start();
		// The camera entry toggles the system camera and the visibility of its view.
		click(openPopup(R.string.menu_settings, "mSettingsWindow"), R.id.settings_camera_layout);
		assertTrue(camera.isSystemCameraOpen());
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_camera_view).getVisibility());
		click(openPopup(R.string.menu_settings, "mSettingsWindow"), R.id.settings_camera_layout);
		assertFalse(camera.isSystemCameraOpen());
		assertEquals(View.GONE, home.findViewById(R.id.home_camera_view).getVisibility());

		click(openPopup(R.string.menu_settings, "mSettingsWindow"), R.id.settings_watermark_layout);
		assertTrue(ShareTools.getWatermark(app));
		assertEquals(1, camera.getWatermark());
		click(openPopup(R.string.menu_settings, "mSettingsWindow"), R.id.settings_rotate_layout);
		assertTrue(ShareTools.getRotate(app));

		// The English text and the settings button are taken before the switch. Clicking the same
		// view afterwards shows it outlives the language change.
		String english = home.getString(R.string.tip_msg_save_success);
		View settingsButton = AppHost.menuButton(home, R.string.menu_settings);
		openPopup(R.string.menu_palette, "mPaletteWindow");
		click(openPopup(R.string.menu_settings, "mSettingsWindow"), R.id.settings_chinese_layout);
		assertEquals(HomeActivity.LanguageType.CHINESE, ShareTools.getLanguageType(app));
		assertNotEquals(english, home.getString(R.string.tip_msg_save_success));
		// Switching language drops both popups and leaves their fields null, so the next click
		// builds them anew.
		assertNull(AppHost.popup(home, "mPaletteWindow"));
		assertNull(AppHost.popup(home, "mSettingsWindow"));

		settingsButton.performClick();
		View popup = AppHost.popup(home, "mSettingsWindow").getContentView();
		assertShows(R.mipmap.ic_check_focus, popup.findViewById(R.id.settings_chinese_select));
		// The version entry asks first, and confirming opens a web page with ACTION_VIEW.
		click(popup, R.id.settings_app_version);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("https://"));
	}

	@Test
	public void accelerometerBandsSendRotationOnChange() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before start so the activity finds it when it registers.
		shadowOf(sensors).addSensor(accelerometer);
		start();
		// Readings are (x, y) in m/s². y up gives 270, an even 5/5 split also gives 270, y down
		// gives 90, x down 180 and x up 0.
		float[][] readings = {{0, 9.8f}, {5, 5}, {0, -9.8f}, {-9.8f, 0}, {9.8f, 0}};
		int[] rotations = {270, 270, 90, 180, 0};
		for (int i = 0; i < readings.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[]{readings[i][0], readings[i][1], 0}).build());
			assertEquals(rotations[i], camera.getRotation());
		}
		// This device has no magnetometer: stopping still lets go of the accelerometer.
		controller.pause().stop();
		assertFalse(shadowOf(sensors).hasListener(home, accelerometer));
	}
}
