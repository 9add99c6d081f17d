// Stand-in for the account server (not rebuilt here): it keeps the rows synced to it and sends none back.
package za.co.lannelor.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;

public class AccountServer {

	// the latest rows of each user's product, by "bookmarks/<user>/<product>" or "highlights/..."
	private static final Map<String, List<?>> rows = new HashMap<String, List<?>>();

	public static synchronized void syncBookmarks(int userId, String productId, List<LannelorBookmark> bookmarks) {
		keep("bookmarks/" + userId + "/" + productId, bookmarks);
	}

	public static synchronized void syncHighlights(int userId, String productId, List<LannelorHighlight> highlights) {
		keep("highlights/" + userId + "/" + productId, highlights);
	}

	private static void keep(String key, List<?> synced) {
		rows.put(key, new ArrayList<Object>(synced));
		Log.i("AccountServer", "Accepted " + synced.size() + " " + key);
	}
}
