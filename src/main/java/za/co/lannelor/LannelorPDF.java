package za.co.lannelor;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.EpubItem;

/**
 * One product of the store, read with Gson from a JSON file of the Json folder; the JSON names are
 * the field names.
 */
public class LannelorPDF {

	private int id;
	private String product_id;
	private String title;
	private String asset_file_size;
	private String asset_url;
	private boolean encrypted;
	private boolean fixed_layout;

	public int getId() {
		return id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public String getTitle() {
		return title;
	}

	public String getAsset_file_size() {
		return asset_file_size;
	}

	public String getAsset_url() {
		return asset_url;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isFixed_layout() {
		return fixed_layout;
	}

	private File getEpubLocation() {
		LannelorApplication app = LannelorApplication.getInstance();
		String dir = app.saveEpubsToExternalStorage() ? app.getExternalEpubsDir() : app.getInternalFilesDir();
		return new File(dir, product_id + ".epub");
	}

	/**
	 * The product's epub on disk, or null while there is no such file.
	 */
	public File getPdfFile() {
		File file = getEpubLocation();
		return file.exists() ? file : null;
	}

	/**
	 * Creates the empty file a queued download writes into.
	 */
	public File createPdfFile() throws IOException {
		File file = getEpubLocation();
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	/**
	 * Opens the downloaded product in the reader, at the page last read.
	 */
	public void openInReader(Activity activity) {
		File file = getPdfFile();
		if (file == null) {
			return;
		}
		EpubItem epubItem = EpubItem.findItemByProductId(product_id);

		Intent intent = new Intent(activity, ContentViewActivity.class);
		intent.putExtra("epub", file.getAbsolutePath());
		intent.putExtra("lastPageNumber", epubItem != null ? epubItem.getLastPageNumber() : 0);
		intent.putExtra("productId", product_id);
		intent.putExtra("title", title);
		intent.putExtra("productIntId", id);
		intent.putExtra("encrypted", encrypted);
		intent.putExtra("fixedLayout", fixed_layout);
		activity.startActivity(intent);
	}

}
