// Stand-in for the licence server (not rebuilt here): it refuses every request.
package za.co.lannelor.remote;

import android.util.Log;

public class LicenceServer {

	/**
	 * @return the Base64 AES key of the product for the user, or null when refused (always).
	 */
	public static String requestLicenceKey(int userId, String productId) {
		Log.i("LicenceServer", "Refused the licence of " + productId + " to user " + userId);
		return null;
	}
}
