/*
 * Robolectric tests of data tied to the signed-in user: signIn saves an id and restarts the app so
 * it opens that user's database, the reader's bookmark button toggles bookmarks that outlast a
 * restart, and with no user the button hides while pages still turn.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.Product;
import za.co.lannelor.wmagazine.R;

/** The signed-in user's database, bookmarks, the reader without a user. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	/** The sign-in service leaves the user's id in the settings; the app then starts again. */
	static void signIn(int userId) {
		LannelorApplication app = LannelorApplication.getInstance();
		// Saving the id alone opens nothing; onCreate must run again to read it.
		app.getSettings().edit().putInt("user_id", userId).commit();
		app.onCreate();
	}

	@Test
	public void appStartOpensTheDatabaseOfTheUserInTheSettingsOnly() {
		assertNull(LannelorApplication.getInstance().getUserDatabaseHelper());
		signIn(42);
		// The database name ends with the user id after an underscore, so 42 gives "_42".
		assertTrue(LannelorApplication.getInstance().getUserDatabaseHelper().getDatabaseName().endsWith("_42"));
	}

	@Test
	public void bookmarkButtonAddsAndRemovesBookmarks_keptAcrossRestart() throws Exception {
		signIn(5);
		Product product = new Product();
		product.setId(7);
		Product.addProduct(product);
		ContentViewActivity reader = TestBooks.open("marks", false, false);
		View button = reader.findViewById(R.id.fixed_bookmark);
		assertEquals(View.VISIBLE, button.getVisibility());

		// Trace: bookmark page 0, swipe to page 1, then add, remove and add again on page 1.
		button.performClick();
		reader.onSwipeLeft();
		button.performClick();
		button.performClick();
		assertNull(LannelorBookmark.findBookmarkByProductPage(7, 1));
		button.performClick();

		// Running onCreate again restarts the app, so the checks below read what was saved.
		LannelorApplication.getInstance().onCreate();
		assertEquals(1, LannelorBookmark.findBookmarkByProductPage(7, 1).getPage());
		assertEquals(0, LannelorBookmark.findBookmarkByProductPage(7, 0).getPage());
		// The one removal left exactly one bookmark of product 7 flagged deleted.
		assertEquals(1, LannelorBookmark.findBookmarksForProductByDeleted(7, true).size());
	}

	@Test
	public void readerWithNoUserHidesBookmarkButtonAndTurnsPages() throws Exception {
		ContentViewActivity reader = TestBooks.open("nouser", false, false);
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.fixed_bookmark).getVisibility());
		reader.onSwipeLeft();
		assertEquals("ch1.xhtml", TestBooks.shown(reader));
		assertNull(LannelorBookmark.findBookmarkByProductPage(7, 1));
	}
}
