// Stand-in for the BTWebView of android-webview-selection (not served by any registry): the reader's page view,
// with its chapter, second-page flag, drag tracking, selection clearing and the notes of a tapped highlight.
package com.brandontate.androidwebviewselection;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.List;

import za.co.lannelor.domain.Note;

public class BTWebView extends WebView {

	private String chapter;
	private boolean secondPage;
	private float mCurrentScale = 1;
	private boolean mScrolling;
	private int touchSlop;
	private float downX;
	private float downY;

	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The href of the resource shown. */
	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public boolean isSecondPage() {
		return secondPage;
	}

	public void setSecondPage(boolean secondPage) {
		this.secondPage = secondPage;
	}

	public void setmCurrentScale(float scale) {
		mCurrentScale = scale;
	}

	/** True while a finger drags over the page (moved beyond the touch slop and not yet lifted). */
	public boolean ismScrolling() {
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			mScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
				mScrolling = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mScrolling = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	/** Clears any text selection on the page. */
	public void hideCursor() {
		loadUrl("javascript:window.getSelection().removeAllRanges();");
	}

	/** Shows the notes of the highlight highlightId in a dialog; nothing when it has none. */
	public void showContextMenu(Rect displayRect, boolean fromHighlight, String highlightId) {
		List<Note> notes = Note.findNotesByHighlightId(Integer.parseInt(highlightId));
		if (notes == null || notes.isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Note note : notes) {
			if (text.length() > 0) {
				text.append("\n\n");
			}
			text.append(note.getText());
		}
		new AlertDialog.Builder(getContext())
				.setMessage(text.toString())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
