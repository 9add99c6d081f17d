/*
 * Opens a per-user database whose file name, cursor factory and version come from the caller. The
 * TABLES array drives both creation and dropping. Any version change drops every table listed
 * there and recreates them empty, losing that user's bookmarks, highlights, notes and licence
 * keys. Failures are rethrown as RuntimeException.
 */
package za.co.lannelor.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import java.sql.SQLException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;

/**
 * The signed-in user's own database: bookmarks, highlights with their locations and notes,
 * and licence keys.
 */
public class UserDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Both onCreate and onUpgrade loop over this array, so a new user table only needs adding
	 * here.
	 */
	private static final Class<?>[] TABLES = { LannelorBookmark.class, Location.class,
			LannelorHighlight.class, Note.class, LicenceKey.class };

	public UserDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			Log.e("UserDatabaseHelper", "Could not create the tables", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true argument ignores errors for tables that do not exist. If an exception
				// is still thrown, the tables dropped before it stay dropped.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			Log.e("UserDatabaseHelper", "Could not drop the tables", e);
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
