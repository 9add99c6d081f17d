/*
 * Records downloaded products in the device database. The downloader writes one here after each
 * successful download. Unlike the user's tables, getDao has no null case, and SQL errors are
 * logged instead of thrown.
 */
package za.co.lannelor.domain;

import android.util.Log;

import java.sql.SQLException;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import za.co.lannelor.LannelorApplication;

/**
 * A product downloaded from the store; its id is the store's id of the product.
 */
@DatabaseTable(tableName = "products")
public class Product {

	/**
	 * The id is set by the caller from the store, not generated.
	 */
	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private String productId;

	@DatabaseField
	private String title;

	public Product() {
	}

	private static Dao<Product, Integer> getDao() throws SQLException {
		return LannelorApplication.getInstance().getDatabaseHelper().getDao(Product.class);
	}

	public static Product findProductById(int id) {
		try {
			// Returns null when no row has this id or the query fails.
			return getDao().queryForId(id);
		} catch (SQLException e) {
			Log.e("Product", "Could not find product " + id, e);
			return null;
		}
	}

	public static void addProduct(Product product) {
		try {
			// Keyed on the store id, so downloading the same product again overwrites its row
			// instead of adding one.
			getDao().createOrUpdate(product);
		} catch (SQLException e) {
			Log.e("Product", "Could not save product " + product.getId(), e);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
