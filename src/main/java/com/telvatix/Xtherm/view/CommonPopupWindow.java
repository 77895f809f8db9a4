package com.telvatix.Xtherm.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * The app's popup: a layout shown beside an anchor, dimming the screen behind it to the given
 * level while it shows.
 */
public class CommonPopupWindow extends PopupWindow {
	private Context mContext;
	private float mBackGroundLevel = 1f;

	private CommonPopupWindow(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		setWindowAlpha(mBackGroundLevel);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		setWindowAlpha(1f);
	}

	private void setWindowAlpha(float level) {
		if (mContext instanceof Activity) {
			WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
			lp.alpha = level;
			((Activity) mContext).getWindow().setAttributes(lp);
		}
	}

	public static class Builder {
		private Context mContext;
		private View mView;
		private float mBackGroundLevel = 1f;
		private int mWidth, mHeight;
		private boolean mOutsideTouchable;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setView(int layoutResId) {
			mView = LayoutInflater.from(mContext).inflate(layoutResId, null);
			return this;
		}

		/**
		 * 1f leaves the screen behind as it is; smaller values darken it.
		 */
		public Builder setBackGroundLevel(float level) {
			mBackGroundLevel = level;
			return this;
		}

		public Builder setWidthAndHeight(int width, int height) {
			mWidth = width;
			mHeight = height;
			return this;
		}

		public Builder setOutsideTouchable(boolean touchable) {
			mOutsideTouchable = touchable;
			return this;
		}

		public CommonPopupWindow create() {
			CommonPopupWindow window = new CommonPopupWindow(mContext);
			window.mBackGroundLevel = mBackGroundLevel;
			window.setContentView(mView);
			window.setWidth(mWidth);
			window.setHeight(mHeight);
			// A background is what lets a touch outside close the window.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setOutsideTouchable(mOutsideTouchable);
			return window;
		}
	}
}
