package com.ellavel.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** A ViewPager that reports taps, and swipes past its last (left) or first (right) page. */
public class ImageDetailViewPager extends ViewPager {
	public interface OnViewListener {
		void onSingleTapConfirmed();

		void onDoubleTap();

		void onLongPress();

		/** A swipe to the left; true when it started on the last page. */
		void onLeftOption(boolean atEnd);

		/** A swipe to the right; true when it started on the first page. */
		void onRightOption(boolean atStart);
	}

	private OnViewListener listener;
	private final GestureDetector detector;
	private float downX;

	public ImageDetailViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null)
					listener.onSingleTapConfirmed();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null)
					listener.onDoubleTap();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (listener != null)
					listener.onLongPress();
			}
		});
	}

	public void setOnViewListener(OnViewListener l) {
		listener = l;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && listener != null && getAdapter() != null) {
			float dx = ev.getX() - downX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dx < -slop)
				listener.onLeftOption(getCurrentItem() == getAdapter().getCount() - 1);
			else if (dx > slop)
				listener.onRightOption(getCurrentItem() == 0);
		}
		return super.dispatchTouchEvent(ev);
	}
}
