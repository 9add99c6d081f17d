/*
 * Bookmarks live in the signed-in user's database, reached through getDao. That DAO is null when
 * no user is signed in, so every finder then returns an empty list or null and every write does
 * nothing. Errors are logged rather than thrown. Lookups filter on productIntId and the deleted
 * flag. Removing a bookmark therefore means setDeleted(true) followed by updateLannelorBookmark,
 * not a row delete.
 */
package za.co.lannelor.domain;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A page of a product bookmarked by the signed-in user. A removed bookmark stays as a row
 * marked deleted, so that the removal can be synced.
 */
@DatabaseTable(tableName = "bookmarks")
public class LannelorBookmark {

	@DatabaseField(generatedId = true)
	private int id;

	// the id of the asset (a Product, kept in the device database)
	@DatabaseField(index = true)
	private int productIntId;

	@DatabaseField
	private int page;

	@DatabaseField
	private int chapter;

	@DatabaseField
	private String file;

	@DatabaseField
	private int version;

	@DatabaseField
	private boolean deleted;

	@DatabaseField
	private Date createdDate;

	@DatabaseField
	private Date updatedDate;

	/**
	 * Has no DatabaseField, so it is never stored or read back.
	 */
	private User createdBy;

	public LannelorBookmark() {
	}

	/**
	 * @return the bookmarks DAO, or null when no user is signed in.
	 */
	private static Dao<LannelorBookmark, Integer> getDao() throws SQLException {
		UserDatabaseHelper helper = LannelorApplication.getInstance().getUserDatabaseHelper();
		// The explicit type arguments fix the DAO type that the generic getDao returns.
		return helper == null ? null : helper.<Dao<LannelorBookmark, Integer>, LannelorBookmark>getDao(LannelorBookmark.class);
	}

	public static List<LannelorBookmark> findBookmarksForProductByDeleted(int productIntId, boolean deleted) {
		try {
			Dao<LannelorBookmark, Integer> dao = getDao();
			if (dao != null) {
				QueryBuilder<LannelorBookmark, Integer> queryBuilder = dao.queryBuilder();
				// Active bookmarks are queried with deleted false and removed ones with true.
				queryBuilder.where().eq("productIntId", new SelectArg(productIntId))
						.and().eq("deleted", new SelectArg(deleted));
				// Sorted by page ascending, for example pages 3, 12, 40.
				queryBuilder.orderBy("page", true);
				return queryBuilder.query();
			}
		} catch (SQLException e) {
			Log.e("LannelorBookmark", "Could not find the bookmarks of " + productIntId, e);
		}
		return new ArrayList<LannelorBookmark>();
	}

	public static LannelorBookmark findBookmarkByProductPage(int productIntId, int page) {
		try {
			Dao<LannelorBookmark, Integer> dao = getDao();
			if (dao != null) {
				QueryBuilder<LannelorBookmark, Integer> queryBuilder = dao.queryBuilder();
				// Rows marked deleted are excluded, so a page whose bookmark was removed finds
				// nothing and can be bookmarked again.
				queryBuilder.where().eq("productIntId", new SelectArg(productIntId))
						.and().eq("page", new SelectArg(page))
						.and().eq("deleted", new SelectArg(false));
				return queryBuilder.queryForFirst();
			}
		} catch (SQLException e) {
			Log.e("LannelorBookmark", "Could not find the bookmark of " + productIntId, e);
		}
		return null;
	}

	public static void updateLannelorBookmark(LannelorBookmark bookmark) {
		try {
			Dao<LannelorBookmark, Integer> dao = getDao();
			if (dao != null) {
				// Matches the row by its generated id, so the bookmark should be one read from the
				// database.
				dao.update(bookmark);
			}
		} catch (SQLException e) {
			Log.e("LannelorBookmark", "Could not update bookmark " + bookmark.id, e);
		}
	}

	public static void addBookmark(LannelorBookmark bookmark) {
		try {
			Dao<LannelorBookmark, Integer> dao = getDao();
			if (dao != null) {
				dao.create(bookmark);
			}
		} catch (SQLException e) {
			Log.e("LannelorBookmark", "Could not add a bookmark", e);
		}
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setAsset(Product asset) {
		// A null asset stores 0 as the product id.
		this.productIntId = asset == null ? 0 : asset.getId();
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setUpdatedDate(Date updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}
}
