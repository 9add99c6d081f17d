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

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.ViewEmbeddedWebPageActivity;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.wmagazine.R;

/** Issue 5: opening an EPUB, turning pages, links, last page, provider, broken files. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private long time;

	@Test
	public void opensOnTitlePage_reflowableAndFixedLayout() throws Exception {
		ContentViewActivity reader = TestBooks.open("flow", false, false);
		File page = new File(LannelorApplication.getInstance().getInternalFilesDir(), "flow/OEBPS/title.xhtml");
		assertEquals("file://" + page.getAbsolutePath(), shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("Title page"));

		ContentViewActivity fixed = TestBooks.open("fixed", false, true);
		assertEquals("title.xhtml", TestBooks.shown(fixed));
	}

	@Test
	public void flingAndEdgeTapsTurnChapters_reversedForRightToLeft() throws Exception {
		ContentViewActivity reader = TestBooks.open("ltr", false, false);
		View pages = reader.getWebViewScrollHolder();
		touch(pages, 0.8f, 0.6f, 0.4f, 0.2f);
		assertEquals("ch1.xhtml", TestBooks.shown(reader));
		touch(pages, 0.95f, 0.95f);
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		touch(pages, 0.05f, 0.05f);
		assertEquals("ch1.xhtml", TestBooks.shown(reader));

		ContentViewActivity rtl = TestBooks.open("rtl", true, false);
		pages = rtl.getWebViewScrollHolder();
		touch(pages, 0.05f, 0.05f);
		assertEquals("ch1.xhtml", TestBooks.shown(rtl));
		touch(pages, 0.8f, 0.6f, 0.4f, 0.2f);
		assertEquals("title.xhtml", TestBooks.shown(rtl));
		touch(pages, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, rtl.findViewById(R.id.myTitleBarLayout).getVisibility());
		assertEquals(-1f, rtl.findViewById(R.id.titleProgress).getScaleX(), 0f);
	}

	@Test
	public void seekBarJumpsToChapter() throws Exception {
		ContentViewActivity reader = TestBooks.open("seek", false, false);
		SeekBar bar = (SeekBar) reader.findViewById(R.id.titleProgress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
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

		client.shouldOverrideUrlLoading(page, StringUtils.substringBeforeLast(base, "/") + "/ch2.xhtml");
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.back));
		assertEquals("ch1.xhtml", TestBooks.shown(reader));

		client.shouldOverrideUrlLoading(page, "http://example.com/page");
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
		assertEquals(2, EpubItem.findItemByProductId("saved").getLastPageNumber());

		assertEquals("ch2.xhtml", TestBooks.shown(TestBooks.open("saved", false, false)));
	}

	@Test
	public void providerServesTheFileOfAChapterMediaLink() throws Exception {
		ContentViewActivity reader = TestBooks.open("media", false, false);
		reader.readTo(2, false);
		String uri = StringUtils.substringBetween(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data,
				"src='", "'");
		assertTrue(uri, uri.startsWith("content://za.co.lannelor.wmagazine/"));
		assertArrayEquals(TestBooks.AUDIO, reader.getContentResolver().openInputStream(Uri.parse(uri)).readAllBytes());
	}

	@Test
	public void missingOrBrokenFileLeavesReaderOpenWithMessage() throws Exception {
		File dir = new File(LannelorApplication.getInstance().getInternalFilesDir());
		dir.mkdirs();
		File junk = new File(dir, "junk.epub");
		FileOutputStream out = new FileOutputStream(junk);
		out.write("not a zip".getBytes());
		out.close();
		for (File epub : new File[] { new File(dir, "missing.epub"), junk }) {
			Intent intent = new Intent(LannelorApplication.getInstance(), ContentViewActivity.class)
					.putExtra("epub", epub.getPath()).putExtra("productId", epub.getName());
			ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class, intent).setup().get();
			idle();
			assertFalse(reader.isFinishing());
			assertEquals("Something has gone wrong. Please check storage space.", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Sends a touch through view: down at the first x, moves, up at the last (fractions of its width). */
	private void touch(View view, float... xs) {
		time += 1000;
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + 10 * i, action, xs[i] * view.getWidth(),
					view.getHeight() / 2f, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
