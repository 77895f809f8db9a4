/*
 * Builds a horizontal row of a minus button, a seek bar, a plus button and a text view, and stores
 * the value as the bar's progress shifted by the minimum, so the bar runs from 0 to max minus min.
 * Drags report each user change and then the release to the one listener. Button taps move the
 * value by one and report both at once. setValue moves the bar without reporting.
 */
package com.telvatix.Xtherm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An integer between android:min and android:max (from the layout) that the user steps with the
 * - and + buttons or drags with the bar. The shown text is set by the caller.
 */
public class StepperView extends LinearLayout {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMin;
	private SeekBar mSeekBar;
	private TextView mTextView;
	private StepperValueChangeListener mListener;

	public StepperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attrs must not be null, and missing attributes give 0 and 100. With min 1 and max 10 the
		// bar's max is 9, and value 3 is progress 2.
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
		int max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(v -> step(-1));
		mSeekBar = new SeekBar(context);
		mSeekBar.setMax(max - mMin);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set from code, including through setValue and step, arrives with
				// fromUser false and is not reported here.
				if (fromUser && mListener != null) {
					mListener.onValueChange(StepperView.this, getValue());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null) {
					mListener.onStopTrackingTouch(StepperView.this, getValue());
				}
			}
		});
		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(v -> step(1));
		mTextView = new TextView(context);
		mTextView.setMinEms(3);
		mTextView.setGravity(Gravity.CENTER);

		// Callers reach the plus button as child 2 and the text as child 3, so this add order
		// matters. The bar's zero width with weight 1 gives it the space left over.
		addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * One tap is a whole gesture: the change is reported, then the release.
	 */
	private void step(int delta) {
		int old = getValue();
		setValue(old + delta);
		// The seek bar clamps progress to its range, so a tap at either end leaves the value
		// unchanged and reports nothing.
		if (mListener != null && getValue() != old) {
			mListener.onValueChange(this, getValue());
			mListener.onStopTrackingTouch(this, getValue());
		}
	}

	public void setValue(int value) {
		mSeekBar.setProgress(value - mMin);
	}

	public int getValue() {
		return mSeekBar.getProgress() + mMin;
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	public void setOnValueChangeListener(StepperValueChangeListener listener) {
		mListener = listener;
	}

	public interface StepperValueChangeListener {
		void onValueChange(View view, int value);

		void onStopTrackingTouch(View view, int value);
	}
}
