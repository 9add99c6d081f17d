/*
 * Robolectric tests of the reader: the page shown on opening, page turns by fling, edge tap and
 * seek bar, landscape spreads, pinch zoom, links, the saved last page, media served through the
 * file provider, and files that cannot be read. TestBooks.open gives a reader on a test book (the
 * flags choose right-to-left and fixed layout) and TestBooks.shown the file name of the page it
 * shows. touch and pinch build MotionEvents from fractions or distances of a view's size, send
 * them through dispatchTouchEvent and run the main looper, so posted work is done before the
 * asserts.
 */
package za.co.lannelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.ViewEmbeddedWebPageActivity;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.wmagazine.R;

/** Opening an EPUB, turning pages, links, last page, provider, broken files. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Moved on 1000 ms per gesture, so consecutive gestures lie far apart in time, well past the
	 * double-tap timeout.
	 */
	private long time;

	@Test
	public void opensOnTitlePage_reflowableAndFixedLayout() throws Exception {
		ContentViewActivity reader = TestBooks.open("flow", false, false);
		File page = new File(LannelorApplication.getInstance().getInternalFilesDir(), "flow/OEBPS/title.xhtml");
		// The page is loaded as data with the unpacked chapter's file URL as base, so relative
		// links and images resolve in its folder.
		assertEquals("file://" + page.getAbsolutePath(), shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("Title page"));

		ContentViewActivity fixed = TestBooks.open("fixed", false, true);
		assertEquals("title.xhtml", TestBooks.shown(fixed));
	}

	@Test
	public void flingAndEdgeTapsTurnChapters_reversedForRightToLeft() throws Exception {
		ContentViewActivity reader = TestBooks.open("ltr", false, false);
		View pages = reader.getWebViewScrollHolder();
		// From 0.8 to 0.2 of the width is a leftward fling, which goes forward from the title page
		// to ch1.
		touch(pages, 0.8f, 0.6f, 0.4f, 0.2f);
		assertEquals("ch1.xhtml", TestBooks.shown(reader));
		// 0.95 is inside the right 15%, an edge tap forward; 0.05 is inside the left 15%, back.
		touch(pages, 0.95f, 0.95f);
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		touch(pages, 0.05f, 0.05f);
		assertEquals("ch1.xhtml", TestBooks.shown(reader));

		ContentViewActivity rtl = TestBooks.open("rtl", true, false);
		pages = rtl.getWebViewScrollHolder();
		// In a right-to-left book the left edge goes forward and a leftward fling goes back.
		touch(pages, 0.05f, 0.05f);
		assertEquals("ch1.xhtml", TestBooks.shown(rtl));
		touch(pages, 0.8f, 0.6f, 0.4f, 0.2f);
		assertEquals("title.xhtml", TestBooks.shown(rtl));
		// at either end the page stays
		touch(pages, 0.8f, 0.6f, 0.4f, 0.2f);
		assertEquals("title.xhtml", TestBooks.shown(rtl));
		rtl.readTo(3, false);
		// From the last chapter a rightward fling would go forward, so the page stays.
		touch(pages, 0.2f, 0.4f, 0.6f, 0.8f);
		assertEquals("ch3.xhtml", TestBooks.shown(rtl));
		// A middle tap shows the title bar, whose progress bar is mirrored with scaleX -1 for
		// right-to-left.
		touch(pages, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, rtl.findViewById(R.id.myTitleBarLayout).getVisibility());
		assertEquals(-1f, rtl.findViewById(R.id.titleProgress).getScaleX(), 0f);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscape_reflowableReadsEachChapter_fixedLayoutTurnsSpreads() throws Exception {
		ContentViewActivity reader = TestBooks.open("flowland", false, false);
		// A reflowable book shows one chapter at a time even in landscape.
		reader.onSwipeLeft();
		assertEquals("ch1.xhtml", TestBooks.shown(reader));

		ContentViewActivity fixed = TestBooks.open("fixedland", false, true);
		// The first spread has an empty left page and the title on the right, so each swipe moves
		// two pages.
		assertEquals("", TestBooks.shown(fixed));
		assertEquals("title.xhtml", secondPage(fixed));
		fixed.onSwipeLeft();
		assertEquals("ch1.xhtml", TestBooks.shown(fixed));
		assertEquals("ch2.xhtml", secondPage(fixed));
		fixed.onSwipeRight();
		assertEquals("", TestBooks.shown(fixed));
		assertEquals("title.xhtml", secondPage(fixed));
		// from the last but one page, as in a book of an odd number of pages, forward shows the last
		fixed.setResourceIndex(2);
		// From index 2 the next spread starts at the last page, ch3, shown on the left.
		fixed.onSwipeLeft();
		assertEquals("ch3.xhtml", TestBooks.shown(fixed));
		assertEquals(3, fixed.getResourceIndex());
	}

	/** The spread's pages have no viewport size: they are scaled from the display's. */
	@Test
	@Config(qualifiers = "land")
	public void pinchOnZoomedPagesKeepsScalingThem() throws Exception {
		ContentViewActivity fixed = TestBooks.open("pinch", false, true);
		View pages = fixed.getWebViewScrollHolder();
		// the pages take the touches they get, as a device's web views do
		fixed.getWebViewHolder().setOnTouchListener((holder, event) -> true);
		// After two scale steps the pages are wider than the scroll view around them.
		fixed.scaleContent(1.5f);
		fixed.scaleContent(1.5f);
		idle();
		int zoomed = fixed.getWebViewHolder().getWidth();
		assertTrue(zoomed > pages.getWidth());
		// The span grows from 100 to 300 pixels; the pinch must keep scaling although the pages
		// consume the touches and the scroll view could take a drag.
		pinch(pages, 100, 150, 200, 250, 300);
		assertTrue(fixed.getWebViewHolder().getWidth() > zoomed);
	}

	@Test
	public void seekBarJumpsToChapter() throws Exception {
		ContentViewActivity reader = TestBooks.open("seek", false, false);
		SeekBar bar = (SeekBar) reader.findViewById(R.id.titleProgress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Moving to 67 and releasing jumps to ch2, and the bar is then set to that chapter's own
		// position, 66.
		listener.onProgressChanged(bar, 67, true);
		listener.onStopTrackingTouch(bar);
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		assertEquals(66, bar.getProgress());
	}

	@Test
	public void chapterLinkIsFollowedAndBackReturns_httpLinkOpensWebPage() throws Exception {
		ContentViewActivity reader = TestBooks.open("links", false, false);
		reader.readTo(1, false);
		WebView page = reader.getWebView();
		WebViewClient client = shadowOf(page).getWebViewClient();
		String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"ch2.xhtml\""));

		// A link resolved against the chapter's base URL, as a web view would do, points to ch2 in
		// the unpacked folder; the client turns it into a chapter change.
		client.shouldOverrideUrlLoading(page, StringUtils.substringBeforeLast(base, "/") + "/ch2.xhtml");
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		// Back returns to the chapter the link was followed from.
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.back));
		assertEquals("ch1.xhtml", TestBooks.shown(reader));

		// Web links are taken over, returning true, and opened in ViewEmbeddedWebPageActivity
		// rather than in the chapter's view.
		assertTrue(client.shouldOverrideUrlLoading(page, "http://example.com/page"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		Activity web = Robolectric.buildActivity(ViewEmbeddedWebPageActivity.class, intent).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/page", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void lastPageIsSavedAndBookReopensThere() throws Exception {
		ContentViewActivity reader = TestBooks.open("saved", false, false);
		reader.onSwipeLeft();
		reader.onSwipeLeft();
		reader.onBackPressed();
		// Two swipes from the title page reach ch2, index 2, which closing saves.
		assertEquals(2, EpubItem.findItemByProductId("saved").getLastPageNumber());

		assertEquals("ch2.xhtml", TestBooks.shown(TestBooks.open("saved", false, false)));
	}

	@Test
	public void providerServesTheFileOfAChapterMediaLink() throws Exception {
		ContentViewActivity reader = TestBooks.open("media", false, false);
		reader.readTo(2, false);
		Matcher src = Pattern.compile("src=(['\"])(content://.*?)\\1").matcher(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data);
		int sources = 0;
		for (; src.find(); sources++) {
			assertTrue(src.group(2), src.group(2).startsWith("content://za.co.lannelor.wmagazine/"));
			// Each URI must read back, through the content resolver and the provider, exactly the
			// bytes of the test audio.
			assertArrayEquals(TestBooks.AUDIO, reader.getContentResolver().openInputStream(Uri.parse(src.group(2))).readAllBytes());
		}
		// Three sources are expected, so the loop cannot pass by finding none.
		assertEquals(3, sources);
	}

	@Test
	public void missingOrBrokenFileLeavesReaderOpenWithMessage() throws Exception {
		File dir = new File(LannelorApplication.getInstance().getInternalFilesDir());
		dir.mkdirs();
		File junk = new File(dir, "junk.epub");
		FileOutputStream out = new FileOutputStream(junk);
		// A file that exists but is not a zip.
		out.write("not a zip".getBytes());
		out.close();
		for (File epub : new File[] { new File(dir, "missing.epub"), junk }) {
			Intent intent = new Intent(LannelorApplication.getInstance(), ContentViewActivity.class)
					.putExtra("epub", epub.getPath()).putExtra("productId", epub.getName());
			ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class, intent).setup().get();
			idle();
			// Neither failure closes the reader; both show the same storage message.
			assertFalse(reader.isFinishing());
			assertEquals("Something has gone wrong. Please check storage space.", ShadowToast.getTextOfLatestToast());
		}
		// One toast per file.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Sends a touch through view: down at the first x, moves, up at the last (fractions of its width). */
	private void touch(View view, float... xs) {
		time += 1000;
		for (int i = 0; i < xs.length; i++) {
			// The first point is the down, the last the up, any between are moves; two equal
			// points make a tap.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + 10 * i, action, xs[i] * view.getWidth(),
					view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	/** Two fingers on the middle of view, moving apart through the given distances. */
	private void pinch(View view, float... spans) {
		time += 1000;
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		// With spans 100, 150, 200, 250 and 300 this sends 7 events: one finger down at span 100,
		// the second finger down at 100, moves at 150, 200 and 250, the second finger up at 300,
		// then the last up.
		for (int i = 0; i <= spans.length + 1; i++) {
			float span = spans[Math.max(0, Math.min(i - 1, spans.length - 1))];
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = x - span / 2;
			at[1].x = x + span / 2;
			at[0].y = at[1].y = y;
			// The pointer index in the action's upper bits marks the event as about the second
			// finger, index 1.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i == spans.length ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i == spans.length + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Only the first down and the last up carry one pointer; the events between carry
			// both.
			int count = i == 0 || i == spans.length + 1 ? 1 : 2;
			MotionEvent event = MotionEvent.obtain(time, time + 10 * i, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			// The looper runs after each event, so the scaling each step posts happens before the
			// next.
			idle();
		}
	}

	private static String secondPage(ContentViewActivity reader) {
		// The file name from the base URL of the spread's second page view.
		return StringUtils.substringAfterLast(shadowOf(reader.getWebViewSecondPage()).getLastLoadDataWithBaseURL().baseUrl, "/");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
