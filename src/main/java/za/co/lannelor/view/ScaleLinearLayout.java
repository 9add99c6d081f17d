/*
 * Lays out the reader's pages and feeds every touch passing through it to a scale-gesture
 * detector, which hands each pinch step's factor to the reader's scaleContent. Until setup is
 * called, touches pass through with no scaling.
 */
package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import za.co.lannelor.activities.ContentViewActivity;

/**
 * A LinearLayout holding the pages; a pinch on it scales the reader's content.
 */
public class ScaleLinearLayout extends LinearLayout {

	private ScaleGestureDetector scaleGestureDetector;

	public ScaleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(final ContentViewActivity activity) {
		scaleGestureDetector = new ScaleGestureDetector(activity,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				activity.scaleContent(detector.getScaleFactor());
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// There is no detector before setup.
		if (scaleGestureDetector != null) {
			scaleGestureDetector.onTouchEvent(ev);
		}
		// The detector only watches: the event still goes on to the children, so pinching does not
		// keep touches from the pages.
		return super.dispatchTouchEvent(ev);
	}
}
