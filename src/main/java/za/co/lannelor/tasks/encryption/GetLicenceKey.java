/*
 * Fetches a licence key for one product in the background and applies it to the open reader.
 * doInBackground asks the licence server with the signed-in user's id and wraps a non-blank answer
 * in a LicenceKey; a blank answer or any exception gives null. Back on the main thread, a key is
 * stored and then handed to the reader, while null or cancellation shows a licence-unavailable
 * dialog whose OK closes the reader when closeOnFailure is set.
 */
package za.co.lannelor.tasks.encryption;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.remote.LicenceServer;
import za.co.lannelor.wmagazine.R;

/**
 * Asks the licence server for the signed-in user's key of a product (the parameter). A key
 * granted is stored and applied to the reader; a refusal is told to the user and, when asked
 * to, closes the reader.
 */
public class GetLicenceKey extends AsyncTask<String, Void, LicenceKey> {

	private ContentViewActivity activity;
	/**
	 * When true, pressing OK on the refusal dialog finishes the reader.
	 */
	private boolean closeOnFailure;

	public GetLicenceKey(Context context, ContentViewActivity activity, ProgressDialog progress,
			boolean closeOnFailure) {
		super();
		this.activity = activity;
		this.closeOnFailure = closeOnFailure;
	}

	@Override
	protected LicenceKey doInBackground(String... productIds) {
		// Only the first product id is used; it is read outside the try, so executing with no id
		// throws instead of showing the refusal.
		String productId = productIds[0];
		try {
			String key = LicenceServer.requestLicenceKey(
					LannelorApplication.getInstance().getUserManager().getUserId(), productId);
			if (!StringUtils.isBlank(key)) {
				return new LicenceKey(productId, key);
			}
		} catch (Exception e) {
			Log.e("GetLicenceKey", "Licence request for " + productId + " failed", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(LicenceKey licenceKey) {
		if (licenceKey != null) {
			// The key is stored before the reader uses it.
			LicenceKey.addLicenceKey(licenceKey);
			activity.applyLicenceKey(licenceKey);
		} else {
			showLicenceUnavailable();
		}
	}

	@Override
	protected void onCancelled(LicenceKey licenceKey) {
		showLicenceUnavailable();
	}

	private void showLicenceUnavailable() {
		// Skips the dialog when the reader is already closing, since its window is going away.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.licence_unavailable)
				.setNeutralButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (closeOnFailure) {
									activity.finish();
								}
							}
						})
				.create()
				.show();
	}
}
