/*
 * Holds notes the signed-in user wrote on highlights, linked by highlightId and stored in the
 * user's database. The finder returns an empty list when no user is signed in or the query fails.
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
 * A note the signed-in user wrote on a highlight.
 */
@DatabaseTable(tableName = "notes")
public class Note {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(index = true)
	private int highlightId;

	@DatabaseField
	private String text;

	public Note() {
	}

	public static List<Note> findNotesByHighlightId(int highlightId) {
		try {
			UserDatabaseHelper helper = LannelorApplication.getInstance().getUserDatabaseHelper();
			// A null helper means no user is signed in.
			if (helper != null) {
				Dao<Note, Integer> dao = helper.getDao(Note.class);
				QueryBuilder<Note, Integer> queryBuilder = dao.queryBuilder();
				queryBuilder.where().eq("highlightId", new SelectArg(highlightId));
				// Returns every note whose highlightId equals the id passed in, possibly none.
				return queryBuilder.query();
			}
		} catch (SQLException e) {
			Log.e("Note", "Could not find the notes of highlight " + highlightId, e);
		}
		return new ArrayList<Note>();
	}

	public String getText() {
		return text;
	}
}
