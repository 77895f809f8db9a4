/*
 * Runs the main screen of a USB thermal camera: it watches for USB devices, opens the camera
 * through a UVC handler once both a device connection and a drawing surface exist, and lets the
 * user choose measuring shapes, palettes, units and measuring parameters from popup windows. Every
 * device setting takes one path: the value is split into bytes, each byte is tagged with a
 * position, and the result is written with setValue(512, …) on the main-thread handler at
 * staggered delays, then a shutter refresh follows. Touches on an overlay become 0..1 points that
 * the camera view draws. Preferences persist through ShareTools, and onStart/onStop register and
 * tear down the USB monitor and sensors.
 */
package com.telvatix.Xtherm.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.LanguageUtil;
import com.telvatix.Xtherm.tools.ShareTools;
import com.telvatix.Xtherm.tools.UVCConfig;
import com.telvatix.Xtherm.tools.XTools;
import com.telvatix.Xtherm.view.CommonPopupWindow;
import com.telvatix.Xtherm.view.StepperView;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;
import com.kongzue.dialog.v3.MessageDialog;
import com.kongzue.dialog.v3.TipDialog;
import com.kongzue.dialog.v3.WaitDialog;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.AutoFitTextureView;
import com.serenegiant.widget.Camera2Helper;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.TouchPoint;
import com.serenegiant.widget.UVCCameraTextureView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HomeActivity extends BaseActivity
        implements USBMonitor.OnDeviceConnectListener,
        CameraViewInterface.Callback,
        SensorEventListener, EasyPermissions.PermissionCallbacks {

    /**
     * Message codes handled by mHandler. Each of the six WHAT_DEVCMD codes is sent with a delay
     * from the stepper listener, and handleMessage maps each one to a fixed byte offset for
     * SendRunnable.
     */
    private static final int WHAT_START_PREVIEW = 0x01;
    private static final int WHAT_WAIT_SAVE_SUCCESS = 0x02;
    private static final int WHAT_DEVICE_DISCONNECT = 0x03;
    private static final int WHAT_DEVCMD_CORRECTION = 0x04;
    private static final int WHAT_DEVCMD_REFLECTION = 0x05;
    private static final int WHAT_DEVCMD_AMBTEMP = 0x06;
    private static final int WHAT_DEVCMD_HUMIDITY = 0x07;
    private static final int WHAT_DEVCMD_EMISSIVITY = 0x08;
    private static final int WHAT_DEVCMD_DISTANCE = 0x09;

    /**
     * The activity itself, kept so anonymous listeners and runnables can pass a Context without
     * writing HomeActivity.this.
     */
    private Context mContext;
    /**
     * Set true by the surface-created callback and false by the surface-destroyed one;
     * checkSurfaceByPreView requires it before a preview may start.
     */
    private boolean onSurfaceCreated = false;
    /**
     * Set by onConnect and cleared by onDisconnect or onDettach; onSurfaceCreated reads it to tell
     * whether a connected device is still waiting for a surface.
     */
    private boolean needPreview = false;


    //home界面组件
    private AutoFitTextureView mAutoFitTextureView;
    private TextView mRecordTimeView;

    private LinearLayout mRightMenuLayout;
    private ImageView mTempRangeControlImageView;
    private ImageView mShut;
    private ImageView mRangeCanvasView;
    /**
     * Overlay size in pixels, filled by the global layout listener in initHomeView;
     * makePTouchPoint divides raw touch coordinates by these, so they must be set by a layout pass
     * before touches are converted.
     */
    private int mRangeCanvasWidth, mRangeCanvasHeight;
    private UVCCameraTextureView mUVCCameraTextureView;

    /**
     * Control block from the latest onConnect. It is null after a disconnect or detach, and
     * checkSurfaceByPreView then refuses to start the preview.
     */
    private UsbControlBlock mUsbControlBlock;
    private Surface mSurface;
    private UVCCameraHandler mUVCCameraHandler;
    private Camera2Helper mCamera2Helper;
    private USBMonitor mUSBMonitor;

    private SensorManager mSensorManager;
    private Sensor mSensorMagnetic;
    private Sensor mAccelerometer;

    private CommonPopupWindow mTempRangeWindow;
    private ImageView mTempRangePointImageView;
    private ImageView mTempRangeLineImageView;
    private ImageView mTempRangeRectImageView;
    /**
     * The two measuring ranges toggled by updateTempRangeControl; the chosen number is passed to
     * setTempRange as is and also selects the range icon.
     */
    private final int CONTROL_120 = 120;
    private final int CONTROL_400 = 400;

    private CommonPopupWindow mPaletteWindow;
    private TouchType mTouchType = TouchType.None;
    /**
     * Current measuring points with x and y in 0..1. The touch handlers keep at most five entries
     * in Point mode and at most two in Line or Rect mode.
     */
    private CopyOnWriteArrayList<TouchPoint> mTouchPoints;
    /**
     * Set in onDestroy; onDisconnect checks it so teardown after destruction skips the UI work in
     * disconnect().
     */
    private boolean isDestroy = false;
    private StepperView mDistanceStepper;
    private StepperView mCorrectionStepper;
    private StepperView mReflectionStepper;
    private StepperView mHumidityStepper;
    private StepperView mEmissivityStepper;
    private StepperView mAmbtempStepper;
    /**
     * True while resetTempParameter's wait dialog is showing; the disconnect message uses it to
     * swap the pending success tip for an error.
     */
    private boolean isResetWait = false;
    private Bitmap mRedCursor;
    private Bitmap mBlueCursor;
    private Bitmap mGreenCursor;
    private Bitmap mYellowCursor;
    private Bitmap mWatermarkCursor;
    private CommonPopupWindow mTempSettingsWindow;
    private CommonPopupWindow mSettingsWindow;

    /**
     * The ordinal is what setPalette sends to changePalette, so the order of constants is the
     * value on the wire: White_hot is 0 and Iron_gray is 5. Reordering them changes what the
     * device receives.
     */
    public enum Palette {
        White_hot,
        Black_hot,
        Iron_rainbow,
        Rainbow_HC,
        Rainbow,
        Iron_gray
    }

    public enum TouchType {
        Point,
        Line,
        Rect,
        None
    }

    /**
     * The ordinal goes to setUnitTemperature: C is 0 and F is 1.
     */
    public enum TempUnit {
        C,
        F
    }

    public enum LanguageType {
        CHINESE,
        ENGLISH
    }

    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread.
     * requireNonNull throws if that thread has no looper. All delayed device writes and shutter
     * refreshes are posted here, so they run one after another in time order.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent from both onConnect and onSurfaceCreated. Whichever arrives second finds
                // every condition met and opens the device; the earlier one only logs that
                // conditions were not met.
                case WHAT_START_PREVIEW: {
                    boolean success = checkSurfaceByPreView();
                    if (success) {
                        XTools.say("预览启动成功");
                        startDevicePreview(mUsbControlBlock);
                    } else {
                        XTools.say("预览启动失败，条件不满足");
                    }
                    break;
                }
                // Matters only while a reset wait is pending: the scheduled success tip is
                // cancelled and a save error is shown instead.
                case WHAT_DEVICE_DISCONNECT: {
                    if (isResetWait) {
                        dismissWaitMessage();
                        removeMessages(WHAT_WAIT_SAVE_SUCCESS);

                        isResetWait = false;
                        tipWarning(LanguageUtil.getStringByLocale(mContext, R.string.tip_msg_save_error));
                    }
                    break;
                }
                // Posted 3000 ms after resetTempParameter schedules its six writes, after the last
                // of them has been sent.
                case WHAT_WAIT_SAVE_SUCCESS:
                    isResetWait = false;
                    dismissWaitMessage();
                    tipSuccess(LanguageUtil.getStringByLocale(mContext, R.string.tip_msg_save_success));
                    break;
                //校正
                case WHAT_DEVCMD_CORRECTION:
                    // The offsets 0, 4, 8, 12, 16 and 20 match the byte offsets
                    // getDeviceTempParameter reads each value from. msg.obj is a Float for all
                    // codes except distance, which carries an Integer and so takes the two-byte
                    // path in SendRunnable.
                    sendDeviceCommand(msg.obj, 0);
                    break;
                //反射温度
                case WHAT_DEVCMD_REFLECTION:
                    sendDeviceCommand(msg.obj, 4);
                    break;
                //环境温度
                case WHAT_DEVCMD_AMBTEMP:
                    sendDeviceCommand(msg.obj, 8);
                    break;
                //湿度
                case WHAT_DEVCMD_HUMIDITY:
                    sendDeviceCommand(msg.obj, 12);
                    break;
                //发射率
                case WHAT_DEVCMD_EMISSIVITY:
                    sendDeviceCommand(msg.obj, 16);
                    break;
                //距离
                case WHAT_DEVCMD_DISTANCE:
                    sendDeviceCommand(msg.obj, 20);
                    break;
            }
        }
    };

    /**
     * Order matters here: the stored language is applied before setContentView so the layout
     * inflates with that locale, window features must be requested before setContentView, and
     * initView runs before initData because createHandler needs the camera view found by initView.
     */
    @SuppressLint({"UseCompatLoadingForDrawables", "UseCompatLoadingForColorStateLists"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XTools.say("onCreate");
        mContext = this;
        initLanguage();
        initWindow();
        setContentView(R.layout.activity_home);

        checkPermissions();
        initView();
        initData();

    }

    /**
     * 处理语言
     */
    private void initLanguage() {
        // Reads the stored language, applies it to the resources, then writes it back. Each
        // toolbar click calls this again so the stored locale is reapplied before any popup or tip
        // is built.
        LanguageType language = ShareTools.getLanguageType(mContext);
        updateLanguage(language);
        ShareTools.setLanguageType(mContext, language);
    }

    /**
     * 检查系统权限
     */
    @SuppressLint("InlinedApi")
    private void checkPermissions() {
        // On API 33 and above, media and camera permissions are requested by name; older versions
        // use the shared list from UVCConfig.
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.ACCESS_NETWORK_STATE,
                    android.Manifest.permission.ACCESS_WIFI_STATE};
        } else {
            permissions = UVCConfig.permissions;
        }
        XTools.say("checkPermissions " + Arrays.toString(permissions));
        // A request is made only when some permission is missing. The outcome comes back through
        // onRequestPermissionsResult, which passes it to EasyPermissions, and EasyPermissions
        // calls onPermissionsGranted or onPermissionsDenied.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this,
                    LanguageUtil.getStringByLocale(this, R.string.permissions_rationale_2),
                    UVCConfig.PERMISSIONS_CODE, permissions);
        }
    }

    /**
     * Without forwarding to EasyPermissions here, neither permission callback below would ever
     * run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //转发给EasyPermission 进行解析
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * A permanent denial opens a dialog pointing to the app settings, tagged with PERMISSIONS_CODE
     * so onActivityResult rechecks on return. Any other denial asks again at once, so the request
     * repeats until it is granted or permanently denied.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        XTools.say("onPermissionsDenied" + perms);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(LanguageUtil.getStringByLocale(this, R.string.permissions_title))
                    .setRationale(LanguageUtil.getStringByLocale(this, R.string.permissions_rationale))
                    .setPositiveButton(LanguageUtil.getStringByLocale(this, R.string.permissions_positive_button))
                    .setNegativeButton(LanguageUtil.getStringByLocale(this, R.string.permissions_negative_button))
                    .setRequestCode(UVCConfig.PERMISSIONS_CODE)
                    .build()
                    .show();
        } else {
            //再次获取权限
            checkPermissions();
        }

    }

    /**
     * The app settings screen opened by the denial dialog returns here, and the permissions are
     * checked again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UVCConfig.PERMISSIONS_CODE) {
            checkPermissions();
        }
    }

    /**
     * 窗口处理 全屏处理 常亮处理
     */
    private void initWindow() {
        // Hides the title bar, goes fullscreen and keeps the screen on. It runs from onCreate
        // before setContentView, when window features can still be requested.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 初始化view
     */
    private void initView() {
        initHomeView();
    }

    /**
     * Finds the main views, routes overlay touches to the measuring logic, and keeps the touch
     * overlay exactly over the thermal image.
     */
    private void initHomeView() {
        mRightMenuLayout = findViewById(R.id.home_rightmenu_layout);
        mAutoFitTextureView = findViewById(R.id.home_camera_view);
        mRecordTimeView = findViewById(R.id.home_record_time);

        mShut = findViewById(R.id.home_shut);
        mRangeCanvasView = findViewById(R.id.home_range_canvas_view);
        // Returning false from dispatchRangeTouchEvent leaves the touch unconsumed when measuring
        // is off.
        mRangeCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return dispatchRangeTouchEvent(motionEvent);
            }
        });
        mUVCCameraTextureView = findViewById(R.id.home_uvccamera_view);
        // Keeps the thermal view at the preview's aspect ratio from UVCConfig.
        mUVCCameraTextureView.setAspectRatio((float) UVCConfig.PREVIEW_WIDTH / UVCConfig.PREVIEW_HEIGHT);
        mUVCCameraTextureView.setCallback(this);
        // After every layout pass, the overlay is moved onto the camera view's bounds and its size
        // is saved. For example, a camera view laid out at 0,0 to 1600,1200 gives the overlay the
        // same box and mRangeCanvasWidth 1600, mRangeCanvasHeight 1200.
        mUVCCameraTextureView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mUVCCameraTextureView == null) return;
                        if (mRangeCanvasView == null) return;
                        mRangeCanvasView.layout(mUVCCameraTextureView.getLeft(),
                                mUVCCameraTextureView.getTop(),
                                mUVCCameraTextureView.getRight(),
                                mUVCCameraTextureView.getBottom());
                        mRangeCanvasWidth = mRangeCanvasView.getWidth();
                        mRangeCanvasHeight = mRangeCanvasView.getHeight();
                    }
                });
    }

    /**
     * Makes layoutCameraView size the phone camera view only the first time it is opened; nothing
     * resets the flag.
     */
    private boolean isLayoutCamera = false;

    /**
     * Sizes the phone camera view to a third of the thermal view's width, with height 4/3 of that
     * width. For a 1080 px wide thermal view this gives 360 by 480.
     */
    private void layoutCameraView() {
        if (mAutoFitTextureView != null) {
            if (!isLayoutCamera) {
                isLayoutCamera = true;
                ViewGroup.LayoutParams cameraViewParams = mAutoFitTextureView.getLayoutParams();
                if (cameraViewParams == null) {
                    cameraViewParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                int parentW = mUVCCameraTextureView.getWidth();
                cameraViewParams.width = (int) (parentW / 3f);
                cameraViewParams.height = (int) (cameraViewParams.width * (4f / 3f));
                mAutoFitTextureView.setLayoutParams(cameraViewParams);
            }
        }
    }

    /**
     * Touches are handled only while the device is open, temperature measuring runs and a shape is
     * chosen. Down, move and up are passed on with overlay-local coordinates, and true is returned
     * to consume the event.
     */
    private boolean dispatchRangeTouchEvent(MotionEvent ev) {

        if (!mUVCCameraHandler.isOpened()) {
            return false;
        }
        if (!mUVCCameraHandler.isTemperaturing()) {
            return false;
        }

        if (mTouchType == TouchType.None) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = ev.getX();
                float y = ev.getY();
                dispatchRangeDown(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                float y = ev.getY();
                dispatchRangeMove(x, y);
                break;
            }
            case MotionEvent.ACTION_UP: {
                float x = ev.getX();
                float y = ev.getY();
                dispatchRangeUp(x, y);
                break;
            }
            default:
                break;
        }

        return true;
    }

    /**
     * Point mode adds points on release, so press does nothing. Line and Rect start a new shape:
     * earlier points are dropped and the start point becomes entry 0.
     */
    private void dispatchRangeDown(float x, float y) {
        switch (mTouchType) {
            case Point:
                break;
            case Line:
            case Rect:
                mTouchPoints.clear();
                TouchPoint touchPoint = makePTouchPoint(x, y);
                mTouchPoints.add(touchPoint);
                setTouchPointsforView();
                break;
            default:
                break;
        }
    }

    /**
     * The second entry is the moving end of the line or rectangle: it is added once and replaced
     * on each later move, so the list never grows past two.
     */
    private void dispatchRangeMove(float x, float y) {
        switch (mTouchType) {
            case Point:
                break;
            case Line:
            case Rect:
                TouchPoint touchPoint = makePTouchPoint(x, y);
                if (mTouchPoints.size() < 2) {
                    mTouchPoints.add(touchPoint);
                } else {
                    mTouchPoints.set(1, touchPoint);
                }
                setTouchPointsforView();
                break;
            default:
                break;
        }
    }

    /**
     * In Point mode each tap adds a point, up to five. With points A to E, a tap F drops A and
     * gives B, C, D, E, F, which setTouchPointsIndex then renumbers 0 to 4. Line and Rect fix the
     * end point where the finger lifts.
     */
    private void dispatchRangeUp(float x, float y) {
        switch (mTouchType) {
            case Point: {
                TouchPoint touchPoint = makePTouchPoint(x, y);
                if (mTouchPoints.size() < 5) {
                    mTouchPoints.add(touchPoint);
                } else {
                    mTouchPoints.remove(0);
                    mTouchPoints.add(touchPoint);
                }
                setTouchPointsforView();
            }
            break;
            case Line:
            case Rect: {
                TouchPoint touchPoint = makePTouchPoint(x, y);
                if (mTouchPoints.size() < 2) {
                    mTouchPoints.add(touchPoint);
                } else {
                    mTouchPoints.set(1, touchPoint);
                }
                setTouchPointsforView();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Converts pixels to fractions of the overlay and clamps them into 0..1. On an 800 by 600
     * overlay, a touch at 400,650 becomes x 0.5 and y 1.083, which clamps to 1.0, so a drag off
     * the bottom edge sticks to the edge.
     */
    private TouchPoint makePTouchPoint(float x, float y) {
        TouchPoint p = new TouchPoint();
        p.x = (x / mRangeCanvasWidth);
        p.y = (y / mRangeCanvasHeight);
        if (p.x < 0) {
            p.x = 0;
        }
        if (p.x > 1) {
            p.x = 1;
        }
        if (p.y < 0) {
            p.y = 0;
        }
        if (p.y > 1) {
            p.y = 1;
        }
        return p;
    }

    /**
     * Renumbers the points and hands the list to the camera view, which draws them; every touch
     * change ends here.
     */
    private void setTouchPointsforView() {
        if (mUVCCameraTextureView == null) return;
        if (mTouchPoints == null) return;

        setTouchPointsIndex();

        mUVCCameraTextureView.setTouchPoint(mTouchPoints);

    }

    /**
     * Each point's numOfPoint equals its list position, so after the oldest point is removed the
     * rest shift down by one.
     */
    private void setTouchPointsIndex() {
        if (mTouchPoints == null) return;
        if (mTouchPoints.size() <= 0) return;

        for (int i = 0; i < mTouchPoints.size(); i++) {
            TouchPoint touchPoint = mTouchPoints.get(i);
            touchPoint.numOfPoint = i;
        }
    }

    /**
     * Loads the cursor bitmaps from assets, builds the camera handler around the thermal view with
     * the preview size and mode from UVCConfig, creates the USB monitor with this activity as its
     * listener, and looks up the sensors. getDefaultSensor returns null on devices without that
     * sensor.
     */
    private void initData() {
        isDestroy = false;
        mTouchPoints = new CopyOnWriteArrayList<>();
        mRedCursor = XTools.getAssetsBitmap(this, "ic_cursor_red.png");
        mBlueCursor = XTools.getAssetsBitmap(this, "ic_cursor_blue.png");
        mGreenCursor = XTools.getAssetsBitmap(this, "ic_cursor_green.png");
        mYellowCursor = XTools.getAssetsBitmap(this, "ic_cursor_yellow.png");
        mWatermarkCursor = XTools.getAssetsBitmap(this, "ic_cursor_watermark.png");

        mUVCCameraHandler = UVCCameraHandler.createHandler(this, mUVCCameraTextureView,
                1, UVCConfig.PREVIEW_WIDTH, UVCConfig.PREVIEW_HEIGHT,
                UVCConfig.PREVIEW_MODE, null,
                0);
        mUSBMonitor = new USBMonitor(mContext, this);
        mCamera2Helper = Camera2Helper.getInstance();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    /**
     * The USB monitor and sensors are registered here and released in onStop, so USB events and
     * orientation updates arrive only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        XTools.say("onStart");
        registerUsbMonitor();
        registerSensor();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        XTools.say("onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        XTools.say("onPause");
    }

    /**
     * Besides releasing the monitor and sensors, the camera is closed through disconnect(), so the
     * preview does not keep running in the background; a later connection starts it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        XTools.say("onStop");
        unregisterUsbMonitor();
        unregisterSensor();
        disconnect();
    }

    /**
     * The flag is set before releaseConnect so that a disconnect callback fired during teardown
     * returns early instead of touching views.
     */
    @Override
    protected synchronized void onDestroy() {
        XTools.say("onDestroy");
        isDestroy = true;
        releaseConnect();
        super.onDestroy();
    }

    /**
     * onAttach, onConnect, onDisconnect, onDettach and onCancel are the USB monitor's callbacks;
     * only onConnect leads to a preview.
     */
    @Override
    public void onAttach(UsbDevice device) {
        XTools.say("onAttach");
        //只为 0xEF/0x02 类（复合）设备申请权限
        if (device.getDeviceClass() == 0xEF && device.getDeviceSubclass() == 2) {
            mUSBMonitor.requestPermission(device);
        }
    }

    /**
     * Stores the control block and asks the handler to start the preview instead of starting it
     * here. needPreview lets a later surface callback retry if the surface is not ready yet.
     */
    @Override
    public void onConnect(UsbDevice usbDevice, UsbControlBlock usbControlBlock, boolean b) {
        XTools.say("onConnect");
        needPreview = true;
        mUsbControlBlock = usbControlBlock;
        mHandler.sendEmptyMessage(WHAT_START_PREVIEW);
        XTools.say("onConnect启动预览");
    }

    /**
     * State is cleared first so a pending start message fails its check. The disconnect message
     * settles any reset wait, and the camera is closed unless the activity is already destroyed.
     */
    @Override
    public void onDisconnect(UsbDevice usbDevice, UsbControlBlock usbControlBlock) {
        XTools.say("onDisconnect");
        mUsbControlBlock = null;
        needPreview = false;
        mHandler.sendEmptyMessage(WHAT_DEVICE_DISCONNECT);
        if (isDestroy) return;
        disconnect();
    }

    /**
     * Everything runs through runOnUiThread so views and popups are changed on the main thread,
     * whichever thread calls this.
     */
    private void disconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The auto shutter timer stops first so it cannot click while the device closes.
                // The phone camera and measuring overlay are shut while the handler is still open,
                // because closeSystemCamera acts only on an open handler; the handler itself is
                // closed last.
                stopAutoShut();
                closeSystemCamera();
                resetTempRangeParameter();
                closeAllPopupView();

                ImageView recordImgView = findViewById(R.id.home_record_video);
                recordImgView.setImageResource(R.mipmap.ic_record_normal);
                stopVideoTime();

                if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                    mUVCCameraHandler.close();
                }
                XTools.say("disconnect");
            }
        });
    }

    /**
     * Clears the same fields as a disconnect but does not close the camera.
     */
    @Override
    public void onDettach(UsbDevice usbDevice) {
        XTools.say("onDettach");
        mUsbControlBlock = null;
        needPreview = false;
    }

    @Override
    public void onCancel(UsbDevice usbDevice) {
        XTools.say("onCancel");
    }

    /**
     * The surface is taken from the view, not from the callback argument; if a device is already
     * connected, the preview start is retried now.
     */
    @Override
    public void onSurfaceCreated(CameraViewInterface cameraViewInterface, Surface surface) {
        XTools.say("onSurfaceTextureAvailable");
        onSurfaceCreated = true;
        mSurface = mUVCCameraTextureView.getSurface();

        if (needPreview) {
            mHandler.sendEmptyMessage(WHAT_START_PREVIEW);
            XTools.say("onSurfaceCreated启动预览");
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface cameraViewInterface, Surface surface, int width, int height) {

    }

    /**
     * Clearing both fields makes checkSurfaceByPreView fail until the surface comes back.
     */
    @Override
    public void onSurfaceDestroy(CameraViewInterface cameraViewInterface, Surface surface) {
        XTools.say("onSurfaceTextureDestroyed");
        onSurfaceCreated = false;
        mSurface = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Only accelerometer events are used, even though the magnetic sensor is registered too.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            //三个参数依次对应 X轴 Y轴 Z轴
            relayout(event.values[0], event.values[1], event.values[2]);
        }
    }

    /**
     * The last rotation passed to the handler, in degrees; relayout compares against it so each
     * change is sent only once.
     */
    private int oldRotation = 0;

    /**
     * 此函数的作用是检测设备放置方向
     */
    protected void relayout(float x, float y, float z) {
        // Accelerometer values are in m/s², with gravity near 9.8 along whichever axis points
        // down. For x 0.4 and y 9.5 the first band matches and 270 is sent. A reading that falls
        // between bands, or one matching the current rotation, returns without a call.
        if ((x > -2.5 && x <= 2.5) &&
                (y > 7.5 && y <= 10) &&
                oldRotation != 270) {
            oldRotation = 270;
        } else if ((x > 7.5 && x <= 10) &&
                (y > -2.5 && y <= 2.5) &&
                oldRotation != 0) {
            oldRotation = 0;
        } else if ((x > -2.5 && x <= 2.5) &&
                (y > -10 && y <= -7.5) &&
                oldRotation != 90) {
            oldRotation = 90;
        } else if ((x > -10 && x <= -7.5) &&
                (y > -2.5 && y < 2.5) &&
                oldRotation != 180) {
            oldRotation = 180;
        } else {
            return;
        }
        XTools.say("角度：" + oldRotation);
        if (mUVCCameraHandler != null) {
            mUVCCameraHandler.relayout(oldRotation);
        }
    }


    /**
     * Cleared for one second after each picture tap to ignore repeated taps.
     */
    private boolean onPictureCheck = true;

    /*
     * 预览相册
     * */
    public void onGalleryClick(View view) {
        // Opening the gallery is refused while a recording is running.
        if (mUVCCameraHandler != null) {
            if (mUVCCameraHandler.isRecording()) {
                return;
            }
        }
        Intent intent = new Intent(this, MediaActivity.class);
        startActivity(intent);
    }

    /*
     * 拍照
     * */
    public void onPictureClick(View view) {
        // A second tap within 1000 ms of the last accepted one is ignored; the delayed post sets
        // the flag back.
        if (!onPictureCheck) return;
        initLanguage();
        onPictureCheck = false;
        view.postDelayed(() -> onPictureCheck = true, 1000);

        // On API 33 and above, a picture is taken only once READ_MEDIA_IMAGES is granted;
        // otherwise the permission is requested with code 101 and this tap takes no picture. Older
        // versions need an open device and checkPermissionWriteExternalStorage from BaseActivity.
        // The file name comes from MediaMuxerWrapper under DCIM with a .png suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                    mUVCCameraHandler.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png").toString());
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_MEDIA_IMAGES,
                                android.Manifest.permission.READ_MEDIA_VIDEO},
                        101);
            }
        } else {
            if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                if (checkPermissionWriteExternalStorage()) {
                    mUVCCameraHandler.captureStill(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".png").toString());
                }
            }
        }
    }

    /*
     * 录制视频
     * */
    public void onRecordVideoClick(View view) {
        // Toggles recording: starting shows the elapsed-time label and the focused icon, stopping
        // reverses both. Permissions follow the same pattern as pictures, with code 102 on API 33
        // and above.
        initLanguage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                if (mUVCCameraHandler != null) {
                    if (mUVCCameraHandler.isOpened()) {
                        if (!mUVCCameraHandler.isRecording()) {
                            mUVCCameraHandler.startRecording();
                            startVideoTime();
                            ((ImageView) view).setImageResource(R.mipmap.ic_record_focus);
                            XTools.say("开始录制");
                        } else {
                            mUVCCameraHandler.stopRecording();
                            stopVideoTime();
                            ((ImageView) view).setImageResource(R.mipmap.ic_record_normal);
                            XTools.say("结束录制");
                        }
                    } else {
                        XTools.say("设备未开启预览，无法录制");
                    }
                }
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.READ_MEDIA_IMAGES,
                                android.Manifest.permission.READ_MEDIA_VIDEO},
                        102);
            }
        } else {
            if (mUVCCameraHandler != null) {
                if (mUVCCameraHandler.isOpened()) {
                    if (checkPermissionWriteExternalStorage()) {
                        if (!mUVCCameraHandler.isRecording()) {
                            mUVCCameraHandler.startRecording();
                            startVideoTime();
                            ((ImageView) view).setImageResource(R.mipmap.ic_record_focus);
                            XTools.say("开始录制");
                        } else {
                            mUVCCameraHandler.stopRecording();
                            stopVideoTime();
                            ((ImageView) view).setImageResource(R.mipmap.ic_record_normal);
                            XTools.say("结束录制");
                        }
                    }
                } else {
                    XTools.say("设备未开启预览，无法录制");
                }
            }
        }
    }


    /**
     * The running timer thread, or null when no recording is shown.
     */
    private VideoTime mVideoTime;

    /**
     * Any old timer thread is stopped first, so at most one thread updates the label at a time.
     */
    private void startVideoTime() {
        if (mVideoTime != null) {
            mVideoTime.stopTime();
            mVideoTime = null;
        }
        mVideoTime = new VideoTime();
        mVideoTime.start();
        if (mRecordTimeView != null) {
            mRecordTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer thread and hides the label; disconnect also calls this so the label does not
     * stay visible after the device goes away.
     */
    private void stopVideoTime() {
        if (mVideoTime != null) {
            mVideoTime.stopTime();
            mVideoTime = null;
        }
        if (mRecordTimeView != null) {
            mRecordTimeView.setVisibility(View.GONE);
        }
    }


    /**
     * Background thread that, every 500 ms, formats the time elapsed since it was built and posts
     * it to the label. stopTime only sets the flag, so the thread ends after its current sleep;
     * the flag is volatile so that thread sees the change.
     */
    public class VideoTime extends Thread {

        private long startTime;
        private volatile boolean isRecord = true;

        public VideoTime() {
            startTime = System.currentTimeMillis();
        }

        public void stopTime() {
            isRecord = false;
        }

        @Override
        public void run() {
            while (isRecord) {
                String time = XTools.longTime2HHmmss((System.currentTimeMillis() - startTime));
                showVideoTime(time);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from VideoTime's thread, so the text is set through runOnUiThread.
     */
    private void showVideoTime(String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecordTimeView != null) {
                    mRecordTimeView.setText(time);
                }
            }
        });
    }

    /*
     * 快门
     * */
    public void onShutClick(View view) {
        // Refreshes at once if measuring runs, writes 0x8000 with no delay, then calls
        // setThermFix(10). The auto shutter timer reaches this every minute through performClick
        // on mShut.
        initLanguage();
        if (mUVCCameraHandler != null) {
            if (mUVCCameraHandler.isTemperaturing()) {
                whenShutRefresh(0);
            }
            setZoomAbs(0x8000, 0);
            mUVCCameraHandler.setThermFix(10);
        }
    }

    /*
     * 测温范围
     * */
    public void onTempRangeClick(View view) {
        // The x offset places the popup to the left of the right menu: minus its 100 dp width
        // minus 10 px. The y offset lifts it by the menu's height minus 10 px, so with a 600 px
        // menu the popup appears 590 px up, aligned with the menu's top edge.
        initLanguage();
        makeTempRangePopupView();
        XTools.say("mTempRangeWindow，w = " + mTempRangeWindow.getWidth() + ",h = " + mTempRangeWindow.getHeight());
        mTempRangeWindow.showAsDropDown(mRightMenuLayout,
                0 - XTools.dp2px(mContext, 100) - 10,
                0 - mRightMenuLayout.getHeight() + 10,
                Gravity.LEFT);

    }

    /*
     * 调色板
     * */
    public void onPaletteClick(View view) {
        // Shown only if not already showing, with the same left-of-menu placement as the other
        // popups but a 280 dp width.
        initLanguage();
        makePalettePopupView();
        XTools.say("mPaletteWindow.height = " + mPaletteWindow.getHeight());
        if (!mPaletteWindow.isShowing()) {
            mPaletteWindow.showAsDropDown(mRightMenuLayout,
                    0 - XTools.dp2px(mContext, 280) - 10,
                    0 - mRightMenuLayout.getHeight() + 10,
                    Gravity.LEFT);
        }

    }

    /*
     * 温度设置
     * */
    public void onTempSettingsClick(View view) {
        // The popup is built or refreshed with the device's current parameters before it is shown.
        initLanguage();
        makeTempSettingsPopupView();

        mTempSettingsWindow.showAsDropDown(mRightMenuLayout,
                0 - XTools.dp2px(mContext, 280) - 10,
                0 - mRightMenuLayout.getHeight() + 10,
                Gravity.LEFT);
    }

    /*
     * 设置
     * */
    public void onSettingsClick(View view) {
        // Builds or refreshes the settings popup, then shows it beside the right menu.
        initLanguage();
        makeSettingsPopupView();

        mSettingsWindow.showAsDropDown(mRightMenuLayout,
                0 - XTools.dp2px(mContext, 280) - 10,
                0 - mRightMenuLayout.getHeight() + 10,
                Gravity.LEFT);
    }

    /**
     * Palette rows and their check marks, found once when the palette popup is first built.
     */
    private LinearLayout mWhitehotLayout, mBlackhotLayout, mIronRainbowLayout, mRainbowHCLayout, mRainbowLayout, mIronGrayLayout;
    private ImageView mWhitehotImageView, mBlackhotImageView, mIronRainbowImageView, mRainbowHCImageView, mRainbowImageView, mIronGrayImageView;

    /**
     * Built once and kept; its height is the menu height minus 20 px, leaving 10 px top and
     * bottom. The range icon is refreshed on every open because mTempRange is reset on each new
     * connection.
     */
    private void makeTempRangePopupView() {
        if (mTempRangeWindow == null) {
            mTempRangeWindow = new CommonPopupWindow.Builder(this)
                    .setView(R.layout.pop_temprange_layout)
                    .setBackGroundLevel(1f)
                    .setWidthAndHeight(XTools.dp2px(mContext, 100), mRightMenuLayout.getHeight() - 20)
                    .setOutsideTouchable(true)
                    .create();
            mTempRangeWindow.setFocusable(true);

            mTempRangePointImageView = mTempRangeWindow.getContentView().findViewById(R.id.temp_range_point);
            mTempRangeLineImageView = mTempRangeWindow.getContentView().findViewById(R.id.temp_range_line);
            mTempRangeRectImageView = mTempRangeWindow.getContentView().findViewById(R.id.temp_range_rect);
            mTempRangeControlImageView = mTempRangeWindow.getContentView().findViewById(R.id.temp_range_control);
            mTempRangePointImageView.setOnClickListener(mTempRangeClickListener);
            mTempRangeLineImageView.setOnClickListener(mTempRangeClickListener);
            mTempRangeRectImageView.setOnClickListener(mTempRangeClickListener);
            mTempRangeControlImageView.setOnClickListener(mTempRangeClickListener);
        }
        mTempRangeControlImageView.setImageResource(mTempRange == CONTROL_120 ? R.mipmap.ic_range_120 : R.mipmap.ic_range_400);
    }

    /**
     * Built once until a language change drops it. If the window turns out taller than the menu,
     * it is cut to the menu height minus 20 px.
     */
    private void makePalettePopupView() {
        if (mPaletteWindow == null) {
            mPaletteWindow = new CommonPopupWindow.Builder(this)
                    .setView(R.layout.pop_palette_layout)
                    .setBackGroundLevel(1f)
                    .setWidthAndHeight(XTools.dp2px(mContext, 280), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOutsideTouchable(true)
                    .create();

            mPaletteWindow.setFocusable(true);

            View contentView = mPaletteWindow.getContentView();
            mWhitehotLayout = contentView.findViewById(R.id.palette_whitehot);
            mWhitehotImageView = contentView.findViewById(R.id.palette_whitehot_select);
            mBlackhotLayout = contentView.findViewById(R.id.palette_blackhot);
            mBlackhotImageView = contentView.findViewById(R.id.palette_blackhot_select);
            mIronRainbowLayout = contentView.findViewById(R.id.palette_iron_rainbow);
            mIronRainbowImageView = contentView.findViewById(R.id.palette_iron_rainbow_select);
            mRainbowHCLayout = contentView.findViewById(R.id.palette_rainbow_hc);
            mRainbowHCImageView = contentView.findViewById(R.id.palette_rainbow_hc_select);
            mRainbowLayout = contentView.findViewById(R.id.palette_rainbow);
            mRainbowImageView = contentView.findViewById(R.id.palette_rainbow_select);
            mIronGrayLayout = contentView.findViewById(R.id.palette_iron_gray);
            mIronGrayImageView = contentView.findViewById(R.id.palette_iron_gray_select);
            updatePaletteWindowSubView();

            mWhitehotLayout.setOnClickListener(mPaletteClicklistener);
            mBlackhotLayout.setOnClickListener(mPaletteClicklistener);
            mIronRainbowLayout.setOnClickListener(mPaletteClicklistener);
            mRainbowHCLayout.setOnClickListener(mPaletteClicklistener);
            mRainbowLayout.setOnClickListener(mPaletteClicklistener);
            mIronGrayLayout.setOnClickListener(mPaletteClicklistener);
        }
        if (mPaletteWindow.getHeight() > mRightMenuLayout.getHeight()) {
            mPaletteWindow.setHeight(mRightMenuLayout.getHeight() - 20);
        }
    }

    /**
     * Marks only the stored palette as checked.
     */
    private void updatePaletteWindowSubView() {
        Palette palette = ShareTools.getPalette(mContext);
        mWhitehotImageView.setImageResource(palette == Palette.White_hot ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mBlackhotImageView.setImageResource(palette == Palette.Black_hot ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mIronRainbowImageView.setImageResource(palette == Palette.Iron_rainbow ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mRainbowHCImageView.setImageResource(palette == Palette.Rainbow_HC ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mRainbowImageView.setImageResource(palette == Palette.Rainbow ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mIronGrayImageView.setImageResource(palette == Palette.Iron_gray ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);

    }


    /**
     * Starts at 120 and is set back to 120 by each startDevicePreview, so the chosen range does
     * not carry over to a new connection.
     */
    private int mTempRange = CONTROL_120;

    private View.OnClickListener mTempRangeClickListener = new View.OnClickListener() {
        // Tapping the active shape turns measuring off; tapping another shape switches to it. The
        // range button toggles the range. The popup closes after any tap.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.temp_range_point:
                case R.id.temp_range_line:
                case R.id.temp_range_rect:
                    TouchType touchType = getTouchTypeByView(view);
                    if (touchType == mTouchType) {
                        stopTemperaturing();
                        setTempRangeItemBackground(mTouchType);
                    } else {
                        startTemperaturing(getTouchTypeByView(view));
                    }
                    break;
                case R.id.temp_range_control:
                    updateTempRangeControl();
                    break;
                default:
                    break;
            }

            mTempRangeWindow.dismiss();
        }
    };

    private View.OnClickListener mPaletteClicklistener = new View.OnClickListener() {
        // The palette is saved and applied only when the device is open; otherwise the tap just
        // closes the popup and the stored palette stays.
        @Override
        public void onClick(View v) {
            if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                Palette palette = getPaletteByView(v);
                ShareTools.setPalette(mContext, palette);
                updatePaletteWindowSubView();

                setPalette(palette);
                mPaletteWindow.dismiss();
            } else {
                mPaletteWindow.dismiss();
            }
        }
    };

    /**
     * Any view other than the six palette rows yields the stored palette.
     */
    private Palette getPaletteByView(View view) {
        Palette palette = ShareTools.getPalette(mContext);
        switch (view.getId()) {
            case R.id.palette_whitehot:
                palette = Palette.White_hot;
                break;
            case R.id.palette_blackhot:
                palette = Palette.Black_hot;
                break;
            case R.id.palette_iron_rainbow:
                palette = Palette.Iron_rainbow;
                break;
            case R.id.palette_rainbow_hc:
                palette = Palette.Rainbow_HC;
                break;
            case R.id.palette_rainbow:
                palette = Palette.Rainbow;
                break;
            case R.id.palette_iron_gray:
                palette = Palette.Iron_gray;
                break;
        }
        return palette;
    }


    /**
     * Needs an open device and a built range popup. Each branch sets the range, its shutter factor
     * and a write 100 ms later; both then write 0x8000 at 500 and 1500 ms and refresh at 1000 ms,
     * all timed from this call.
     */
    private void updateTempRangeControl() {

        if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
            if (mTempRangeControlImageView != null) {
                if (mTempRange == CONTROL_120) {
                    mTempRange = CONTROL_400;
                    mTempRangeControlImageView.setImageResource(R.mipmap.ic_range_400);
                    mUVCCameraHandler.setTempRange(mTempRange);
                    mUVCCameraHandler.setShutterFix(1.2f);
                    setZoomAbs(0x8001, 100);
                } else {
                    mTempRange = CONTROL_120;
                    mTempRangeControlImageView.setImageResource(R.mipmap.ic_range_120);
                    mUVCCameraHandler.setTempRange(mTempRange);
                    mUVCCameraHandler.setShutterFix(1.5f);
                    setZoomAbs(0x8000, 100);
                }
                setZoomAbs(0x8000, 500);
                setZoomAbs(0x8000, 1500);
                whenShutRefresh(1000);
            }
        }
    }

    /**
     * 开始测温
     */
    private void startTemperaturing(TouchType type) {
        // Measuring is started on the device only the first time; later calls switch the overlay
        // shape. Points are cleared before the shape changes so an old shape is not drawn in the
        // new mode.
        if (mUVCCameraTextureView == null) {
            return;
        }
        if (mUVCCameraHandler == null) {
            return;
        }
        if (mUVCCameraHandler.isOpened()) {
            if (!mUVCCameraHandler.isTemperaturing()) {
                mUVCCameraHandler.startTemperaturing();
                whenShutRefresh(300);
                setZoomAbs(0x8000, 400);
            }

            mTouchPoints.clear();
            mTouchType = type;
            mUVCCameraTextureView.setTemperatureAnalysisMode(mTouchType.ordinal());
            mUVCCameraTextureView.setTouchPoint(mTouchPoints);
            setTempRangeItemBackground(mTouchType);
        }
    }

    /**
     * Views other than the three shape buttons give None.
     */
    private TouchType getTouchTypeByView(View v) {
        TouchType type = TouchType.None;
        switch (v.getId()) {
            case R.id.temp_range_point:
                type = TouchType.Point;
                break;
            case R.id.temp_range_line:
                type = TouchType.Line;
                break;
            case R.id.temp_range_rect:
                type = TouchType.Rect;
                break;
        }
        return type;
    }

    /**
     * 设置测温按钮的背景
     */
    private void setTempRangeItemBackground(TouchType type) {
        // Only the given shape gets the focused icon; None leaves all three normal.
        mTempRangePointImageView.setImageResource(type == TouchType.Point ? R.mipmap.ic_point_focus : R.mipmap.ic_point_normal);
        mTempRangeLineImageView.setImageResource(type == TouchType.Line ? R.mipmap.ic_line_focus : R.mipmap.ic_line_normal);
        mTempRangeRectImageView.setImageResource(type == TouchType.Rect ? R.mipmap.ic_rect_focus : R.mipmap.ic_rect_normal);
    }

    /**
     * 停止测温
     */
    private void stopTemperaturing() {
        // The shape is set to None first, so dispatchRangeTouchEvent ignores touches even when the
        // device is no longer open and the device call is skipped.
        mTouchType = TouchType.None;
        if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened() && mUVCCameraHandler.isTemperaturing()) {
            mUVCCameraHandler.stopTemperaturing();
        }

        if (mUVCCameraTextureView != null && mTouchPoints != null) {
            mTouchPoints.clear();
            mUVCCameraTextureView.setTouchPoint(mTouchPoints);
        }
    }


    /**
     * Like stopTemperaturing without the device call, used while disconnecting. Icons are reset
     * only when the range popup exists, because the icon fields come from it.
     */
    private void resetTempRangeParameter() {
        mTouchType = TouchType.None;
        if (mTouchPoints != null) {
            mTouchPoints.clear();
        }

        if (mUVCCameraTextureView != null) {
            mUVCCameraTextureView.setTouchPoint(mTouchPoints);
        }

        if (mTempRangeWindow != null) {
            setTempRangeItemBackground(mTouchType);
            if (mTempRangeWindow.isShowing()) {
                mTempRangeWindow.dismiss();
            }
        }
    }

    /**
     * The handler is checked when the runnable fires, not when it is posted, since it may have
     * been released in between.
     */
    private void whenShutRefresh(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mUVCCameraHandler != null) {
                    mUVCCameraHandler.whenShutRefresh();
                }
            }
        }, delay);
    }

    /**
     * Sends the palette's ordinal, so it depends on the Palette constant order.
     */
    private void setPalette(Palette palette) {
        if (mUVCCameraHandler != null) {
            mUVCCameraHandler.changePalette(palette.ordinal());
        }
    }

    /**
     * Only the view's unit display changes here; storage is updated by the caller.
     */
    private void setTemperatureUnit(TempUnit tempUnit) {
        if (mUVCCameraTextureView != null) {
            mUVCCameraTextureView.setUnitTemperature(tempUnit.ordinal());
        }
    }

    /**
     * Every device write passes through here and is posted on mHandler; setValue(512, value) runs
     * at fire time. Delays count from the call, so several calls in one method form a timeline. In
     * startDevicePreview, writes at 500, 1100 and 1600 ms run in that order.
     */
    private void setZoomAbs(final int value, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mUVCCameraHandler != null) {
                    mUVCCameraHandler.setValue(512, value);
                }
            }
        }, delay);
    }

    /**
     * The same write with no delay, still posted rather than run inline.
     */
    private void setZoomAbs(final int value) {
        setZoomAbs(value, 0);
    }


    private RelativeLayout mSettingsCameraLayout;
    private ImageView mSettingsCameraSelectImageView;

    private RelativeLayout mSettingsWatermarkLayout;
    private ImageView mSettingsWatermarkSelectImageView;
    private RelativeLayout mSettingsRotateLayout;
    private ImageView mSettingsRotateSelectImageView;

    private LinearLayout mSettingsChineseLayout, mSettingsEnglishLayout;
    private ImageView mSettingsChineseSelectImageView, mSettingsEnglishSelectImageView;
    private TextView mSettingsAppVersionView;

    /**
     * Built once until a language change drops it, with the same height cut as the palette popup.
     * Toggle and check icons are refreshed on every open.
     */
    private void makeSettingsPopupView() {
        if (mSettingsWindow == null) {
            mSettingsWindow = new CommonPopupWindow.Builder(this)
                    .setView(R.layout.pop_settings_layout)
                    .setBackGroundLevel(1f)
                    .setWidthAndHeight(XTools.dp2px(mContext, 280), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setOutsideTouchable(true)
                    .create();

            mSettingsWindow.setFocusable(true);

            View contentView = mSettingsWindow.getContentView();
            mSettingsCameraLayout = contentView.findViewById(R.id.settings_camera_layout);
            mSettingsCameraSelectImageView = contentView.findViewById(R.id.settings_camera_select);
            mSettingsWatermarkLayout = contentView.findViewById(R.id.settings_watermark_layout);
            mSettingsWatermarkSelectImageView = contentView.findViewById(R.id.settings_watermark_select);
            mSettingsRotateLayout = contentView.findViewById(R.id.settings_rotate_layout);
            mSettingsRotateSelectImageView = contentView.findViewById(R.id.settings_rotate_select);

            mSettingsChineseLayout = contentView.findViewById(R.id.settings_chinese_layout);
            mSettingsChineseSelectImageView = contentView.findViewById(R.id.settings_chinese_select);
            mSettingsEnglishLayout = contentView.findViewById(R.id.settings_english_layout);
            mSettingsEnglishSelectImageView = contentView.findViewById(R.id.settings_english_select);
            mSettingsAppVersionView = contentView.findViewById(R.id.settings_app_version);

            mSettingsCameraLayout.setOnClickListener(mOnSettingsClickListener);
            mSettingsWatermarkLayout.setOnClickListener(mOnSettingsClickListener);
            mSettingsRotateLayout.setOnClickListener(mOnSettingsClickListener);
            mSettingsChineseLayout.setOnClickListener(mOnSettingsClickListener);
            mSettingsEnglishLayout.setOnClickListener(mOnSettingsClickListener);
            mSettingsAppVersionView.setOnClickListener(mOnSettingsClickListener);

        }
        if (mSettingsWindow.getHeight() > mRightMenuLayout.getHeight()) {
            mSettingsWindow.setHeight(mRightMenuLayout.getHeight() - 20);
        }

        updateSettingsSubView();

    }

    /**
     * Changes the locale of this activity's resources. Chinese maps to Simplified Chinese and
     * every other choice to English. The first branch applies from API 17 up.
     */
    private void updateLanguage(@NonNull LanguageType languageType) {
        XTools.say("更新语言：" + languageType);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(languageType == LanguageType.CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        } else {
            config.locale = languageType == LanguageType.CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * Drops three popups so the next open rebuilds them from their layouts under the new locale;
     * the range popup is kept as it is.
     */
    private void updateLanguageView() {
        if (mPaletteWindow != null) {
            mPaletteWindow.dismiss();
            mPaletteWindow = null;
        }
        if (mTempSettingsWindow != null) {
            mTempSettingsWindow.dismiss();
            mTempSettingsWindow = null;
        }
        if (mSettingsWindow != null) {
            mSettingsWindow.dismiss();
            mSettingsWindow = null;
        }
    }

    /**
     * Any view other than the two language rows gives CHINESE.
     */
    private LanguageType getLanguageTypeByView(View view) {
        LanguageType type = LanguageType.CHINESE;
        switch (view.getId()) {
            case R.id.settings_chinese_layout:
                type = LanguageType.CHINESE;
                break;
            case R.id.settings_english_layout:
                type = LanguageType.ENGLISH;
                break;
        }
        return type;
    }

    private View.OnClickListener mOnSettingsClickListener = new View.OnClickListener() {
        // The camera row toggles the phone camera view, the watermark row flips the stored flag
        // and applies it, the rotate row only stores its flag, and a language row acts only when
        // it differs from the stored one. The popup closes after every tap.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_camera_layout:
                    if (isOpenCamera) {
                        closeSystemCamera();
                    } else {
                        openSystemCamera();
                    }
                    updateSettingsSubView();
                    break;
                case R.id.settings_watermark_layout:
                    boolean watermark = !ShareTools.getWatermark(mContext);
                    ShareTools.setWatermark(mContext, watermark);
                    setWatermarkState(watermark);
                    updateSettingsSubView();
                    XTools.say("打开或关闭水印：" + watermark);
                    break;
                case R.id.settings_rotate_layout:
                    boolean rotate = !ShareTools.getRotate(mContext);
                    ShareTools.setRotate(mContext, rotate);
                    updateSettingsSubView();
                    break;

                case R.id.settings_chinese_layout:
                case R.id.settings_english_layout:
                    LanguageType language = getLanguageTypeByView(v);
                    if (language != ShareTools.getLanguageType(mContext)) {
                        ShareTools.setLanguageType(mContext, language);
                        updateLanguage(language);
                        updateLanguageView();
                    }
                    break;

                case R.id.settings_app_version:
                    showVersionMessage();
                    break;

                default:
                    break;
            }
            if (mSettingsWindow != null) {
                mSettingsWindow.dismiss();
            }
        }
    };

    /**
     * True while the phone camera view is shown; the settings toggle icon reflects it.
     */
    private boolean isOpenCamera = false;

    /**
     * Works only with the thermal device open. The phone camera helper is pointed at
     * mAutoFitTextureView, the handler opens it, and the view is sized and shown. The flag is set
     * only on this path, so the toggle matches what is on screen.
     */
    private void openSystemCamera() {

        if (mAutoFitTextureView != null) {
            if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                mCamera2Helper = Camera2Helper.getInstance();
                mCamera2Helper.setContext(mContext);
                mCamera2Helper.setTexture(mAutoFitTextureView);
                mUVCCameraHandler.openSystemCamera();
                layoutCameraView();
                mAutoFitTextureView.setVisibility(View.VISIBLE);
                isOpenCamera = true;
                XTools.say("打开相机");
            }

        }
    }

    /**
     * Does nothing if the thermal device is not open, and then the flag keeps its value.
     */
    private void closeSystemCamera() {
        if (mAutoFitTextureView != null) {
            if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                mUVCCameraHandler.closeSystemCamera();
                mAutoFitTextureView.setVisibility(View.GONE);
                isOpenCamera = false;
                XTools.say("关闭相机");
            }
        }
    }

    /**
     * A confirm dialog whose OK button opens the website through open2OfficialWebsite.
     */
    private void showVersionMessage() {
        MessageDialog.build(this)
                .setTheme(DialogSettings.THEME.DARK)
                .setStyle(DialogSettings.STYLE.STYLE_IOS)
                .setTitle(LanguageUtil.getStringByLocale(mContext, R.string.usb_device_permission_title))
                .setMessage(
                        LanguageUtil.getStringByLocale(mContext, R.string.usb_device_permission_message))
                .setOkButton(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_confirm))
                .setCancelButton(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_cancel))
                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                    @Override
                    public boolean onClick(BaseDialog baseDialog, View v) {
                        open2OfficialWebsite();
                        return false;
                    }
                })
                .show();
    }

    /**
     * 打开官方网站
     */
    private void open2OfficialWebsite() {
        // An ACTION_VIEW intent lets whatever app handles the link open the page.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String url = "https://website.example/official?qrurl=http://qr.example/official&gtype=1&key=YOUR_KEY_HERE";
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns early when the popup has not been built. The camera icon follows isOpenCamera; the
     * other toggles and the language checks come from storage.
     */
    private void updateSettingsSubView() {
        if (mSettingsWindow == null) {
            return;
        }
        mSettingsCameraSelectImageView.setImageResource(isOpenCamera ? R.mipmap.ic_switch_select_focus : R.mipmap.ic_switch_select_normal);

        boolean watermark = ShareTools.getWatermark(mContext);
        mSettingsWatermarkSelectImageView.setImageResource(watermark ? R.mipmap.ic_switch_select_focus : R.mipmap.ic_switch_select_normal);

        boolean rotate = ShareTools.getRotate(mContext);
        mSettingsRotateSelectImageView.setImageResource(rotate ? R.mipmap.ic_switch_select_focus : R.mipmap.ic_switch_select_normal);

        LanguageType language = ShareTools.getLanguageType(mContext);
        mSettingsChineseSelectImageView.setImageResource(language == LanguageType.CHINESE ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mSettingsEnglishSelectImageView.setImageResource(language == LanguageType.ENGLISH ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
    }

    /**
     * Closes every popup that has been built; disconnect calls this so no popup stays over a
     * closed device.
     */
    private void closeAllPopupView() {

        if (mTempRangeWindow != null) {
            mTempRangeWindow.dismiss();
        }

        if (mPaletteWindow != null) {
            mPaletteWindow.dismiss();
        }

        if (mTempSettingsWindow != null) {
            mTempSettingsWindow.dismiss();
        }

        if (mSettingsWindow != null) {
            mSettingsWindow.dismiss();
        }
    }


    /**
     * The registered check keeps a repeated onStart from registering twice.
     */
    private void registerUsbMonitor() {
        if (!mUSBMonitor.isRegistered()) {
            mUSBMonitor.register();
        }
    }

    private void unregisterUsbMonitor() {
        if (mUSBMonitor.isRegistered()) {
            mUSBMonitor.unregister();
        }
    }

    /**
     * Both sensors are registered at the normal rate with this activity as the listener.
     */
    private void registerSensor() {
        if (mSensorManager != null) {
            //注册事件
            mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensor() {
        if (mSensorManager != null) {
            if (mSensorMagnetic != null || mAccelerometer != null) {
                mSensorManager.unregisterListener(this, mSensorMagnetic);
                mSensorManager.unregisterListener(this, mAccelerometer);
            }
        }
    }

    /**
     * The monitor is unregistered and destroyed first so no more USB callbacks arrive, then the
     * camera handler is released, then the view reference is dropped.
     */
    private void releaseConnect() {
        if (mUSBMonitor != null) {
            unregisterUsbMonitor();
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }

        if (mUVCCameraHandler != null) {
            mUVCCameraHandler.release();
            mUVCCameraHandler = null;
        }

        if (mUVCCameraTextureView != null) {
            mUVCCameraTextureView = null;
        }
    }


    /**
     * Each written value carries a data byte in the low 8 bits and its position in the bits above.
     * The & 0xFF stops a negative byte from spreading 1 bits into the position. With start 20 and
     * bytes 3 and 0, the values are 0x1403 at delay0 and 0x1500 at delay1, then a refresh at
     * delay2.
     */
    private void sendShortCommand(int start, byte byte0, byte byte1, int delay0, int delay1, int delay2) {
        setZoomAbs(byte0 & 0xFF | start << 8, delay0);
        setZoomAbs(byte1 & 0xFF | (start + 1) << 8, delay1);
        whenShutRefresh(delay2);
    }

    /**
     * The same scheme for four bytes at positions start to start+3. For 1.5f at start 0, the bytes
     * 0x00, 0x00, 0xC0, 0x3F become 0x0000, 0x0100, 0x02C0 and 0x033F.
     */
    private void sendFloatCommand(int start, byte byte0, byte byte1, byte byte2, byte byte3,
                                  int delay0, int delay1, int delay2, int delay3, int delay4) {
        setZoomAbs(byte0 & 0xFF | start << 8, delay0);
        setZoomAbs(byte1 & 0xFF | (start + 1) << 8, delay1);
        setZoomAbs(byte2 & 0xFF | (start + 2) << 8, delay2);
        setZoomAbs(byte3 & 0xFF | (start + 3) << 8, delay3);
        whenShutRefresh(delay4);
    }

    /**
     * The open check runs when the delayed message arrives, so a value changed while the device is
     * closed is stored but never sent.
     */
    private void sendDeviceCommand(Object value, int position) {
        if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
            mHandler.post(new SendRunnable(value, position));
        }
    }

    /**
     * 温度工具
     */
    private void makeTempSettingsPopupView() {
        // Built once until a language change drops it. On every open, the device's parameters are
        // read into storage and then loaded into the steppers, so the popup shows device values
        // whenever the read succeeds.
        if (mTempSettingsWindow == null) {
            mTempSettingsWindow = new CommonPopupWindow.Builder(this)
                    .setView(R.layout.pop_tempsettings_layout)
                    .setBackGroundLevel(1f)
                    .setWidthAndHeight(XTools.dp2px(mContext, 280), mRightMenuLayout.getHeight() - 20)
                    .setOutsideTouchable(true)
                    .create();

            mTempSettingsWindow.setFocusable(true);

            View contentView = mTempSettingsWindow.getContentView();
            mTempSettingsUnitCLayout = contentView.findViewById(R.id.tempsettings_unit_c);
            mTempSettingsUnitCImageView = contentView.findViewById(R.id.tempsettings_unit_c_select);
            mTempSettingsUnitFLayout = contentView.findViewById(R.id.tempsettings_unit_f);
            mTempSettingsUnitFImageView = contentView.findViewById(R.id.tempsettings_unit_f_select);

            mTempSettingsUnitCLayout.setOnClickListener(mOnTempSettingsClickListener);
            mTempSettingsUnitFLayout.setOnClickListener(mOnTempSettingsClickListener);
            updateTempSettingsWindowTempUnit();

            mCorrectionStepper = contentView.findViewById(R.id.correction_stepper);
            mReflectionStepper = contentView.findViewById(R.id.reflection_stepper);
            mAmbtempStepper = contentView.findViewById(R.id.ambtemp_stepper);
            mHumidityStepper = contentView.findViewById(R.id.humidity_stepper);
            mEmissivityStepper = contentView.findViewById(R.id.emissivity_stepper);
            mDistanceStepper = contentView.findViewById(R.id.distance_stepper);

            mCorrectionStepper.setOnValueChangeListener(mStepperValueChangeListener);
            mReflectionStepper.setOnValueChangeListener(mStepperValueChangeListener);
            mAmbtempStepper.setOnValueChangeListener(mStepperValueChangeListener);
            mHumidityStepper.setOnValueChangeListener(mStepperValueChangeListener);
            mEmissivityStepper.setOnValueChangeListener(mStepperValueChangeListener);
            mDistanceStepper.setOnValueChangeListener(mStepperValueChangeListener);

            mResetButton = contentView.findViewById(R.id.tempsettings_reset);
            mSaveButton = contentView.findViewById(R.id.tempsettings_save);

            mResetButton.setOnClickListener(mOnTempSettingsClickListener);
            mSaveButton.setOnClickListener(mOnTempSettingsClickListener);
        }

        getDeviceTempParameter();
        updateTempSettingsWindowParameter();
    }

    /**
     * Stepper values are integers in these units: correction in tenths of a degree, reflection and
     * ambient temperature in whole degrees Celsius, humidity and emissivity in hundredths, and
     * distance in metres. For example, humidity value 45 shows as 0.45.
     */
    private StepperView.StepperValueChangeListener mStepperValueChangeListener = new StepperView.StepperValueChangeListener() {
        @Override
        public void onValueChange(View view, int value) {
            switch (view.getId()) {
                case R.id.correction_stepper:
                    // A correction value of 15 gives 1.5, which in Celsius mode shows as 1.5℃.
                    XTools.say("校准值变化：" + getCorrectionBySettingsUnit(value / 10f));
                    mCorrectionStepper.setText(getCorrectionBySettingsUnit(value / 10f));
                    break;
                case R.id.reflection_stepper:
                    // The stepper holds Celsius; in Fahrenheit mode only the displayed text is
                    // converted.
                    mReflectionStepper.setText(getTempBySettingsUnit(value, 0));
                    break;
                case R.id.ambtemp_stepper:
                    mAmbtempStepper.setText(getTempBySettingsUnit(value, 0));
                    break;
                case R.id.humidity_stepper:
                    mHumidityStepper.setText(String.format("%.2f", value / 100f));
                    break;
                case R.id.emissivity_stepper:
                    mEmissivityStepper.setText(String.format("%.2f", value / 100f));
                    break;
                case R.id.distance_stepper:
                    mDistanceStepper.setText(value + "m");
                    break;
            }
        }

        // On release the value is stored at once, any pending send for that stepper is cancelled,
        // and a new one is scheduled 2000 ms later, so several quick adjustments send only the
        // last value. Reflection and ambient are turned into Float (v * 1f) and take the four-byte
        // path; distance stays Integer and takes the two-byte path.
        @Override
        public void onStopTrackingTouch(View view, int value) {
            switch (view.getId()) {
                case R.id.correction_stepper: {
                    XTools.say("校正：" + value);
                    float v = mCorrectionStepper.getValue() / 10f;
                    ShareTools.setCorrection(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_CORRECTION);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_CORRECTION, v), 2000);
                }
                break;
                case R.id.reflection_stepper: {
                    XTools.say("反射温度：" + value);
                    int v = mReflectionStepper.getValue();
                    ShareTools.setReflection(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_REFLECTION);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_REFLECTION, v * 1f), 2000);
                }
                break;
                case R.id.ambtemp_stepper: {
                    XTools.say("环境温度：" + value);
                    int v = mAmbtempStepper.getValue();
                    ShareTools.setAmbtemp(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_AMBTEMP);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_AMBTEMP, v * 1f), 2000);
                }
                break;
                case R.id.humidity_stepper: {
                    XTools.say("湿度：" + value);
                    float v = mHumidityStepper.getValue() / 100f;
                    ShareTools.setHumidity(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_HUMIDITY);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_HUMIDITY, v), 2000);
                }
                break;
                case R.id.emissivity_stepper: {
                    XTools.say("发射率：" + value);
                    float v = mEmissivityStepper.getValue() / 100f;
                    ShareTools.setEmissivity(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_EMISSIVITY);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_EMISSIVITY, v), 2000);
                }
                break;
                case R.id.distance_stepper: {
                    XTools.say("距离：" + value);
                    int v = mDistanceStepper.getValue();
                    ShareTools.setDistance(mContext, v);
                    mHandler.removeMessages(WHAT_DEVCMD_DISTANCE);
                    mHandler.sendMessageDelayed(obtainMessage(WHAT_DEVCMD_DISTANCE, v), 2000);
                }
                break;

            }
        }

        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        @NonNull
        private Message obtainMessage(int what, Object obj) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obj;
            return message;
        }
    };

    private View.OnClickListener mOnTempSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A unit tap applies the unit to the view, stores it and updates the checks. Reset
            // asks for confirmation and only while the device is open. Save writes 0x80FF
            // unconditionally and shows its tip only for an open device. Each of these closes the
            // popup.
            switch (v.getId()) {
                case R.id.tempsettings_unit_f:
                case R.id.tempsettings_unit_c:
                    TempUnit tempUnit = getTempUnitByView(v);
                    setTemperatureUnit(tempUnit);
                    ShareTools.setTempUnit(mContext, tempUnit);
                    updateTempSettingsWindowTempUnit();
                    mTempSettingsWindow.dismiss();
                    break;
                case R.id.tempsettings_reset:
                    if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                        MessageDialog.build(HomeActivity.this)
                                .setStyle(DialogSettings.STYLE.STYLE_IOS)
                                .setTheme(DialogSettings.THEME.DARK)
                                .setTitle(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_reset_title))
                                .setMessage(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_reset_message))
                                .setOkButton(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_confirm))
                                .setCancelButton(LanguageUtil.getStringByLocale(mContext, R.string.message_dialog_cancel))
                                .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                                    @Override
                                    public boolean onClick(BaseDialog baseDialog, View v) {
                                        resetTempParameter();
                                        return false;
                                    }
                                })
                                .show();

                    }
                    mTempSettingsWindow.dismiss();
                    break;
                case R.id.tempsettings_save:
                    setZoomAbs(0x80FF, 0);
                    if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
                        tipSuccess(LanguageUtil.getStringByLocale(mContext, R.string.tip_msg_save_success));
                    }
                    mTempSettingsWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    private Button mResetButton;
    private Button mSaveButton;
    private ImageView mTempSettingsUnitCImageView;
    private ImageView mTempSettingsUnitFImageView;
    private LinearLayout mTempSettingsUnitCLayout;
    private LinearLayout mTempSettingsUnitFLayout;

    /**
     * Input is in Celsius and is converted only in Fahrenheit mode; fixed selects 0, 1 or 2
     * decimals. For example, 25 with fixed 0 in Celsius mode gives 25℃.
     */
    private String getTempBySettingsUnit(float temp, int fixed) {
        TempUnit tempUnit = ShareTools.getTempUnit(mContext);
        if (tempUnit == TempUnit.F) {
            temp = XTools.celsius2Fahrenheit(temp);
            if (fixed == 0) {
                return String.format("%.0f", temp) + "℉";
            } else if (fixed == 1) {
                return String.format("%.1f", temp) + "℉";
            } else if (fixed == 2) {
                return String.format("%.2f", temp) + "℉";
            }
        } else {
            if (fixed == 0) {
                return String.format("%.0f", temp) + "℃";
            } else if (fixed == 1) {
                return String.format("%.1f", temp) + "℃";
            } else if (fixed == 2) {
                return String.format("%.2f", temp) + "℃";
            }
        }
        return String.format("%.2f", temp) + "℃";
    }

    /**
     * The correction is an offset, not a temperature, so Fahrenheit only scales it: 0.1℃ shows as
     * "0.2℉", not as 32.2.
     */
    private String getCorrectionBySettingsUnit(float correction) {
        if (ShareTools.getTempUnit(mContext) == TempUnit.F) {
            return String.format("%.1f", correction * 1.8f) + "℉";
        }
        return getTempBySettingsUnit(correction, 1);
    }

    /**
     * Text is built from the stored values and each stepper position is scaled to its integer
     * unit: a correction of 1.5 becomes 15 and an emissivity of 0.95 becomes 95.
     */
    private void updateTempSettingsWindowParameter() {
        //校准
        float correction = ShareTools.getCorrection(mContext);
        mCorrectionStepper.setText(getCorrectionBySettingsUnit(correction));
        mCorrectionStepper.setValue((int) (correction * 10));

        //反射温度
        int reflection = ShareTools.getReflection(mContext);
        mReflectionStepper.setText(getTempBySettingsUnit(reflection, 0));
        mReflectionStepper.setValue(reflection);
        //环境温度
        int ambtemp = ShareTools.getAmbtemp(mContext);
        mAmbtempStepper.setText(getTempBySettingsUnit(ambtemp, 0));
        mAmbtempStepper.setValue(ambtemp);
        //湿度
        float humidity = ShareTools.getHumidity(mContext);
        mHumidityStepper.setText(String.format("%.2f", humidity));
        mHumidityStepper.setValue((int) (humidity * 100));
        //发射率
        float emissivity = ShareTools.getEmissivity(mContext);
        mEmissivityStepper.setText(String.format("%.2f", emissivity));
        mEmissivityStepper.setValue((int) (emissivity * 100));
        //距离
        int distance = ShareTools.getDistance(mContext);
        mDistanceStepper.setText(distance + "m");
        mDistanceStepper.setValue(distance);

    }

    /**
     * Only the stored unit is checked.
     */
    private void updateTempSettingsWindowTempUnit() {
        TempUnit tempUnit = ShareTools.getTempUnit(mContext);
        mTempSettingsUnitCImageView.setImageResource(tempUnit == TempUnit.C ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
        mTempSettingsUnitFImageView.setImageResource(tempUnit == TempUnit.F ? R.mipmap.ic_check_focus : R.mipmap.ic_check_normal);
    }

    /**
     * Views other than the two unit rows give C.
     */
    private TempUnit getTempUnitByView(View view) {
        TempUnit tempUnit = TempUnit.C;
        switch (view.getId()) {
            case R.id.tempsettings_unit_c:
                tempUnit = TempUnit.C;
                break;
            case R.id.tempsettings_unit_f:
                tempUnit = TempUnit.F;
                break;
        }
        return tempUnit;
    }

    /**
     * Steppers are set to the UVCConfig defaults, the values are stored, and with an open device
     * the six writes are scheduled 500 ms apart under a wait dialog. Each SendRunnable spreads its
     * own bytes over at most 120 ms, so the 500 ms spacing keeps two writes from interleaving.
     */
    private void resetTempParameter() {
        float correction = UVCConfig.CORRECTION_DEF_VALUE;
        XTools.say("校准重置：" + getCorrectionBySettingsUnit(correction));
        mCorrectionStepper.setText(getCorrectionBySettingsUnit(correction));
        mCorrectionStepper.setValue((int) (correction * 10));

        //反射温度
        int reflection = UVCConfig.REFLECTION_DEF_VALUE;
        mReflectionStepper.setText(getTempBySettingsUnit(reflection, 0));
        mReflectionStepper.setValue(reflection);
        //环境温度
        int ambtemp = UVCConfig.AMBTEMP_DEF_VALUE;
        mAmbtempStepper.setText(getTempBySettingsUnit(ambtemp, 0));
        mAmbtempStepper.setValue(ambtemp);
        //湿度
        float humidity = UVCConfig.HUMIDITY_DEF_VALUE;
        mHumidityStepper.setText(String.format("%.2f", humidity));
        mHumidityStepper.setValue((int) (humidity * 100));
        //发射率
        float emissivity = UVCConfig.EMISSIVITY_DEF_VALUE;
        mEmissivityStepper.setText(String.format("%.2f", emissivity));
        mEmissivityStepper.setValue((int) (emissivity * 100));
        //距离
        int distance = UVCConfig.DISTANCE_DEF_VALUE;
        mDistanceStepper.setText(distance + "m");
        mDistanceStepper.setValue(distance);


        // The values are read back from the steppers rather than taken from the defaults above, so
        // what is saved and sent is whatever each stepper holds after setValue.
        float f1 = mCorrectionStepper.getValue() / 10f;
        int i1 = mReflectionStepper.getValue();
        int i2 = mAmbtempStepper.getValue();
        float f2 = mHumidityStepper.getValue() / 100f;
        float f3 = mEmissivityStepper.getValue() / 100f;
        int i3 = mDistanceStepper.getValue();

        // 1、保存值
        ShareTools.setCorrection(mContext, f1);
        ShareTools.setReflection(mContext, i1);
        ShareTools.setAmbtemp(mContext, i2);
        ShareTools.setHumidity(mContext, f2);
        ShareTools.setEmissivity(mContext, f3);
        ShareTools.setDistance(mContext, i3);

        // 2、发送测温参数
        if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
            // Marks the wait, so a disconnect before the 3000 ms success message turns into an
            // error tip.
            isResetWait = true;
            showWaitMessage(LanguageUtil.getStringByLocale(this, R.string.tip_msg_save_wait));
            mHandler.removeMessages(WHAT_WAIT_SAVE_SUCCESS);

            // Offsets match handleMessage: correction 0, reflection 4, ambient 8, humidity 12,
            // emissivity 16, distance 20. Distance is passed as an int and so takes the two-byte
            // path.
            mHandler.postDelayed(new SendRunnable(f1, 0), 0);
            mHandler.postDelayed(new SendRunnable(i1 * 1f, 4), 500);
            mHandler.postDelayed(new SendRunnable(i2 * 1f, 8), 1000);
            mHandler.postDelayed(new SendRunnable(f2, 12), 1500);
            mHandler.postDelayed(new SendRunnable(f3, 16), 2000);
            mHandler.postDelayed(new SendRunnable(i3, 20), 2500);

            mHandler.sendEmptyMessageDelayed(WHAT_WAIT_SAVE_SUCCESS, 3000);
        }
    }

    /**
     * The auto shutter timer and its task; both are null when it is stopped.
     */
    Timer timerAutoShut = null;
    TimerTask taskAutoShut = null;

    /**
     * 启动自动关闭状态
     */
    private void startAutoShut() {

        // The first click fires 60 s after the start and then every 60 s, on the UI thread,
        // clicking the shutter button so onShutClick runs. It is started at the end of
        // startDevicePreview.
        if (timerAutoShut == null) {
            timerAutoShut = new Timer();
        }

        if (taskAutoShut == null) {

            taskAutoShut = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShut.performClick();
                        }
                    });
                }
            };
        }

        if (timerAutoShut != null && taskAutoShut != null) {
            timerAutoShut.schedule(taskAutoShut, 1000 * 60, 1000 * 60);
        }
    }

    /**
     * 停止自动关闭状态
     */
    private void stopAutoShut() {
        // Both are cancelled and set to null, so the next start builds a new Timer and TimerTask;
        // in Java a cancelled Timer or TimerTask cannot be scheduled again.
        if (timerAutoShut != null) {
            timerAutoShut.cancel();
            timerAutoShut = null;
        }

        if (taskAutoShut != null) {
            taskAutoShut.cancel();
            taskAutoShut = null;
        }
    }

    /**
     * All six conditions must hold. If a device connects before the surface exists, mSurface is
     * still null, the check fails, and onSurfaceCreated later sends the start message again.
     */
    private boolean checkSurfaceByPreView() {
        boolean result = true;

        if (mUVCCameraTextureView == null
                || !mUVCCameraTextureView.hasRender()
                || !mUVCCameraTextureView.hasSurface()
                || !onSurfaceCreated
                || mSurface == null
                || mUsbControlBlock == null) {
            result = false;
            XTools.say("mUVCCameraTextureView != null?" + (mUVCCameraTextureView != null));
            XTools.say("mUVCCameraTextureView.hasRender()?" + mUVCCameraTextureView.hasRender());
            XTools.say("mUVCCameraTextureView.hasSurface()?" + mUVCCameraTextureView.hasSurface());
            XTools.say("onSurfaceCreated?" + onSurfaceCreated);
            XTools.say("mSurface != null?" + (mSurface != null));
            XTools.say("mUsbControlBlock != null?" + (mUsbControlBlock != null));
        }
        return result;
    }

    /**
     * The handler takes 1 for on and 0 for off.
     */
    private void setWatermarkState(boolean state) {
        if (mUVCCameraHandler != null) {
            mUVCCameraHandler.watermarkOnOff(state ? 1 : 0);
        }
    }

    /**
     * Runs only after checkSurfaceByPreView passes. The device is opened, the temperature bitmap
     * is sized to the view, the preview starts on mSurface, and cursors, unit and watermark are
     * applied. Then the timeline runs: a write at 500 ms, palette at 1000, range 120 with factor
     * 1.5 at once, writes at 1100 and 1600, refresh at 2500, then the auto shutter starts.
     */
    private void startDevicePreview(UsbControlBlock usbControlBlock) {
        mUVCCameraHandler.open(usbControlBlock);
        mUVCCameraTextureView.iniTempBitmap(
                mUVCCameraTextureView.getWidth(),
                mUVCCameraTextureView.getHeight()
        );
        mUVCCameraHandler.startPreview(mSurface);

        setWatermarkCursorSize();

        mUVCCameraTextureView.setBitmap(mRedCursor, mGreenCursor, mBlueCursor, mYellowCursor, mWatermarkCursor);
        setTemperatureUnit(ShareTools.getTempUnit(mContext));
        setWatermarkState(ShareTools.getWatermark(mContext));

        setZoomAbs(0x8004, 500);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setPalette(ShareTools.getPalette(mContext));
            }
        }, 1000);

        mTempRange = CONTROL_120;
        mUVCCameraHandler.setTempRange(mTempRange);
        mUVCCameraHandler.setShutterFix(1.5f);

        setZoomAbs(0x8020, 1100);
        setZoomAbs(0x8000, 1600);

        whenShutRefresh(2500);

        startAutoShut();
    }

    /**
     * The watermark is scaled to an eighth of the view width, keeping its aspect ratio. A 200 by
     * 100 bitmap on a 1600 px view gives ratio 2.0, width 200 and height 100. The scaled bitmap
     * replaces the field, so each later call scales from the current bitmap. Scaling is skipped
     * while the view width is still 0.
     */
    private void setWatermarkCursorSize() {
        if (mWatermarkCursor != null) {
            if (mUVCCameraTextureView != null && mUVCCameraTextureView.getWidth() != 0) {
                double scaleW = mWatermarkCursor.getWidth() / (mWatermarkCursor.getHeight() * 1.0);
                int waterW = (int) (mUVCCameraTextureView.getWidth() / 8.0f);
                int waterH = (int) (waterW / scaleW);
                XTools.say("水印W  =" + waterW + ",H = " + waterH);
                mWatermarkCursor = XTools.bitmapScale(mWatermarkCursor, waterW, waterH);
            }
        }
    }

    /**
     * The command id passed to getTemperaturePara when the parameter block is read.
     */
    private static final int IIC_CMD_CORRECTION = 0x80;

    /**
     * Needs at least 22 bytes: floats at 0, 4, 8, 12 and 16 and a short at 20, the same offsets
     * the writes target. Reflection and ambient are truncated to whole degrees. The values are
     * stored so the popup shows them; after a failed read the stored values stay.
     */
    private void getDeviceTempParameter() {
        if (mUVCCameraHandler != null && mUVCCameraHandler.isOpened()) {
            byte[] data = mUVCCameraHandler.getTemperaturePara(IIC_CMD_CORRECTION);
            if (data != null && data.length >= 22) {
                float correction = XTools.getFloat(data, 0);
                int reflection = (int) XTools.getFloat(data, 4);
                int ambtemp = (int) XTools.getFloat(data, 8);
                float humidity = XTools.getFloat(data, 12);
                float emissivity = XTools.getFloat(data, 16);
                int distance = XTools.getShort(data, 20);
                ShareTools.setCorrection(mContext, correction);
                ShareTools.setReflection(mContext, reflection);
                ShareTools.setAmbtemp(mContext, ambtemp);
                ShareTools.setHumidity(mContext, humidity);
                ShareTools.setEmissivity(mContext, emissivity);
                ShareTools.setDistance(mContext, distance);
                XTools.say("温度参数获取成功：" +
                        "correction = " + correction +
                        ",reflection = " + reflection +
                        ",ambtemp = " + ambtemp +
                        ",humidity = " + humidity +
                        ",emissivity = " + emissivity +
                        ",distance = " + distance);
            } else {
                XTools.say("温度参数获取失败");
            }
        } else {
            XTools.say("温度参数获取失败，mUVCCameraHandler.isOpened()? = " + mUVCCameraHandler.isOpened());
        }
    }

    /**
     * The three tip helpers below all show a TipDialog on this activity, differing only in its
     * type.
     */
    protected void tipMessage(String tip, TipDialog.TYPE type) {
        TipDialog.show(this, tip, type);
    }

    protected void tipError(String tip) {
        tipMessage(tip, TipDialog.TYPE.ERROR);
    }

    protected void tipWarning(String tip) {
        tipMessage(tip, TipDialog.TYPE.WARNING);
    }

    protected void tipSuccess(String tip) {
        tipMessage(tip, TipDialog.TYPE.SUCCESS);
    }

    /**
     * Shows the library's wait dialog; dismissWaitMessage closes it.
     */
    protected void showWaitMessage(String tip) {
        WaitDialog.show(this, tip);
    }

    protected void dismissWaitMessage() {
        WaitDialog.dismiss();
    }


    /**
     * Turns one parameter into device writes. An Integer is sent as two bytes and a Float as four,
     * each starting at position; a value of any other type sends nothing and only logs.
     */
    public class SendRunnable implements Runnable {

        private int position;
        private Object value;

        /**
         * position is the offset the first byte is written to; later bytes use the following
         * offsets.
         */
        public SendRunnable(Object value, int position) {
            this.value = value;
            this.position = position;
        }

        /**
         * Delays count from when this runs: for an Integer, bytes at 20 and 40 ms and a refresh at
         * 60 ms; for a Float, bytes at 20 to 80 ms and a refresh at 120 ms.
         */
        @Override
        public void run() {

            if (value instanceof Integer) {
                byte[] bytes = int2byte((Integer) value);
                sendShortCommand(position, bytes[0], bytes[1], 20, 40, 60);
            } else if (value instanceof Float) {
                byte[] bytes = float2byte((Float) value);
                sendFloatCommand(position, bytes[0], bytes[1], bytes[2], bytes[3],
                        20, 40, 60, 80, 120);
            }
            XTools.say("发送数据：position = " + position);

        }

        /**
         * Uses the IEEE 754 bits from floatToIntBits, lowest byte first. The cast keeps only the
         * low 8 bits, so the sign bits that the arithmetic shift copies in do not matter. For 1.5f
         * the bits are 0x3FC00000 and the result is 0x00, 0x00, 0xC0, 0x3F.
         */
        private byte[] float2byte(float f) {
            // 把float转换为byte[]
            int fbit = Float.floatToIntBits(f);
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++) {
                b[i] = (byte) fbit;
                fbit = (fbit >> 8);
            }
            return b;
        }

        /**
         * Little-endian split into four bytes; SendRunnable sends only the first two, so a value
         * must fit in 16 bits to arrive whole. For 300 (0x12C) the bytes are 0x2C and 0x01,
         * written at position 20 as 0x142C and 0x1501.
         */
        private byte[] int2byte(int res) {
            byte[] targets = new byte[4];
            targets[3] = (byte) (res >> 24);// 最高位
            targets[2] = (byte) (res >> 16); // 次高位
            targets[1] = (byte) (res >> 8);// 次低位
            targets[0] = (byte) (res >> 0);// 最低位
            return targets;
        }
    }
}
