// Stand-in for PageTurner's ReversedSeekBar (not served by any registry): a SeekBar that can run right to left.
package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ReversedSeekBar extends SeekBar {

	public ReversedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Mirrors the bar (drawing and touches) so its progress grows from the right. */
	public void setReverse(boolean reverse) {
		setScaleX(reverse ? -1 : 1);
	}
}
