/*
 * A FrameLayout whose single child keeps its own size, which it scrolls by dragging when the child
 * is larger, and which reads gestures for the reader. Measuring gives the child its own layout
 * size; onInterceptTouchEvent takes over a one-finger move beyond the touch slop when the child
 * overflows, onTouchEvent then scrolls by the finger's movement, and scrollTo keeps the view
 * within the child. Every event also reaches a gesture detector, set up in setContentViewActivity,
 * that turns horizontal flings and edge taps into reader calls and other taps into onScreenTap.
 */
package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import za.co.lannelor.activities.ContentViewActivity;

/**
 * A FrameLayout that scrolls its single child horizontally and vertically
 * when the child is larger than itself. Its touch events are also watched
 * to turn flings and taps into page turns of the reader.
 */
public class TwoDScrollView extends FrameLayout {

	/**
	 * Fraction of the width at each side where a tap counts as an edge tap: on a 1000-pixel view,
	 * x below 150 or above 850.
	 */
	private static final float EDGE_WIDTH = 0.15f;

	private ContentViewActivity contentViewActivity;

	private GestureDetector gestureDetector;

	/**
	 * Pixels a finger must move before a move counts as a drag rather than a tap.
	 */
	private int touchSlop;

	/**
	 * Last finger position seen, the reference both for the slop test and for each scroll step.
	 */
	private float lastX;
	private float lastY;

	/**
	 * Set once a drag is detected; while true, onInterceptTouchEvent keeps the gesture from the
	 * children.
	 */
	private boolean dragging;

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentViewActivity(ContentViewActivity activity) {
		this.contentViewActivity = activity;

		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a mostly horizontal fling is acted on; a negative x velocity, the finger
				// moving left, calls onSwipeLeft.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					if (velocityX < 0) {
						return contentViewActivity.onSwipeLeft();
					} else {
						return contentViewActivity.onSwipeRight();
					}
				}
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int width = getWidth();
				// On a 1000-pixel view a tap at x 50 calls onTapLeftEdge, at 950 onTapRightEdge,
				// and at 500 onScreenTap; an edge handler's return value becomes the result.
				if (e.getX() < width * EDGE_WIDTH) {
					return contentViewActivity.onTapLeftEdge();
				} else if (e.getX() > width * (1 - EDGE_WIDTH)) {
					return contentViewActivity.onTapRightEdge();
				}
				contentViewActivity.onScreenTap();
				return true;
			}
		});
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
		// Unlike FrameLayout's own measuring, which caps a wrap-content child at this view's size,
		// childMeasureSpec lets the child grow past it, which is what gives something to scroll.
		child.measure(
				childMeasureSpec(parentWidthMeasureSpec, params.width,
						params.leftMargin + params.rightMargin + widthUsed),
				childMeasureSpec(parentHeightMeasureSpec, params.height,
						params.topMargin + params.bottomMargin + heightUsed));
	}

	/**
	 * The child keeps its own size, even when larger than this view.
	 */
	private static int childMeasureSpec(int parentSpec, int size, int used) {
		if (size >= 0) {
			// A fixed size is used exactly: a width of 2000 inside a 1080-pixel view stays 2000.
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} else if (size == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(parentSpec) != MeasureSpec.UNSPECIFIED) {
			// MATCH_PARENT fills what is left after margins: 1080 with margins of 20 and 20 gives
			// 1040, never below 0.
			return MeasureSpec.makeMeasureSpec(
					Math.max(0, MeasureSpec.getSize(parentSpec) - used), MeasureSpec.EXACTLY);
		}
		// WRAP_CONTENT, and MATCH_PARENT under an unspecified parent, get no limit, so the child
		// takes what its content needs.
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// the pages see the event first, so that a page's drag has ended when a fling turns it
		boolean handled = super.dispatchTouchEvent(ev);
		if (gestureDetector != null) {
			// The detector sees the whole stream, events the pages consumed included, so flings
			// and taps still work over pages that take touches.
			gestureDetector.onTouchEvent(ev);
		}
		// keep receiving the gesture even when the pages take none of it
		return handled || gestureDetector != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts undragged, measured from the down point.
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves with more than one finger are left to the children, as is every move while the
			// child fits inside.
			if (ev.getPointerCount() == 1 && canScroll() && (Math.abs(ev.getX() - lastX) > touchSlop
					|| Math.abs(ev.getY() - lastY) > touchSlop)) {
				dragging = true;
				// Moving the reference here means the first scroll step starts where the drag was
				// detected, so the slop distance is not scrolled.
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true takes the rest of the gesture: the children get a cancel and later events
		// go to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A down arriving here means no child took it; it is accepted only when there is
			// something to scroll.
			return canScroll();
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: moving it 30 pixels left scrolls 30 pixels right;
			// scrollBy goes through scrollTo and so is clamped.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean canScroll() {
		if (getChildCount() == 0) {
			return false;
		}
		View child = getChildAt(0);
		// Scrolling is possible when the child overflows in either direction.
		return child.getWidth() > getWidth() || child.getHeight() > getHeight();
	}

	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// A 2000-pixel child at left 0 in a 1080-pixel view allows x from 0 to 920; a
			// 900-pixel child allows only 0.
			x = clamp(x, child.getLeft(), child.getRight() - getWidth());
			y = clamp(y, child.getTop(), child.getBottom() - getHeight());
		}
		super.scrollTo(x, y);
	}

	/**
	 * Keeps the visible area within the child; no scrolling when the child is smaller.
	 */
	private static int clamp(int value, int childStart, int childEndMinusSize) {
		int min = Math.min(0, childStart);
		int max = Math.max(0, childEndMinusSize);
		return Math.max(min, Math.min(value, max));
	}
}
