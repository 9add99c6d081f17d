package za.co.lannelor.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Serves, read-only, the file whose absolute path is the path of the content:// URI
 * (the audio and video of a book, a screenshot to e-mail).
 */
public class FileContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Only the last segment is searched for a dot, so a dot in a folder name, as in /a.b/file,
		// is not taken for an extension; a name without a dot gives null.
		String name = StringUtils.substringAfterLast(uri.getPath(), "/");
		if (!StringUtils.contains(name, ".")) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				StringUtils.substringAfterLast(name, ".").toLowerCase(Locale.US));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
