package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A toast-like popup window that shows a tip text from a given layout
 * and hides it after a timeout or when it is clicked.
 */
public class ToastWindow {

	/**
	 * The layout view of this class object
	 */
	private View mLayout;
	/**
	 * The LayoutParams for adding {@link ToastWindow#mLayout} view
	 */
	private final WindowManager.LayoutParams mParams;
	/**
	 * The system service window manager used for adding the {@link ToastWindow#mLayout}
	 */
	private final WindowManager mWindowManager;

	/**
	 * Runnables for running the {@link ToastWindow#handleShow()} and {@link ToastWindow#handleHide()}
	 * processing on the main UI thread.
	 */
	private Runnable toastShowRunnable = new Runnable() {
		public void run() {
			handleShow();
		}
	};

	private Runnable toastHideRunnable = new Runnable() {
		public void run() {
			handleHide();
		}
	};

	private final Handler mHandler = new Handler();

	/**
	 * Construct a ToastWindow with a given layout resource id.
	 * 
	 * @param context
	 *            the application context
	 * @param iLayoutResId
	 *            the id of the layout resource
	 */
	public ToastWindow(Context context, int iLayoutResId) {
		final LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayout = inflate.inflate(iLayoutResId, null);

		mWindowManager = (WindowManager) context.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		mParams = new WindowManager.LayoutParams();
		// The base width is 256 dp in portrait and 384 dp in landscape, converted to pixels with
		// rounding. At density 2.0, 256 dp gives 512 px. On a 480 px wide screen this exceeds the
		// screen, so 90% is used: 432 px.
		int pixels = 256; // dp
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pixels = 384;
		}
		// The following code is to make sure that the Toast width does not
		// expand beyond screen width in any orientation
		final DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		final int iCalculatedWidth = (int) (pixels
				* displayMetrics.density + 0.5);
		final int iScreenWidth = displayMetrics.widthPixels;
		if (iCalculatedWidth > iScreenWidth) {
			pixels = (int) (iScreenWidth * 0.9);
		} else {
			pixels = iCalculatedWidth;
		}

		mParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.width = pixels;
		mParams.format = PixelFormat.TRANSPARENT;
		mParams.windowAnimations = android.R.style.Animation_Toast;
		mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		mParams.alpha = 0.85f;
		// Offset in pixels from the bottom edge, given the BOTTOM gravity.
		mParams.y = 32;
	}

	public void handleShow() {
		// WindowManager rejects a view that is already added. show() therefore queues a hide
		// before each show.
		mWindowManager.addView(mLayout, mParams);
	}

	public void handleHide() {
		if (mLayout != null) {
			// Removes the view only while it is attached, so hiding twice or before showing does
			// nothing.
			if (mLayout.getParent() != null) {
				mWindowManager.removeView(mLayout);
			}
		}
	}

	public void show(final String strText,
			final int iDuration,
			final Typeface font) {
		// The pending hide of an earlier toast is dropped, so it can't cut this one short. The hide
		// posted here runs before the show runnable, so a toast still on screen is removed before
		// the layout is added again.
		mHandler.removeCallbacks(toastHideRunnable);
		mHandler.postDelayed(toastHideRunnable, 0);
		final TextView txtTipText = (TextView) mLayout.findViewById(R.id.tip_text);
		txtTipText.setTypeface(font);
		txtTipText.setText(strText);

		// Before the layout has been measured, both widths are 0 and the width is kept.
		if (txtTipText.getWidth() < mLayout.getWidth()) {
			mParams.width = txtTipText.getWidth();
		}

		mLayout.setClickable(true);
		mLayout.setOnClickListener(new LayoutOnClickListener());
		mHandler.post(toastShowRunnable);
		// The toast hides after iDuration milliseconds, or earlier when clicked.
		mHandler.postDelayed(toastHideRunnable, iDuration);
	}

	public void updateTip() {}

	private class LayoutOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			mHandler.postDelayed(toastHideRunnable, 0);
		}
	}
}
