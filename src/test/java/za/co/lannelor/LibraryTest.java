/*
 * Robolectric tests of the library and help screens. library() writes three products and the book
 * file of p1, marks p1 and p2 as downloaded and opens the library through the store's menu; the
 * tests check the delete icons, that a tap opens the reader or, in delete mode, deletes the book,
 * and which help layout shows on a normal and on a large screen. product, epub, app, grid and
 * clickMenu come from StoreTest.
 */
package za.co.lannelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.StoreTest.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.activities.HelpActivity;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.wmagazine.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	// The library as the store's menu starts it, listing p1 (with its file) and p2 (without).
	Activity library() throws Exception {
		product(1, "1000", "");
		product(2, "1000", "");
		// Product 3 is in the store but not marked downloaded, which is why the library lists two.
		product(3, "1000", "");
		epub("p1", 10);
		// Downloaded state lives in a settings file keyed by product id; p2 is marked although it
		// has no file.
		app().getDownloadedProductsSettings().edit().putBoolean("p1", true).putBoolean("p2", true).commit();
		Activity store = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
		clickMenu(store, R.string.library);
		Intent intent = shadowOf(store).getNextStartedActivity();
		return Robolectric.buildActivity(LannelorLibraryActivity.class, intent).setup().get();
	}

	int icon(Activity a, int position) {
		// Builds the cell for a position and reads its delete icon's visibility.
		return grid(a).getAdapter().getView(position, null, grid(a)).findViewById(R.id.icon_delete).getVisibility();
	}

	@Test
	public void deleteModeShowsIconsOnlyOnLocalFiles() throws Exception {
		Activity a = library();
		assertEquals(2, grid(a).getAdapter().getCount());
		clickMenu(a, R.string.delete);
		// p1 has a file on disk and can be deleted; p2 has none, so its icon stays hidden.
		assertEquals(View.VISIBLE, icon(a, 0));
		assertEquals(View.INVISIBLE, icon(a, 1));
		// The menu item toggles: a second press leaves delete mode.
		clickMenu(a, R.string.delete);
		assertEquals(View.INVISIBLE, icon(a, 0));
	}

	@Test
	public void tapOpensTheReaderOrDeletesInDeleteMode() throws Exception {
		Activity a = library();
		File file = new File(app().getInternalFilesDir(), "p1.epub");
		// An unpacked folder beside the epub, which deleting must remove too.
		File folder = new File(app().getInternalFilesDir(), "p1/OEBPS");
		folder.mkdirs();
		new File(folder, "page.html").createNewFile();

		grid(a).performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentViewActivity.class.getName(), intent.getComponent().getClassName());
		// The reader gets the epub's absolute path under the extra named epub.
		assertEquals(file.getAbsolutePath(), intent.getStringExtra("epub"));

		clickMenu(a, R.string.delete);
		grid(a).performItemClick(null, 0, 0);
		assertFalse(file.exists());
		// The whole p1 folder is gone, not only OEBPS.
		assertFalse(folder.getParentFile().exists());
		assertFalse(app().getDownloadedProductsSettings().contains("p1"));
		// The deleted book leaves the grid at once, only p2 remaining.
		assertEquals(1, grid(a).getAdapter().getCount());
	}

	@Test
	public void helpShowsThePhoneLayout() {
		Activity store = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
		clickMenu(store, R.string.help);
		Intent intent = shadowOf(store).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertNotNull(help.findViewById(R.id.help_phone));
	}

	@Test
	@Config(qualifiers = "large")
	public void helpShowsTheTabletLayoutOnLargeScreens() {
		// Started directly, since only the chosen layout is checked.
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertNotNull(help.findViewById(R.id.help_tablet));
	}

}
