// Stand-in for the USB camera library's USBMonitor: watches USB devices through Android's
// UsbManager (attach/detach broadcasts), asks for permission to use a device, opens it, and
// reports each step to an OnDeviceConnectListener on the main thread.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {
	private static final String TAG = "USBMonitor";
	/** Action of the broadcast that answers requestPermission (EXTRA_DEVICE, EXTRA_PERMISSION_GRANTED). */
	public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);

		void onDettach(UsbDevice device);

		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

		void onCancel(UsbDevice device);
	}

	/** An opened device and its connection (null if UsbManager could not open it). */
	public static class UsbControlBlock {
		private final UsbDevice mDevice;
		private UsbDeviceConnection mConnection;

		public UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
			mDevice = device;
			mConnection = connection;
		}

		public UsbDevice getDevice() {
			return mDevice;
		}

		synchronized void close() {
			if (mConnection != null) {
				mConnection.close();
				mConnection = null;
			}
		}
	}

	private final Context mContext;
	private final UsbManager mUsbManager;
	private final OnDeviceConnectListener mListener;
	/** Connected devices by device name. */
	private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
	private boolean mRegistered;

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		mContext = context;
		mListener = listener;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/** Starts watching, then reports every device already plugged in through onAttach. */
	public void register() {
		if (mRegistered) return;
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// System USB broadcasts and our own PendingIntent both reach a not-exported receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		mRegistered = true;
		Log.i(TAG, "register");
		if (mUsbManager != null) {
			for (UsbDevice device : mUsbManager.getDeviceList().values()) {
				Log.i(TAG, "attached: " + device.getDeviceName());
				mListener.onAttach(device);
			}
		}
	}

	public void unregister() {
		if (!mRegistered) return;
		mRegistered = false;
		mContext.unregisterReceiver(mReceiver);
		Log.i(TAG, "unregister");
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	/** Unregisters and closes every open device (without listener calls). */
	public void destroy() {
		unregister();
		for (UsbControlBlock block : mCtrlBlocks.values()) {
			block.close();
		}
		mCtrlBlocks.clear();
		Log.i(TAG, "destroy");
	}

	/**
	 * Connects to the device (onConnect) if the app may use it, otherwise asks the user; the
	 * answer arrives as ACTION_USB_PERMISSION and leads to onConnect or onCancel.
	 */
	public void requestPermission(UsbDevice device) {
		if (device == null || mUsbManager == null) return;
		if (mUsbManager.hasPermission(device)) {
			connect(device);
			return;
		}
		Log.i(TAG, "requestPermission " + device.getDeviceName());
		// Explicit (package set) and mutable, so UsbManager can add the device and the answer.
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, flags));
	}

	/** Opens the device, or reuses the block of a device that is still connected. */
	private void connect(UsbDevice device) {
		UsbControlBlock block = mCtrlBlocks.get(device.getDeviceName());
		boolean createNew = block == null;
		if (createNew) {
			block = new UsbControlBlock(device, mUsbManager.openDevice(device));
			mCtrlBlocks.put(device.getDeviceName(), block);
		}
		Log.i(TAG, "connect " + device.getDeviceName() + " createNew=" + createNew);
		mListener.onConnect(device, block, createNew);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		@SuppressWarnings("deprecation") // getParcelableExtra(String, Class) is broken on API 33
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) return;
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					connect(device);
				} else {
					Log.i(TAG, "permission denied: " + device.getDeviceName());
					mListener.onCancel(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.i(TAG, "attached: " + device.getDeviceName());
				mListener.onAttach(device);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.i(TAG, "detached: " + device.getDeviceName());
				UsbControlBlock block = mCtrlBlocks.remove(device.getDeviceName());
				if (block != null) {
					mListener.onDisconnect(device, block);
					block.close();
				}
				mListener.onDettach(device);
			}
		}
	};
}
