package za.co.lannelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.managers.CacheManager;

/**
 * A small EPUB for tests: spine title.xhtml, ch1 (links to ch2.xhtml and http://example.com/page,
 * "lantern"), ch2 ('He said "stop"', the clip as src='Audio/', src='video/' and src="sound/"), Text/ch3.xhtml
 * ("lantern"); each chapter's title "Salt Roads"; viewport: title width=device-width, ch1 none, ch2 and ch3
 * 600x800; guide title-page; NCX: Title, Chapter 1 > (Chapter 2 at ch2.xhtml#start, Chapter 3).
 */
public class TestBooks {

	/** Spine file names in reading order (index = spine index). */
	public static final String[] CHAPTERS = { "title.xhtml", "ch1.xhtml", "ch2.xhtml", "Text/ch3.xhtml" };

	/** Bytes of OEBPS/Audio/clip.mp3. */
	public static final byte[] AUDIO = "fake mp3 bytes".getBytes();

	private static final String[] BODIES = {
			"<h1>Test book</h1><p>Title page</p>",
			"<h1>Chapter 1</h1><p>The lantern burns. <a href=\"ch2.xhtml\">Next</a> <a href=\"http://example.com/page\">Web</a></p>",
			"<h1>Chapter 2</h1><p id=\"start\">He said \"stop\". <audio src='Audio/clip.mp3'></audio>"
					+ "<video src='video/clip.mp3'></video><audio src=\"sound/clip.mp3\"></audio></p>",
			"<h1>Chapter 3</h1><p>A lantern again.</p>" };

	private static final String[] VIEWPORTS = { "width=device-width", null, "width=600, height=800", "width=600, height=800" };

	/** Writes the book as an EPUB zip to epub; rtl sets the spine's page-progression-direction to rtl. */
	public static void write(File epub, boolean rtl) throws IOException {
		epub.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub));
		put(zip, "mimetype", "application/epub+zip");
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>");
		String items = "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"clip\" href=\"Audio/clip.mp3\" media-type=\"audio/mpeg\"/>";
		String refs = "";
		for (int i = 0; i < CHAPTERS.length; i++) {
			items += "<item id=\"c" + i + "\" href=\"" + CHAPTERS[i] + "\" media-type=\"application/xhtml+xml\"/>";
			refs += "<itemref idref=\"c" + i + "\"/>";
			put(zip, "OEBPS/" + CHAPTERS[i], "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Salt Roads</title>"
					+ (VIEWPORTS[i] == null ? "" : "<meta name=\"viewport\" content=\"" + VIEWPORTS[i] + "\"/>") + "</head><body>"
					+ BODIES[i] + "</body></html>");
		}
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
				+ "version=\"2.0\"><manifest>" + items + "</manifest><spine toc=\"ncx\" page-progression-direction=\""
				+ (rtl ? "rtl" : "ltr") + "\">" + refs + "</spine><guide>"
				+ "<reference type=\"title-page\" title=\"Title\" href=\"title.xhtml\"/></guide></package>");
		put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\">"
				+ "<navMap>" + navPoint("Title", "title.xhtml", "") + navPoint("Chapter 1", "ch1.xhtml",
						navPoint("Chapter 2", "ch2.xhtml#start", "") + navPoint("Chapter 3", "Text/ch3.xhtml", ""))
				+ "</navMap></ncx>");
		for (String folder : new String[] { "Audio", "video", "sound" }) {
			zip.putNextEntry(new ZipEntry("OEBPS/" + folder + "/clip.mp3"));
			zip.write(AUDIO);
		}
		zip.close();
	}

	/** Writes the book as productId's downloaded EPUB and opens it in the reader as the library does. */
	public static ContentViewActivity open(String productId, boolean rtl, boolean fixedLayout) throws IOException {
		write(new File(LannelorApplication.getInstance().getInternalFilesDir(), productId + ".epub"), rtl);
		CacheManager.cacheManager().getCache().evictAll();
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new Gson().fromJson("{\"id\":7,\"product_id\":\"" + productId + "\",\"title\":\"Test book\",\"fixed_layout\":"
				+ fixedLayout + "}", LannelorPDF.class).openInReader(library);
		Intent intent = shadowOf(library).getNextStartedActivity();
		// the fixed-layout book is read by an AsyncTask: run it at once, its result comes with idle()
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
		ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class, intent).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();
		return reader;
	}

	/** File name of the chapter the reader's first web view shows last (from its base URL). */
	public static String shown(ContentViewActivity reader) {
		return StringUtils.substringAfterLast(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().baseUrl, "/");
	}

	private static String navPoint(String title, String src, String children) {
		return "<navPoint><navLabel><text>" + title + "</text></navLabel><content src=\"" + src + "\"/>"
				+ children + "</navPoint>";
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}
}
