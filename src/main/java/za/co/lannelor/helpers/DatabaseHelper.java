/*
 * Opens the device database file lannelor.db, which holds the EpubItem and Product tables.
 * onCreate creates both tables. Any version change drops both and recreates them empty, so all
 * reading state and product rows are lost. A failure in either step is rethrown as a
 * RuntimeException.
 */
package za.co.lannelor.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.Product;

/**
 * The device database: the products downloaded and the reading state of each book.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "lannelor.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, EpubItem.class);
			TableUtils.createTable(connectionSource, Product.class);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", "Could not create the tables", e);
			// Rethrowing stops the database from opening without its tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so a table that is already missing does not stop
			// the upgrade.
			TableUtils.dropTable(connectionSource, EpubItem.class, true);
			TableUtils.dropTable(connectionSource, Product.class, true);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", "Could not drop the tables", e);
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
