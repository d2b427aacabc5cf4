package de.evmevan.welcome.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with a handle at each end: sliding the left handle past the middle to the right, or the right one
 * to the left, triggers it.
 */
public class Sliders extends View {

	public interface LinphoneSliderTriggered {
		void onLeftHandleTriggered();

		void onRightHandleTriggered();
	}

	private LinphoneSliderTriggered listener;
	private float downX;

	public Sliders(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTriggerListener(LinphoneSliderTriggered listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int middle = getWidth() / 2;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			if (downX < middle && event.getX() > middle) {
				listener.onLeftHandleTriggered();
			} else if (downX > middle && event.getX() < middle) {
				listener.onRightHandleTriggered();
			}
		}
		return true;
	}
}
