/*
 * Drives the media screens under Robolectric the way a user reaches them. Each test first writes
 * files into the camera workspace folder with put, giving each a set modification time. It then
 * opens the media list through the home screen's gallery button and checks the grid, deletion, the
 * gallery pager or the video player. The helpers start activities from the intents the previous
 * screen captured, click views found by their visible text, and idle the main looper after each
 * step so posted work runs before any assertion. await polls with short sleeps for thumbnails that
 * load off the main thread.
 */
package com.telvatix.Xtherm.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerManager;
import cn.jzvd.JZVideoPlayerStandard;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.ThumbnailLoad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The media jobs as a user starts them: the gallery button, the grid, deleting, the pager, the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	@After
	public void releasePlayer() {
		// Resets the video library's static player state after every test, so a player left by one
		// test is not seen as current by the next.
		JZVideoPlayer.releaseAllVideos();
	}

	@Test
	public void mediaListShowsFilesNewestFirstThreeToARowWithThumbnailsAndDurations() throws Exception {
		// The names are out of step with the minutes (a=1, c=2, b=3, d=4). Sorting by name would
		// give a, b, c, d, while newest-first by modification time gives d, b, c, a, which is what
		// the assertion expects.
		File a = put("a.png", 1), c = put("c.png", 2), b = put("b.mp4", 3), d = put("d.png", 4);
		MediaActivity media = openMedia();
		final GridView grid = media.findViewById(R.id.media_view);
		File[] shown = new File[grid.getCount()];
		for (int i = 0; i < shown.length; i++) shown[i] = (File) grid.getItemAtPosition(i);
		assertEquals(Arrays.asList(d, b, c, a), Arrays.asList(shown));
		assertEquals(3, grid.getNumColumns());
		// With three columns, children 0 and 2 share a row (same top, rising left), and child 3
		// starts a second row lower down.
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
		assertTrue(grid.getChildAt(2).getLeft() > grid.getChildAt(1).getLeft());
		assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getTop());
		// In the newest-first order, child 1 is b.mp4, the only video, and child 0 is d.png.
		final TextView time = grid.getChildAt(1).findViewById(R.id.video_time);
		final ImageView thumb = grid.getChildAt(0).findViewById(R.id.image_view);
		// Durations and thumbnails arrive asynchronously, so the test waits for both before
		// reading them.
		await(() -> time.getVisibility() == View.VISIBLE && thumb.getDrawable() != null);
		// put writes only 64 zero bytes for a video, and the expected duration text for it is all
		// zeros.
		assertEquals("00:00:00", time.getText().toString());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.video_time).getVisibility());
	}

	@Test
	public void recycledCellKeepsOnlyItsNewFilesThumbnail() throws Exception {
		put("a.png", 1);
		put("v.mp4", 2);
		List<Runnable> loads = new ArrayList<>();
		// Replaces ThumbnailLoad's static executor with a proxy that only queues each submitted
		// Runnable (taken from the first argument) without running it. This lets the test choose
		// the order in which loads finish.
		ReflectionHelpers.setStaticField(ThumbnailLoad.class, "sExecutorService", Proxy.newProxyInstance(null,
				new Class<?>[]{ExecutorService.class}, (proxy, method, args) -> {
					loads.add((Runnable) args[0]);
					return null;
				}));
		try {
			GridView grid = openMedia().findViewById(R.id.media_view);
			// v.mp4 (minute 2) is newer, so child 0 is the video's cell, and position 1 is a.png.
			View cell = grid.getChildAt(0);
			// The video's cell is bound again to the photo, and the video's load ends last.
			grid.getAdapter().getView(1, cell, grid);
			// Loads queued by the first layout come before the one queued by the rebind. Reversing
			// the list therefore runs the video's load for this cell last, after the photo's load,
			// so a stale result would be the final write.
			Collections.reverse(loads);
			for (Runnable load : loads) load.run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, cell.findViewById(R.id.video_time).getVisibility());
			assertNotNull(((ImageView) cell.findViewById(R.id.image_view)).getDrawable());
		} finally {
			// Done in finally so the recording proxy does not outlive this test even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(ThumbnailLoad.class, "sExecutorService", null);
		}
	}

	@Test
	public void mediaListWithoutFilesShowsNotFound() {
		File dir = MediaMuxerWrapper.getRootWorkSpace();
		assertFalse(dir.exists());
		// Pass 0 checks a missing workspace folder; pass 1 creates it and checks an existing but
		// empty one. Both must show the not-found layout and hide the grid.
		for (int i = 0; i < 2; i++) {
			if (i == 1) assertTrue(dir.mkdirs());
			MediaActivity media = Robolectric.buildActivity(MediaActivity.class).setup().get();
			assertEquals(View.VISIBLE, media.findViewById(R.id.media_notfound_layout).getVisibility());
			assertEquals(View.GONE, media.findViewById(R.id.media_view).getVisibility());
		}
	}

	@Test
	public void deleteRemovesOnlyMarkedFilesAfterConfirmation() throws Exception {
		File a = put("a.png", 1), b = put("b.png", 2), c = put("c.mp4", 3);
		MediaActivity media = openMedia();
		GridView grid = media.findViewById(R.id.media_view);
		// With nothing marked, the delete button shows no confirmation dialog.
		click(media, R.string.delete);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The grid order is c.mp4, b.png, a.png, so children 0 and 2 mark c and a, and b is the
		// file expected to survive.
		grid.getChildAt(0).findViewById(R.id.image_select).performClick();
		grid.getChildAt(2).findViewById(R.id.image_select).performClick();
		assertEquals("(2)", ((TextView) media.findViewById(R.id.media_delete_number)).getText().toString());
		click(media, R.string.delete);
		// Cancel must leave all three files in place.
		confirm(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.exists() && b.exists() && c.exists());
		click(media, R.string.delete);
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.exists() || c.exists());
		assertTrue(b.exists());
		assertEquals(media.getString(R.string.media_delete_tip_succness), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getCount());
		assertEquals(b, grid.getItemAtPosition(0));
		// After a successful delete, the marked count text is cleared and the grid holds only b.
		assertEquals("", ((TextView) media.findViewById(R.id.media_delete_number)).getText().toString());
	}

	@Test
	public void galleryPagesFromTappedItemAndPlaysOnlyVideos() throws Exception {
		File a = put("a.png", 1), b = put("b.png", 2), v = put("v.mp4", 3);
		MediaActivity media = openMedia();
		GridView grid = media.findViewById(R.id.media_view);
		// The order is v, b, a, so child 1 is b. It is passed as zero-based position 1, and the
		// counter shows it one-based as "2 / 3".
		grid.getChildAt(1).findViewById(R.id.image_view).performClick();
		Intent intent = shadowOf(media).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("GALLERY_POSITION", -1));
		assertArrayEquals(new String[] {v.getPath(), b.getPath(), a.getPath()}, intent.getStringArrayExtra("GALLERY_FILES"));
		GalleryActivity gallery = start(intent, GalleryActivity.class);
		TextView number = gallery.findViewById(R.id.gallery_number);
		assertEquals("2 / 3", number.getText().toString());
		final ViewPager pager = gallery.findViewById(R.id.gallery_view);
		// The counter follows the pager's current page in both directions.
		pager.setCurrentItem(2);
		assertEquals("3 / 3", number.getText().toString());
		pager.setCurrentItem(0);
		assertEquals("1 / 3", number.getText().toString());
		// Waits until every page the pager currently holds shows either a play button or a loaded
		// image.
		await(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.findViewById(R.id.play_view).getVisibility() != View.VISIBLE
						&& ((ImageView) page.findViewById(R.id.image_view)).getDrawable() == null) return false;
			}
			return true;
		});
		// Only the video's page shows a play button, and tapping it starts the player with v's
		// path.
		assertEquals(1, playViews(pager).size());
		assertEquals(v.getPath(), play(gallery).getStringExtra("VIDEO_PATH"));
	}

	@Test
	public void videoPlayerPlaysTheFileAndReleasesOnPause() throws Exception {
		File v = put("v.mp4", 1);
		MediaActivity media = openMedia();
		((GridView) media.findViewById(R.id.media_view)).getChildAt(0).findViewById(R.id.image_view).performClick();
		GalleryActivity gallery = start(shadowOf(media).getNextStartedActivity(), GalleryActivity.class);
		await(() -> playViews(gallery.findViewById(R.id.gallery_view)).size() == 1);
		ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, play(gallery)).setup();
		JZVideoPlayerStandard view = player.get().findViewById(R.id.video_view);
		assertEquals(v.getPath(), view.getCurrentUrl());
		// Right after setup, the player is preparing v and is registered as the library's current
		// player.
		assertEquals(JZVideoPlayer.CURRENT_STATE_PREPARING, view.currentState);
		assertSame(view, JZVideoPlayerManager.getCurrentJzvd());
		// Pausing the activity must drop the current player and return the view to its normal
		// state.
		player.pause();
		assertNull(JZVideoPlayerManager.getCurrentJzvd());
		assertEquals(JZVideoPlayer.CURRENT_STATE_NORMAL, view.currentState);
	}

	@Test
	public void videoPlayerWarnsAndFinishesOnEmptyOrMissingPath() {
		String missing = new File(MediaMuxerWrapper.getRootWorkSpace(), "gone.mp4").getPath();
		int[] tips = {R.string.video_path_error, R.string.video_notfound_error};
		// paths[i] pairs with tips[i]. An empty path must give the path error, and a path to a
		// file that does not exist must give the not-found error; both must finish the activity
		// without a current player.
		String[] paths = {"", missing};
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent(AppHost.app(), VideoActivity.class).putExtra("VIDEO_PATH", paths[i]);
			VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			assertEquals(video.getString(tips[i]), ShadowToast.getTextOfLatestToast());
			assertTrue(video.isFinishing());
			assertNull(JZVideoPlayerManager.getCurrentJzvd());
		}
	}

	private static File put(String name, int minute) throws Exception {
		File dir = MediaMuxerWrapper.getRootWorkSpace();
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (name.endsWith(".png")) {
				// Photos are a real 8x8 PNG so thumbnails can decode them.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				out.write(new byte[64]);
			}
		}
		// Fixed base plus whole minutes gives each file a distinct, deterministic time 60,000 ms
		// apart. The result is asserted because a failed set would silently break the expected
		// ordering.
		assertTrue(file.setLastModified(1_600_000_000_000L + minute * 60_000L));
		return file;
	}

	/** Home screen, then its gallery button, then the screen it starts. */
	private static MediaActivity openMedia() throws Exception {
		AppHost.grantPermissions();
		HomeActivity home = AppHost.launch().get();
		click(home, R.string.menu_gallery);
		return start(shadowOf(home).getNextStartedActivity(), MediaActivity.class);
	}

	private static <T extends Activity> T start(Intent intent, Class<T> cls) {
		// Checks that the captured intent targets the expected screen before building it, so a
		// wrong navigation fails here rather than later.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	private static void click(Activity activity, int text) {
		ArrayList<View> views = new ArrayList<>();
		// Matches views whose text equals the string resource and clicks the first. With no match,
		// get(0) throws and the test fails.
		activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be showing before the click and closed after it, with the looper
		// idled in between.
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static ArrayList<View> playViews(ViewGroup pager) {
		ArrayList<View> shown = new ArrayList<>();
		// Only pages the pager currently holds as children are checked, not every item of the
		// adapter.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View play = pager.getChildAt(i).findViewById(R.id.play_view);
			if (play.getVisibility() == View.VISIBLE) shown.add(play);
		}
		return shown;
	}

	/** Taps the one shown play button and returns the player's intent. */
	private static Intent play(GalleryActivity gallery) {
		// Clicks the first visible play button; with none, get(0) throws.
		playViews(gallery.findViewById(R.id.gallery_view)).get(0).performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// At most 100 tries 50 ms apart, about 5 seconds in all, each followed by idling the main
		// looper. The final check fails the test if the condition still does not hold.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
