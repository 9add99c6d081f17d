/*
 * Lists only the downloaded products and opens a tapped one in the reader. The menu toggles a
 * delete mode in which a tap removes the product instead. refresh runs on every resume and after
 * every delete or toggle, so the grid is rebuilt from the store's product list filtered by
 * isDownloaded. A delete removes the epub file, a directory with the same path minus ".epub", and
 * the product's downloaded mark.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.wmagazine.R;

/**
 * The downloaded products. A tap opens one in the reader, or deletes it while in delete mode.
 */
public class LannelorLibraryActivity extends Activity {

	private static final int MENU_DELETE = 1;

	private GridView gridView;
	private ArrayList<LannelorPDF> pdfFiles;
	/**
	 * Stays set until the menu item is chosen again, so several products can be deleted in a row.
	 */
	private boolean delete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gridView = new GridView(this);
		gridView.setNumColumns(DeviceType.isTabletDevice(this) ? 4 : 2);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LannelorPDF f = pdfFiles.get(position);
				if (delete) {
					deleteProduct(f);
					refresh();
				} else {
					f.openInReader(LannelorLibraryActivity.this);
				}
			}
		});
		setContentView(gridView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume, so products downloaded while another screen was
		// shown appear here.
		refresh();
	}

	public boolean isDelete() {
		return delete;
	}

	private void refresh() {
		pdfFiles = new ArrayList<LannelorPDF>();
		for (LannelorPDF f : LannelorApplication.getInstance().getStoreManager().getProducts()) {
			if (LannelorApplication.getInstance().isDownloaded(f)) {
				pdfFiles.add(f);
			}
		}
		gridView.setAdapter(new FileAdapter(this, R.layout.book_image_title_display,
				getLayoutInflater(), pdfFiles));
	}

	private void deleteProduct(LannelorPDF f) {
		File file = f.getPdfFile();
		if (file != null) {
			String path = file.getAbsolutePath();
			// For example, /files/abc.epub leads to deleting the directory /files/abc. The ".epub"
			// suffix is always found, because getEpubLocation names the file productId plus
			// ".epub".
			deleteRecursively(new File(path.substring(0, path.lastIndexOf(".epub"))));
			file.delete();
		}
		SharedPreferences.Editor editor = LannelorApplication.getInstance().getDownloadedProductsSettings().edit();
		// The downloaded mark is cleared even when no file was found.
		editor.remove(f.getProduct_id());
		editor.commit();
	}

	private void deleteRecursively(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because File.delete cannot remove a directory that is not
		// empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DELETE) {
			delete = !delete;
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
