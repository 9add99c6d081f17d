/*
 * Robolectric tests that open the generated test book in the reader with TestBooks.open and
 * exercise its tools. These cover the contents dialog with its Contents, Bookmarks and Highlights
 * tabs, text search and its results, the bookmark button, stored highlights, the screenshot share
 * and the text size buttons. The reader runs posted work only when the main looper is idled, so
 * each helper that acts on a view idles afterwards. search and TestBooks.open make AsyncTasks run
 * inline while they start them, then restore the default executor. Each test assigns reader first,
 * because every helper that touches views reads that field.
 */
package za.co.lannelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.brandontate.androidwebviewselection.BTWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.Product;
import za.co.lannelor.wmagazine.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

	private ContentViewActivity reader;

	/**
	 * Robolectric's paused main looper holds posted work, such as dialog shows and task results,
	 * until this drains it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idling after the click makes the click's posted effects visible to the assertions that
	 * follow.
	 */
	private void click(int id) {
		reader.findViewById(id).performClick();
		idle();
	}

	/** User 3 signs in; product 7 (the test book's id) is in the device database. */
	private static void signIn() {
		// The bookmark and highlight tests call this before opening the book, and 7 matches the id
		// that TestBooks.open gives the product.
		LannelorApplication app = LannelorApplication.getInstance();
		app.getSettings().edit().putInt("user_id", 3).commit();
		app.initialiseUserDatabase(3);
		Product product = new Product();
		product.setId(7);
		Product.addProduct(product);
	}

	/** Opens the contents dialog on the given tab and returns its list. */
	private ListView contents(String tab) {
		click(R.id.fixed_toc);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> tabs = new ArrayList<View>();
		// The tab is found by its visible text, so a tab label that matches no view makes get(0)
		// throw.
		dialog.getWindow().getDecorView().findViewsWithText(tabs, tab, View.FIND_VIEWS_WITH_TEXT);
		tabs.get(0).performClick();
		return (ListView) dialog.findViewById(android.R.id.list);
	}

	/**
	 * Items are collected in adapter order, so tests can compare whole lists, including the tab
	 * indentation of nested contents entries.
	 */
	private static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	private void choose(ListView list, int position) {
		// The clicked view is null, and the position doubles as the row id.
		list.performItemClick(null, position, position);
		idle();
	}

	/** Runs the reader's search for query (its task at once) and returns the dialog shown at the end. */
	private AlertDialog search(String query) {
		click(R.id.fixed_text_search);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(query);
		// The search AsyncTask runs synchronously on execute, and the idle that follows delivers
		// its posted result.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Passing null restores the default executor so later tasks in the test are not forced
		// inline.
		ShadowPausedAsyncTask.overrideExecutor(null);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The page tells the reader it has loaded; returns the last URL the reader then hands the page. */
	private String pageFinished() {
		BTWebView page = reader.getWebView();
		// This fires the page-loaded callback with the base URL the chapter was loaded with; the
		// reader then loads a javascript: URL into the page, which getLastLoadedUrl returns.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void contentsListNestedTocAndTurnToChapter() throws Exception {
		reader = TestBooks.open("toc", false, false);
		ListView list = contents("Contents");
		// Chapter 2 and Chapter 3 are NCX children of Chapter 1, so they are listed with one tab
		// in front.
		assertEquals(Arrays.<Object>asList("Title", "Chapter 1", "\tChapter 2", "\tChapter 3"),
				items(list.getAdapter()));
		// Row 3 is Chapter 3, which is spine index 3 (Text/ch3.xhtml); shown keeps only the text
		// after the last slash.
		choose(list, 3);
		assertEquals(3, reader.getResourceIndex());
		assertEquals("ch3.xhtml", TestBooks.shown(reader));
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
	}

	@Test
	public void searchHitsOpenTheirChapterAndHighlightTheWord() throws Exception {
		reader = TestBooks.open("search", false, false);
		// "lantern" occurs in ch1 and Text/ch3.xhtml, so the two hits carry spine indices 1 and 3,
		// in that order.
		AlertDialog results = search("lantern");
		List<Object> hits = items(shadowOf(results).getAdapter());
		assertEquals(2, hits.size());
		assertEquals(1, ((SearchResult) hits.get(0)).getIndex());
		assertEquals(3, ((SearchResult) hits.get(1)).getIndex());
		shadowOf(results).clickOnItem(1);
		idle();
		assertEquals("ch3.xhtml", TestBooks.shown(reader));
		// The query reaches the page script quoted as a JavaScript string, together with the
		// colour argument.
		assertEquals("javascript:window.highlightsearchresult(\"lantern\", \"FFFF00\");", pageFinished());
	}

	@Test
	public void searchWithoutHitSaysSoAndQuoteIsEscaped() throws Exception {
		reader = TestBooks.open("nohit", false, false);
		// a word of the chapters' <title> only is not on any page
		search("roads");
		// With no hit, the reader shows a toast instead of a results list.
		assertEquals(reader.getString(R.string.search_no_matches), ShadowToast.getTextOfLatestToast());
		AlertDialog results = search("\"stop\"");
		// Only ch2 contains the quoted word, so the list has a single entry.
		assertEquals(1, shadowOf(results).getAdapter().getCount());
		shadowOf(results).clickOnItem(0);
		idle();
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		// Each double quote in the query is backslash-escaped inside the JavaScript string
		// literal.
		assertEquals("javascript:window.highlightsearchresult(\"\\\"stop\\\"\", \"FFFF00\");", pageFinished());
	}

	@Test
	public void bookmarkToggleIsListedAndChosen() throws Exception {
		signIn();
		reader = TestBooks.open("marks", false, false);
		Button bookmark = (Button) reader.findViewById(R.id.fixed_bookmark);
		assertEquals(View.VISIBLE, bookmark.getVisibility());
		// readTo moves to spine index 2, and the bookmark is stored under product 7 and page 2.
		reader.readTo(2, false);
		click(R.id.fixed_bookmark);
		assertNotNull(LannelorBookmark.findBookmarkByProductPage(7, 2));
		assertEquals(R.drawable.icon_bookmark_selected, shadowOf(bookmark.getBackground()).getCreatedFromResId());

		reader.readTo(0, false);
		// On a page without a bookmark the button falls back to the plain icon.
		assertEquals(R.drawable.icon_bookmark, shadowOf(bookmark.getBackground()).getCreatedFromResId());
		ListView list = contents("Bookmarks");
		// Page index 2 is listed one-based, as "Page 3".
		assertEquals(Arrays.<Object>asList("Page 3"), items(list.getAdapter()));
		choose(list, 0);
		assertEquals("ch2.xhtml", TestBooks.shown(reader));
		assertEquals(R.drawable.icon_bookmark_selected, shadowOf(bookmark.getBackground()).getCreatedFromResId());

		// A second click on a bookmarked page deletes the bookmark.
		click(R.id.fixed_bookmark);
		assertNull(LannelorBookmark.findBookmarkByProductPage(7, 2));
		assertEquals(R.drawable.icon_bookmark, shadowOf(bookmark.getBackground()).getCreatedFromResId());
	}

	@Test
	public void storedHighlightIsListedAndDrawnInItsChapter() throws Exception {
		signIn();
		// These rows go straight into the user database; location_id 1 and highlightId 1 point at
		// the rows inserted just above, taken to be the first of their tables.
		LannelorApplication.getInstance().getUserDatabaseHelper().getWritableDatabase().execSQL(
				"INSERT INTO locations (file, start, \"end\") VALUES ('OEBPS/Text/ch3.xhtml', 4, 11)");
		LannelorApplication.getInstance().getUserDatabaseHelper().getWritableDatabase().execSQL(
				"INSERT INTO highlights (productIntId, color, text, deleted, location_id) VALUES (7, 'FF0000', 'lantern', 0, 1)");
		LannelorApplication.getInstance().getUserDatabaseHelper().getWritableDatabase().execSQL(
				"INSERT INTO notes (highlightId, text) VALUES (1, 'bright')");
		reader = TestBooks.open("marked", false, false);
		ListView list = contents("Highlights");
		assertEquals(Arrays.<Object>asList("lantern"), items(list.getAdapter()));
		choose(list, 0);
		assertEquals("ch3.xhtml", TestBooks.shown(reader));
		// The stored id, colour and the start and end offsets 4 and 11 from the location row are
		// passed to the page script once ch3 has loaded.
		assertEquals("javascript:window.drawhighlight(\"1\", \"FF0000\", 4, 11, true);", pageFinished());
	}

	@Test
	public void screenshotIsEmailedAsPng() throws Exception {
		reader = TestBooks.open("shot", false, false);
		click(R.id.fixed_screenshot);
		// The share is a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The subject is the title given in TestBooks.open's product JSON.
		assertEquals("Test book", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is served by the content provider whose authority is the applicationId string.
		assertEquals(reader.getString(R.string.applicationId), uri.getAuthority());
		InputStream in = reader.getContentResolver().openInputStream(uri);
		byte[] head = new byte[4];
		// the stream is left open: closing it needs java.io opened to Robolectric
		assertEquals(4, in.read(head));
		// These four bytes begin the PNG file signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}

	@Test
	public void textSizeStepsBy20Within100And300() throws Exception {
		reader = TestBooks.open("size", false, false);
		// Reducing here leaves the zoom at 100, which is the lower bound.
		click(R.id.fixed_reduce_text_size);
		assertEquals(100, reader.getWebView().getSettings().getTextZoom());
		click(R.id.fixed_increase_text_size);
		assertEquals(120, reader.getWebView().getSettings().getTextZoom());
		// Ten steps of 20 from 120 would reach 320, so the zoom stops at the 300 ceiling.
		for (int i = 0; i < 10; i++) {
			click(R.id.fixed_increase_text_size);
		}
		assertEquals(300, reader.getWebView().getSettings().getTextZoom());
		click(R.id.fixed_reduce_text_size);
		assertEquals(280, reader.getWebView().getSettings().getTextZoom());
	}
}
