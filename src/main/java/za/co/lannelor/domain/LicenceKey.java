/*
 * Stores, per asset, the Base64 key text that EncryptionUtils decodes into an AES key for the
 * book's encrypted files. Rows live in the signed-in user's database. getDao is null without a
 * user, and lookups then return null while adds do nothing. SQL errors are logged, not thrown.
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
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * The licence key the licence server granted the signed-in user for an asset: the Base64 of
 * the AES key of its encrypted files.
 */
@DatabaseTable(tableName = "licence_keys")
public class LicenceKey {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(index = true)
	private String assetId;

	@DatabaseField
	private String key;

	public LicenceKey() {
	}

	/**
	 * Builds the row to pass to addLicenceKey. The id is generated on insert.
	 */
	public LicenceKey(String assetId, String key) {
		this.assetId = assetId;
		this.key = key;
	}

	/**
	 * @return the licence keys DAO, or null when no user is signed in.
	 */
	private static Dao<LicenceKey, Integer> getDao() throws SQLException {
		UserDatabaseHelper helper = LannelorApplication.getInstance().getUserDatabaseHelper();
		return helper == null ? null : helper.<Dao<LicenceKey, Integer>, LicenceKey>getDao(LicenceKey.class);
	}

	public static LicenceKey getLicenceKeyByAssetId(String assetId) {
		try {
			Dao<LicenceKey, Integer> dao = getDao();
			if (dao != null) {
				QueryBuilder<LicenceKey, Integer> queryBuilder = dao.queryBuilder();
				queryBuilder.where().eq("assetId", new SelectArg(assetId));
				// Returns the first row for the asset, or null when there is none, no user is
				// signed in or the query fails.
				return queryBuilder.queryForFirst();
			}
		} catch (SQLException e) {
			Log.e("LicenceKey", "Could not find the licence key of " + assetId, e);
		}
		return null;
	}

	public static void addLicenceKey(LicenceKey licenceKey) {
		try {
			Dao<LicenceKey, Integer> dao = getDao();
			if (dao != null) {
				// Always inserts a new row. A second key for the same asset adds another row, and
				// lookups return whichever comes first.
				dao.create(licenceKey);
			}
		} catch (SQLException e) {
			Log.e("LicenceKey", "Could not store the licence key of " + licenceKey.assetId, e);
		}
	}

	public String getKey() {
		return key;
	}
}
