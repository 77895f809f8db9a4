/*
 * Pages through media file paths in a ViewPager, one full-screen page per path. Each page is
 * inflated when the pager asks for it and filled by a background ThumbnailLoad task. That task's
 * callbacks run on a pool thread, so they post to the page's views. The play button stays visible
 * only when the loader reports a real duration. Tapping it passes the page position to the
 * OnPlayListener given at construction.
 */
package com.telvatix.Xtherm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.ThumbnailLoad;

import java.io.File;

public class GalleryAdapter extends PagerAdapter {
	private Context mContext;
	/**
	 * A null array gives zero pages rather than an error, as getCount shows.
	 */
	public String[] mPhotoFiles;

	private OnPlayListener mOnPlayListener;

	public GalleryAdapter(Context context, String[] files, OnPlayListener listener) {
		mOnPlayListener = listener;
		mContext = context;
		mPhotoFiles = files;
	}

	@Override
	public int getCount() {
		if (mPhotoFiles != null) {
			return mPhotoFiles.length;
		} else {
			return 0;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so identity comparison is
		// enough here.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = View.inflate(mContext, R.layout.activity_gallery_item, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		final ImageView fileImage = view.findViewById(R.id.image_view);
		final ImageView playImage = view.findViewById(R.id.play_view);
		playImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayVideo(position);
			}
		});
		// For a missing file no load starts, so the page keeps the layout's default image and play
		// button state.
		File file = new File(mPhotoFiles[position]);
		if (file.exists()) {
			ThumbnailLoad.load(file, new ThumbnailLoad.OnLoadListener() {
				@Override
				public void onThumbnail(final Bitmap thumbnail) {
					fileImage.post(new Runnable() {
						@Override
						public void run() {
							fileImage.setImageBitmap(thumbnail);
						}
					});
				}

				@Override
				public void onVideoTime(final long time) {
					playImage.post(new Runnable() {
						@Override
						public void run() {
							// -1 is what ThumbnailLoad reports when the file was not opened as a
							// video (a name without ".mp4", or a retriever that failed to open);
							// any other value, including 0, counts as playable.
							if (time == -1) {
								playImage.setVisibility(View.GONE);
							} else {
								playImage.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			});
		}

		container.addView(view);
		return view;
	}

	private void onPlayVideo(int position) {
		if (mOnPlayListener != null) {
			mOnPlayListener.onPlayVideo(position);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem, so the cast always holds for pages
		// this adapter created.
		container.removeView((View) object);
	}

	public interface OnPlayListener {
		void onPlayVideo(int position);
	}
}
