/*
 * Produces a thumbnail bitmap and a video duration for a media file away from the calling thread.
 * load wraps the file and listener in a task and submits it to one cached thread pool, created on
 * first use and shared by all callers. run either grabs a frame from the middle of an .mp4 with
 * MediaMetadataRetriever or decodes a .png in full. It then calls onThumbnail and after it
 * onVideoTime, both on the pool thread, so listeners must post any view work to the UI thread
 * themselves.
 */
package com.telvatix.Xtherm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoad extends Thread {
	private File mFile;
	private OnLoadListener mOnLoadListener;

	private static ExecutorService sExecutorService;

	public static void load(File file, OnLoadListener listener) {
		if (sExecutorService == null) {
			sExecutorService = Executors.newCachedThreadPool();
		}

		ThumbnailLoad task = new ThumbnailLoad();
		task.mFile = file;
		task.mOnLoadListener = listener;

		sExecutorService.execute(task);
	}

	@Override
	public void run() {
		Bitmap thumbnail = null;
		// Stays -1 for files not handled as video or whose retriever failed to open; becomes 0
		// when the retriever opened but the duration was missing or could not be read.
		long duration = -1;
		if (mFile != null && mFile.exists() && mFile.isFile()) {
			String name = mFile.getName();
			// The type is chosen by a substring match anywhere in the name, so "a.mp4.tmp" is
			// treated as a video.
			if (name.indexOf(".mp4") != -1) {
				MediaMetadataRetriever media = new MediaMetadataRetriever();
				try {
					media.setDataSource(mFile.toString());
				} catch (Exception e) {
					e.printStackTrace();
					try {
						media.release();
						// Setting null marks the retriever as unusable, so the duration, frame and
						// release steps below are all skipped.
						media = null;
					} catch (IOException e1) {
						throw new RuntimeException(e1);
					}
				}
				if (media != null) {
					try {
						String dur = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if (!TextUtils.isEmpty(dur)) {
							duration = Long.parseLong(dur);
						} else {
							duration = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
						XTools.say("视频时长获取失败：" + mFile);
						duration = 0;
					}
				}
				if (media != null) {
					try {
						if (duration > 0) {
							// duration is in milliseconds, getFrameAtTime expects microseconds
							thumbnail = media.getFrameAtTime(duration * 1000 / 2);
						} else {
							// Without a usable duration, the retriever picks the frame itself.
							thumbnail = media.getFrameAtTime();
						}
						if (thumbnail == null) {
							XTools.say("视频缩略图获取为空：" + mFile);
						} else {
							XTools.say("视频缩略图获取成功：" + mFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
						XTools.say("视频缩略图获取失败：" + mFile);
					}
				}

				if (media != null) {
					try {
						media.release();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			} else if (name.indexOf(".png") != -1) {
				// Decodes the whole image at full size; the duration stays -1, so listeners treat
				// it as a still image.
				thumbnail = BitmapFactory.decodeFile(mFile.toString());
			}
		}

		// Both callbacks always fire when a listener is set, even if the file was missing or
		// unreadable, with a null bitmap in that case.
		if (mOnLoadListener != null) {
			mOnLoadListener.onThumbnail(thumbnail);
		}
		if (mOnLoadListener != null) {
			mOnLoadListener.onVideoTime(duration);
		}
	}

	public interface OnLoadListener {
		void onThumbnail(Bitmap bitmap);

		void onVideoTime(long msec);
	}

}
