/*
 * Shows every store product in a grid and starts the download of a product the user taps, opening
 * it in the reader once it is on disk. onCreate builds the grid and loads the product list. Each
 * onResume restarts queued downloads and then rebuilds the grid through refresh. A tap queues a
 * download by creating the product's empty epub file and writing the product id into the download
 * queue settings. The options menu pauses all downloads, opens the library or opens help.
 */
package za.co.lannelor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import za.co.lannelor.activities.HelpActivity;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.wmagazine.R;

/**
 * The store: a grid of all products. A tap opens a downloaded product or queues its download.
 */
public class LannelorMainActivity extends Activity {

	private static final int MENU_PAUSE_DOWNLOADS = 1;
	private static final int MENU_LIBRARY = 2;
	private static final int MENU_HELP = 3;

	private GridView gridView;
	/**
	 * Replaced on every refresh. The click listener reads it at click time, so a tapped position
	 * indexes the list the current adapter was built from.
	 */
	private ArrayList<LannelorPDF> pdfFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gridView = new GridView(this);
		// Four columns on a tablet and two on other devices.
		gridView.setNumColumns(DeviceType.isTabletDevice(this) ? 4 : 2);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onProductTapped(pdfFiles.get(position));
			}
		});
		setContentView(gridView);

		pdfFiles = LannelorApplication.getInstance().getStoreManager().getProducts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the store restarts the queued downloads before the grid is rebuilt.
		LannelorApplication.getInstance().resumeDownloads(this);
		refresh();
	}

	private void onProductTapped(LannelorPDF f) {
		LannelorApplication app = LannelorApplication.getInstance();
		// A downloaded product opens in the reader. A product neither downloaded nor downloading
		// is queued. A tap on a product that is still downloading does nothing.
		if (app.isDownloaded(f)) {
			f.openInReader(this);
		} else if (!app.isDownloading(f)) {
			try {
				// The downloader writes only into an existing file, because getPdfFile returns
				// null for a missing one and the download then fails. If the file cannot be
				// created, the product is not queued.
				f.createPdfFile();
			} catch (IOException e) {
				Log.e("LannelorMainActivity", "Cannot create the file of " + f.getProduct_id());
				return;
			}
			SharedPreferences.Editor editor = app.getDownloadQueueSettings().edit();
			// Value 1 is the same mark the downloader's onPreExecute writes for a running
			// download. A failed download is marked 2 instead.
			editor.putInt(f.getProduct_id(), 1);
			editor.commit();
			app.resumeDownloads(this);
			refresh();
		}
	}

	public ArrayList<LannelorPDF> getPdfFiles() {
		return pdfFiles;
	}

	public long getDownloadContentLength(LannelorPDF f) {
		File file = f.getPdfFile();
		// Returns the bytes already on disk. For example, a download cut off after 1000 bytes
		// gives 1000, and a product with no file yet gives 0.
		return file == null ? 0 : file.length();
	}

	public void refresh() {
		pdfFiles = LannelorApplication.getInstance().getStoreManager().getProducts();
		gridView.setAdapter(new FileAdapter(this, R.layout.book_image_title_display,
				getLayoutInflater(), pdfFiles));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PAUSE_DOWNLOADS, Menu.NONE, R.string.pause_downloads);
		menu.add(Menu.NONE, MENU_LIBRARY, Menu.NONE, R.string.library);
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.help);
		LannelorApplication.getInstance().setActivityMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PAUSE_DOWNLOADS:
			// The grid is rebuilt after pausing so that it shows the paused state.
			LannelorApplication.getInstance().pauseDownloads();
			refresh();
			return true;
		case MENU_LIBRARY:
			startActivity(new Intent(this, LannelorLibraryActivity.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
