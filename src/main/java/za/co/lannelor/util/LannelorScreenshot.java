package za.co.lannelor.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.lannelor.wmagazine.R;

/**
 * Takes a picture of a view and offers to e-mail it.
 */
public class LannelorScreenshot {

	public static void takeScreenshot(View view, Activity activity, String title) {

		int width = view.getWidth();
		int height = view.getHeight();

		// A view not yet laid out has a width or height of 0, which createBitmap rejects, so the
		// display size is used instead.
		if (width <= 0 || height <= 0) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));

		File dir = new File(activity.getCacheDir(), "screenshots");
		dir.mkdirs();
		// Each screenshot overwrites the same file.
		File file = new File(dir, "screenshot.png");

		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("LannelorScreenshot", "Could not save the screenshot", e);
			return;
		} finally {
			// The bitmap is recycled whether or not saving worked; only the file is shared
			// afterwards.
			bitmap.recycle();
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://"
				+ activity.getString(R.string.applicationId) + file.getAbsolutePath()));
		// Lets the receiving app read the file through the URI without holding a permission of its
		// own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		activity.startActivity(Intent.createChooser(intent, title));
	}
}
