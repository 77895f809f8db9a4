/*
 * Backs a grid of media files with square cells, three per row, each showing a thumbnail, an
 * optional video duration and a selection toggle. Cells are reused through a ViewHolder stored in
 * the view's tag. Every bind starts a ThumbnailLoad whose results are posted back to that holder.
 * Selected files are kept in a map from grid position to path, so they survive view recycling.
 * Each toggle reports the new count to OnGalleryListener, a thumbnail tap reports its position,
 * and callers read the selection through getDeleteFiles.
 */
package com.telvatix.Xtherm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatix.Xtherm.R;
import com.telvatix.Xtherm.tools.ThumbnailLoad;
import com.telvatix.Xtherm.tools.XTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoViewAdapter extends BaseAdapter {
	private Context mContext;
	private int numColumns = 3;
	private File[] mPhotoFiles;
	private int itemW;
	private int itemH;
	/**
	 * Keyed by grid position with the file path as value, so entries stay meaningful only while
	 * mPhotoFiles keeps its order.
	 */
	private Map<Integer, String> mDeleteFiles;

	private OnGalleryListener mOnGalleryListener;

	public PhotoViewAdapter(Context context, File[] files, OnGalleryListener onGalleryListener) {
		mContext = context;
		mPhotoFiles = files;
		mDeleteFiles = new HashMap<>();
		mOnGalleryListener = onGalleryListener;

		initItemSize();
	}

	/**
	 * Subtracts four grid spacings from the screen width and splits the rest over the columns,
	 * truncating. For example, a 1080 px screen with 10 px spacing gives (1080 - 40) / 3 = 346 px
	 * per cell.
	 */
	private void initItemSize() {
		float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		float itemSpace = mContext.getResources().getDimension(R.dimen.grid_view_space) * 4;
		itemW = (int) ((screenWidth - itemSpace) / numColumns);
		// Cells are square.
		itemH = itemW;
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
	public Object getItem(int position) {
		return mPhotoFiles[position];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			view = View.inflate(mContext, R.layout.activity_media_item, null);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Inflating with a null parent leaves no layout params, so fresh ones are made before
			// the fixed cell size is applied.
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.width = itemW;
			lp.height = itemH;
			view.setLayoutParams(lp);

			holder = new ViewHolder();
			holder.mImageView = view.findViewById(R.id.image_view);
			holder.mImageSelect = view.findViewById(R.id.image_select);
			holder.mVideoTime = view.findViewById(R.id.video_time);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final ViewHolder finalHolder = holder;
		final File file = mPhotoFiles[position];
		// The callbacks below compare this field by reference with the file captured at bind time;
		// the same array entry is used at each bind, so a rebind of the same position still
		// matches.
		holder.mFile = file;
		// A load starts on every bind, including recycled views. Results come from a pool thread
		// and are posted to the UI thread, where a result for a file the view no longer shows is
		// dropped.
		ThumbnailLoad.load(file, new ThumbnailLoad.OnLoadListener() {
			@Override
			public void onThumbnail(final Bitmap thumbnail) {
				finalHolder.mImageView.post(new Runnable() {
					@Override
					public void run() {
						if (finalHolder.mFile != file) {
							return;
						}
						finalHolder.mImageView.setImageBitmap(thumbnail);
					}
				});
			}

			@Override
			public void onVideoTime(final long time) {
				finalHolder.mVideoTime.post(new Runnable() {
					@Override
					public void run() {
						if (finalHolder.mFile != file) {
							return;
						}
						// -1 means the file was not read as a video; a duration of 0 still shows,
						// formatted by XTools.
						if (time == -1) {
							finalHolder.mVideoTime.setVisibility(View.GONE);
						} else {
							finalHolder.mVideoTime.setVisibility(View.VISIBLE);
							finalHolder.mVideoTime.setText(XTools.longTime2HHmmss(time));
						}
					}
				});
			}
		});

		holder.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelect(position);
			}
		});
		// The toggle state comes from the map, not from the view, because a recycled view still
		// carries the previous cell's icon and tag.
		boolean showSelect = findDeletePosition(position);
		holder.mImageSelect.setImageResource(showSelect ? R.mipmap.ic_selection : R.mipmap.ic_select);
		// The tag holds the current state so the click handler can flip it without looking it up
		// in the map.
		holder.mImageSelect.setTag(showSelect);
		holder.mImageSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored state. For example, false becomes true, which shows
				// ic_selection and stores the path under this position; pressing again removes
				// that entry.
				boolean select = !(boolean) v.getTag();
				((ImageView) v).setImageResource(select ? R.mipmap.ic_selection : R.mipmap.ic_select);
				v.setTag(select);
				if (select) {
					mDeleteFiles.put(position, mPhotoFiles[position].toString());
				} else {
					mDeleteFiles.remove(position);
				}
				// Reports the map size after the change. For example, selecting positions 0 and
				// then 4 reports 1, then 2.
				onDeleteNumberChange(mDeleteFiles.size());
			}
		});
		return view;
	}

	/**
	 * Returns the map itself, so changes made by the caller also change which cells show as
	 * selected on the next bind.
	 */
	public Map<Integer, String> getDeleteFiles() {
		return mDeleteFiles;
	}

	private boolean findDeletePosition(int position) {
		if (mDeleteFiles != null && mDeleteFiles.size() > 0) {
			// Any non-null entry under the position counts as selected.
			return mDeleteFiles.get(position) != null;
		}
		return false;
	}

	private void onDeleteNumberChange(int number) {
		if (mOnGalleryListener != null) {
			mOnGalleryListener.onDeleteNumberChange(number);
		}
	}

	private void onSelect(int position) {
		if (mOnGalleryListener != null) {
			mOnGalleryListener.onSelect(position);
		}
	}

	public interface OnGalleryListener {
		void onDeleteNumberChange(int number);

		void onSelect(int position);
	}

	/**
	 * One per recycled cell view, reached through the view's tag; mFile is the file this cell was
	 * last bound to.
	 */
	public class ViewHolder {
		public File mFile;
		public ImageView mImageSelect;
		public TextView mVideoTime;
		public ImageView mImageView;
	}
}
