package za.co.lannelor.managers;

import java.util.ArrayList;
import java.util.List;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.remote.AccountServer;

/**
 * The signed-in user: the sign-in service leaves the user's id under "user_id" in the app's
 * settings; no id (or 0) means nobody is signed in.
 */
public class UserManager {

	public UserManager() {
	}

	public boolean isUserSignedIn() {
		return getUserId() > 0;
	}

	public int getUserId() {
		return LannelorApplication.getInstance().getSettings().getInt("user_id", 0);
	}

	/**
	 * Hands the product's highlights, removed ones included, to the account server.
	 */
	public void syncAssetHighlights(String productId, int productIntId) {
		if (isUserSignedIn()) {
			List<LannelorHighlight> highlights = new ArrayList<LannelorHighlight>();
			highlights.addAll(LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false));
			highlights.addAll(LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, true));
			AccountServer.syncHighlights(getUserId(), productId, highlights);
		}
	}

	/**
	 * Hands the product's bookmarks, removed ones included, to the account server.
	 */
	public void syncAssetBookmarks(String productId, int productIntId) {
		if (isUserSignedIn()) {
			List<LannelorBookmark> bookmarks = new ArrayList<LannelorBookmark>();
			bookmarks.addAll(LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false));
			bookmarks.addAll(LannelorBookmark.findBookmarksForProductByDeleted(productIntId, true));
			AccountServer.syncBookmarks(getUserId(), productId, bookmarks);
		}
	}
}
