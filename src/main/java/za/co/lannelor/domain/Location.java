package za.co.lannelor.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Where a highlight lies: the chapter file and the character offsets in it.
 */
@DatabaseTable(tableName = "locations")
public class Location {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String file;

	@DatabaseField
	private int start;

	@DatabaseField
	private int end;

	public Location() {
	}

	public String getFile() {
		return file;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
