/*
 * Highlights live in the signed-in user's database. Each row holds a colour, the text and a
 * deleted flag, and links to a Location row giving the chapter file and offsets. The one finder
 * returns an empty list when no user is signed in or the query fails.
 */
package za.co.lannelor.domain;

import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A passage of a product highlighted by the signed-in user.
 */
@DatabaseTable(tableName = "highlights")
public class LannelorHighlight {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(index = true)
	private int productIntId;

	@DatabaseField
	private String color;

	@DatabaseField
	private String text;

	@DatabaseField
	private boolean deleted;

	/**
	 * Only the Location id is stored here. foreignAutoRefresh makes each queried highlight load
	 * its Location fields as well.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Location location;

	public LannelorHighlight() {
	}

	public static List<LannelorHighlight> findLannelorHighlightsForProductByDeleted(int productIntId, boolean deleted) {
		try {
			UserDatabaseHelper helper = LannelorApplication.getInstance().getUserDatabaseHelper();
			// A null helper means no user is signed in.
			if (helper != null) {
				Dao<LannelorHighlight, Integer> dao = helper.getDao(LannelorHighlight.class);
				QueryBuilder<LannelorHighlight, Integer> queryBuilder = dao.queryBuilder();
				queryBuilder.where().eq("productIntId", new SelectArg(productIntId))
						.and().eq("deleted", new SelectArg(deleted));
				// Unlike bookmarks, the results are not ordered.
				return queryBuilder.query();
			}
		} catch (SQLException e) {
			Log.e("LannelorHighlight", "Could not find the highlights of " + productIntId, e);
		}
		return new ArrayList<LannelorHighlight>();
	}

	public int getId() {
		return id;
	}

	public String getColor() {
		return color;
	}

	public Location getLocation() {
		return location;
	}

	public String getText() {
		return text;
	}
}
