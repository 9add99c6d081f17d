/*
 * Stores one row per book with its last page read and whether it is fixed-layout or encrypted, in
 * the device database rather than the user's. findItemByProductId gives the reader its starting
 * page. addItem saves changes. Both catch SQL errors and log them, so callers get null or nothing
 * saved instead of an exception.
 */
package za.co.lannelor.domain;

import android.util.Log;

import java.sql.SQLException;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import za.co.lannelor.LannelorApplication;

/**
 * The reading state of a book on this device.
 */
@DatabaseTable(tableName = "epub_items")
public class EpubItem {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(index = true)
	private String productId;

	@DatabaseField
	private int lastPageNumber;

	@DatabaseField
	private boolean fixedLayout;

	@DatabaseField
	private boolean encrypted;

	public EpubItem() {
	}

	private static Dao<EpubItem, Integer> getDao() throws SQLException {
		return LannelorApplication.getInstance().getDatabaseHelper().getDao(EpubItem.class);
	}

	public static EpubItem findItemByProductId(String productId) {
		try {
			QueryBuilder<EpubItem, Integer> queryBuilder = getDao().queryBuilder();
			// SelectArg binds the product id as a query parameter instead of pasting it into the
			// SQL.
			queryBuilder.where().eq("productId", new SelectArg(productId));
			// Returns the first matching row, or null when there is none or the query fails.
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			Log.e("EpubItem", "Could not find the item of " + productId, e);
			return null;
		}
	}

	public static void addItem(EpubItem item, boolean update) {
		try {
			// With update set, createOrUpdate matches on the generated id, so an item read back
			// from the database is updated in place. Without it, a new row is always inserted.
			if (update) {
				getDao().createOrUpdate(item);
			} else {
				getDao().create(item);
			}
		} catch (SQLException e) {
			Log.e("EpubItem", "Could not save the item of " + item.getProductId(), e);
		}
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getLastPageNumber() {
		return lastPageNumber;
	}

	public void setLastPageNumber(int lastPageNumber) {
		this.lastPageNumber = lastPageNumber;
	}

	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
}
