package za.co.lannelor.managers;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorPDF;

/**
 * Lists the products of the store: one JSON file a product in the Json folder, by file name.
 */
public class StoreManager {

	public ArrayList<LannelorPDF> getProducts() {
		ArrayList<LannelorPDF> products = new ArrayList<LannelorPDF>();
		File[] files = new File(LannelorApplication.getInstance().getJsonFilesDir()).listFiles();
		if (files == null) {
			return products;
		}
		Arrays.sort(files);

		Gson gson = new Gson();
		for (File file : files) {
			if (!file.getName().endsWith(".json")) {
				continue;
			}
			Reader reader = null;
			try {
				reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				LannelorPDF product = gson.fromJson(reader, LannelorPDF.class);
				// A product without an ID can be neither queued nor stored.
				if (product != null && product.getProduct_id() != null) {
					products.add(product);
				}
			} catch (Exception e) {
				Log.e("StoreManager", "Skipping " + file.getName() + ": " + e.getMessage());
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {}
			}
		}
		return products;
	}

}
