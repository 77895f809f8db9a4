/*
 * Launches the app with a camera attached and prints three things to standard output: the started
 * activity and application classes, the state the camera handler recorded, and an indented tree of
 * the home screen's right-menu views. It asserts nothing, so it fails only if a step throws. print
 * walks the view tree depth-first, adding two spaces per level. Each line shows the view's simple
 * class name, its resource entry name when it has an id, quoted text for a TextView, and a
 * clickable mark.
 */
package com.telvatix.Xtherm.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.telvatix.Xtherm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (README): a thermal camera plugged in, the launcher activity from the
 * manifest, then prints what the camera received and the home screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		HomeActivity home = AppHost.launchWithCamera();
		UVCCameraHandler camera = AppHost.camera(home);
		System.out.println("Started " + home.getClass().getName() + " in " + home.getApplication().getClass().getName());
		System.out.println("Camera: opened=" + camera.isOpened() + " previewing=" + camera.isPreviewing()
				+ " palette=" + camera.getPalette() + " range=" + camera.getTempRange()
				+ " shutterFix=" + camera.getShutterFix() + " watermark=" + camera.getWatermark()
				+ " commands=" + camera.getValues());
		System.out.println("Home screen controls:");
		print((ViewGroup) home.findViewById(R.id.home_rightmenu_layout), "  ");
	}

	private static void print(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			// Views without an id get an empty name, because asking Resources for the entry name
			// of NO_ID would throw.
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
					+ (view.isClickable() ? " (clickable)" : ""));
			// Children of a ViewGroup are printed right after it, one level deeper, before its
			// next sibling.
			if (view instanceof ViewGroup) {
				print((ViewGroup) view, indent + "  ");
			}
		}
	}
}
