/*
 * Downloads one product's epub into its existing file on a background thread. If bytes are already
 * on disk, it asks for the rest with a Range header. onPreExecute marks the product 1 in the
 * download queue settings. doInBackground streams the body, appending on a 206 reply and
 * overwriting on a 200. onPostExecute drops this task from the application's downloader map, then
 * either marks the product downloaded and saves a Product row, or marks it 2 in the queue. In both
 * cases it refreshes the store screen.
 */
package za.co.lannelor.downloaders;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.domain.Product;

/**
 * Downloads a product's epub, continuing from the bytes already on disk when the server allows it.
 */
public class LannelorPDFFilesDownloader extends AsyncTask<Void, Void, Boolean> {

	private LannelorMainActivity activity;
	private LannelorPDF file;
	/**
	 * The resume offset. A value of 0 requests the whole file.
	 */
	private long bytesOnDisk;

	public LannelorPDFFilesDownloader(LannelorMainActivity activity, LannelorPDF file, long bytesOnDisk) {
		this.activity = activity;
		this.file = file;
		this.bytesOnDisk = bytesOnDisk;
	}

	/**
	 * Runs on the UI thread before doInBackground.
	 */
	@Override
	protected void onPreExecute() {
		// A running download is no longer paused.
		SharedPreferences.Editor editor = LannelorApplication.getInstance().getDownloadQueueSettings().edit();
		editor.putInt(file.getProduct_id(), 1);
		editor.commit();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(file.getAsset_url()).openConnection();
			if (bytesOnDisk > 0) {
				// For example, 1000 bytes on disk gives "Range: bytes=1000-".
				connection.setRequestProperty("Range", "bytes=" + bytesOnDisk + "-");
			}
			int responseCode = connection.getResponseCode();
			boolean append;
			// A 206 reply carries only the missing bytes, so the stream is appended to the file.
			if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				// The server sends the whole file: start it again.
				append = false;
			} else {
				// Any other code fails the download. One example is 416, sent for a range starting
				// past the end of the file.
				Log.e("LannelorPDFFilesDownloader", file.getAsset_url() + " answered " + responseCode);
				return false;
			}
			long contentLength = connection.getContentLengthLong();
			// A length of -1 means unknown, and nothing is recorded. When appending, the total is
			// the sum: 1000 bytes on disk plus 500 sent gives 1500.
			if (contentLength >= 0) {
				LannelorApplication.getInstance().addContentLength(file.getProduct_id(),
						append ? bytesOnDisk + contentLength : contentLength);
			}

			File pdfFile = file.getPdfFile();
			// The file must have been created beforehand, as onProductTapped does. Otherwise the
			// download fails.
			if (pdfFile == null) {
				return false;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(pdfFile, append);
			byte[] buffer = new byte[8192];
			int count;
			// Cancellation is checked after each read of up to 8192 bytes and before that chunk is
			// written.
			while ((count = in.read(buffer)) != -1) {
				// Paused: keep what is on disk for the next resume.
				if (isCancelled()) {
					return false;
				}
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			Log.e("LannelorPDFFilesDownloader", "Download of " + file.getProduct_id() + " failed: " + e.getMessage());
			return false;
		} finally {
			// The output is closed before the input. Errors while closing are ignored, and the
			// connection is always disconnected.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		LannelorApplication app = LannelorApplication.getInstance();
		String productId = file.getProduct_id();
		// The entry is removed only if it still maps to this task, so a newer downloader
		// registered for the same product stays in the map.
		if (app.getAssetDownloaders().get(productId) == this) {
			app.getAssetDownloaders().remove(productId);
		}

		SharedPreferences.Editor queue = app.getDownloadQueueSettings().edit();
		// On success the product leaves the queue and gains the downloaded mark.
		if (success) {
			queue.remove(productId);
			queue.commit();

			SharedPreferences.Editor downloaded = app.getDownloadedProductsSettings().edit();
			downloaded.putBoolean(productId, true);
			downloaded.commit();

			// The store id becomes the Product primary key, so a repeated download overwrites the
			// row.
			Product product = new Product();
			product.setId(file.getId());
			product.setProductId(productId);
			product.setTitle(file.getTitle());
			Product.addProduct(product);
		} else {
			// A failed download waits paused, to be resumed with the screen.
			queue.putInt(productId, 2);
			queue.commit();
		}
		activity.refresh();
	}

}
