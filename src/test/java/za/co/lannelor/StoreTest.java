/*
 * Robolectric tests of the launcher grid and the product download flow, built on static helpers
 * that StartApp also imports. product writes a product JSON into the app's Json folder, and epub
 * fakes a partly downloaded file. grid, cell and clickMenu read and drive the launcher. serve
 * starts a local HTTP server that returns BODY, honours Range headers and records them, with a
 * blocking path and a path that ignores ranges. stop releases the blocked path and shuts the
 * server down after each test.
 */
package za.co.lannelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.Product;
import za.co.lannelor.wmagazine.R;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Bytes cycle through i cast to byte, so BODY[500] is (byte) 500 = -12; data written at a
	 * wrong offset then fails assertArrayEquals.
	 */
	static final byte[] BODY = new byte[1000];
	static {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
	}
	static LannelorApplication app() { return LannelorApplication.getInstance(); }

	/**
	 * The size is written verbatim as a JSON string, which lets a test pass a non-numeric value
	 * such as "n/a".
	 */
	static void product(int id, String size, String url) throws Exception {
		File dir = new File(app().getJsonFilesDir());
		dir.mkdirs();
		Files.write(new File(dir, "p" + id + ".json").toPath(), ("{\"id\":" + id + ",\"product_id\":\"p" + id
				+ "\",\"title\":\"Book " + id + "\",\"asset_file_size\":\"" + size + "\",\"asset_url\":\"" + url
				+ "\",\"fixed_layout\":true}").getBytes());
	}

	/**
	 * The file is zero-filled to the given length at the path a download of productId writes to;
	 * the cells' percentages are measured from this length.
	 */
	static File epub(String productId, int bytes) throws Exception {
		File file = new File(app().getInternalFilesDir(), productId + ".epub");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[bytes]);
		return file;
	}

	static GridView grid(Activity a) {
		// The GridView is taken to be the first child of the content frame.
		return (GridView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String cell(Activity a, int position) {
		// A fresh cell view is built with a null convertView, so no recycled view is read.
		return ((TextView) grid(a).getAdapter().getView(position, null, grid(a))
				.findViewById(R.id.grid_cell_view)).getText().toString();
	}

	static void clickMenu(Activity a, int title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched by their title text, and every matching item is selected.
			if (item.getTitle().equals(a.getString(title))) a.onOptionsItemSelected(item);
		}
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	HttpServer server;
	/**
	 * The /slow handler blocks on this latch until a test or stop counts it down.
	 */
	CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Holds the last Range header per request path, for the resume assertions.
	 */
	Map<String, String> ranges = new ConcurrentHashMap<String, String>();

	// "/slow" sends half the body and waits for the gate; "/norange" ignores Range.
	String serve() throws Exception {
		// Port 0 picks a free port, and the cached pool lets requests be served while /slow blocks
		// a thread.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String range = ex.getRequestHeaders().getFirst("Range");
					boolean partial = range != null && !ex.getRequestURI().getPath().equals("/norange");
					if (range != null) ranges.put(ex.getRequestURI().getPath(), range);
					// Non-digits are stripped from the header, so "bytes=500-" gives from = 500
					// and a 206 with 1000 - 500 = 500 bytes.
					int from = partial ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
					ex.sendResponseHeaders(partial ? 206 : 200, BODY.length - from);
					OutputStream out = ex.getResponseBody();
					// A full /slow response sends the first 500 bytes and flushes them so the
					// client can write them, blocks, then sends the rest from 500.
					if (!partial && ex.getRequestURI().getPath().equals("/slow")) {
						out.write(BODY, 0, 500);
						out.flush();
						gate.await();
						from = 500;
					}
					out.write(BODY, from, BODY.length - from);
					out.close();
				} catch (Exception e) {}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A handler still waiting on the gate is released before the server stops.
		gate.countDown();
		if (server != null) server.stop(0);
	}

	@Test
	public void launcherShowsTheProductsOfTheJsonFolder() throws Exception {
		product(1, "1000", "");
		product(2, "1000", "");
		Activity a = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
		// One cell is shown per JSON file, in the order the checks below expect.
		assertEquals(2, grid(a).getAdapter().getCount());
		assertEquals("Book 1", cell(a, 0));
		assertEquals("Book 2", cell(a, 1));
	}

	@Test
	public void pausedDownloadShowsPercentZeroWithoutNumericSize() throws Exception {
		product(1, "2048", "");
		product(2, "n/a", "");
		epub("p1", 512);
		epub("p2", 512);
		// Queue value 2 is the state in which these cells read "Paused".
		app().getDownloadQueueSettings().edit().putInt("p1", 2).putInt("p2", 2).commit();
		LannelorMainActivity a = Robolectric.buildActivity(LannelorMainActivity.class).create().get();
		a.refresh();
		// 512 of 2048 bytes is 25%; for the non-numeric size "n/a" the cell shows 0%.
		assertEquals("Book 1\nPaused 25%", cell(a, 0));
		assertEquals("Book 2\nPaused 0%", cell(a, 1));
	}

	@Test
	public void tapDownloadsThenTapOpensTheReader() throws Exception {
		product(1, "1000", serve() + "/book");
		Activity a = Robolectric.buildActivity(LannelorMainActivity.class).setup().get();
		grid(a).performItemClick(null, 0, 0);
		assertTrue(app().getDownloadQueueSettings().contains("p1"));
		// This waits up to 10 s for the download task, and idle then runs its completion on the
		// main looper.
		app().getAssetDownloaders().get("p1").get(10, TimeUnit.SECONDS);
		idle();

		File file = new File(app().getInternalFilesDir(), "p1.epub");
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertTrue(app().getDownloadQueueSettings().getAll().isEmpty());
		assertTrue(app().getAssetDownloaders().isEmpty());
		assertTrue(app().getDownloadedProductsSettings().contains("p1"));
		// The stored size is the downloaded length, 1000 bytes, as a float.
		assertEquals(1000f, app().getFileSizeSettings().getFloat("p1", 0), 0);
		assertEquals("Book 1", Product.findProductById(1).getTitle());
		assertEquals("Book 1", cell(a, 0));

		// Once downloaded, a tap on the same cell starts the reader instead of a download.
		grid(a).performItemClick(null, 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), intent.getStringExtra("epub"));
		assertEquals(0, intent.getIntExtra("lastPageNumber", -1));
		assertEquals("p1", intent.getStringExtra("productId"));
		assertEquals("Book 1", intent.getStringExtra("title"));
		assertEquals(1, intent.getIntExtra("productIntId", 0));
		assertFalse(intent.getBooleanExtra("encrypted", true));
		assertTrue(intent.getBooleanExtra("fixedLayout", false));
	}

	@Test
	public void pauseThenResumeContinuesOn206AndRestartsOn200() throws Exception {
		String base = serve();
		product(1, "1000", base + "/slow");
		product(2, "1000", base + "/norange");
		ActivityController<LannelorMainActivity> c = Robolectric.buildActivity(LannelorMainActivity.class).setup();
		grid(c.get()).performItemClick(null, 0, 0);
		File file = new File(app().getInternalFilesDir(), "p1.epub");
		// This polls up to 500 × 10 ms until /slow has delivered its first 500 bytes to disk.
		for (int i = 0; i < 500 && file.length() < 500; i++) Thread.sleep(10);
		File other = epub("p2", 300);
		// p2 is faked as a 300-byte partial download, queued with value 1.
		app().getDownloadQueueSettings().edit().putInt("p2", 1).commit();

		clickMenu(c.get(), R.string.pause_downloads);
		// 500 of 1000 bytes is 50% and 300 of 1000 is 30%; pausing also removes the running
		// downloaders.
		assertEquals("Book 1\nPaused 50%", cell(c.get(), 0));
		assertEquals("Book 2\nPaused 30%", cell(c.get(), 1));
		assertTrue(app().getAssetDownloaders().isEmpty());
		// The released /slow handler can finish its first response, so the resumed request is not
		// left behind it.
		gate.countDown();

		// Resuming the activity starts downloaders again for both queued products.
		c.pause().resume();
		AsyncTask<?, ?, ?> first = app().getAssetDownloaders().get("p1"), second = app().getAssetDownloaders().get("p2");
		first.get(10, TimeUnit.SECONDS);
		second.get(10, TimeUnit.SECONDS);
		idle();
		assertEquals("bytes=500-", ranges.get("/slow"));
		// Both resumes asked for a range from the current file length; /norange answers 200 with
		// the full body, yet the file still ends equal to BODY.
		assertEquals("bytes=300-", ranges.get("/norange"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertArrayEquals(BODY, Files.readAllBytes(other.toPath()));
		assertTrue(app().getDownloadQueueSettings().getAll().isEmpty());
	}

}
