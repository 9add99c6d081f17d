/*
 * Robolectric tests of books marked encrypted and of the analytics log. openEncrypted parses a
 * product JSON with encrypted true, lets it start the reader from a bare activity, builds that
 * reader from the started intent and runs the main looper so its tasks and dialogs have finished.
 * With AsyncTasks run on the calling thread, the tests check the sign-in prompt, the refused
 * licence, decryption of the one chapter that encryption.xml lists, and the counts of events
 * logged under the GoogleAnalytics tag.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.wmagazine.R;

/** Encrypted books behind the licence check, and analytics. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedBookTest {

	private static File epub(String productId) {
		// Downloaded books are looked for as productId.epub in the internal files folder, so the
		// tests write their books there.
		return new File(LannelorApplication.getInstance().getInternalFilesDir(), productId + ".epub");
	}

	/** Opens productId's downloaded book, marked encrypted, as the library does. */
	private static ContentViewActivity openEncrypted(String productId) {
		// A bare activity launches the reader; its shadow records the intent that openInReader
		// starts.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new Gson().fromJson("{\"id\":9,\"product_id\":\"" + productId + "\",\"title\":\"Secret\",\"encrypted\":true}",
				LannelorPDF.class).openInReader(library);
		ContentViewActivity reader = Robolectric.buildActivity(ContentViewActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		// Runs posted main-thread work, task results included, so any dialog is already up when
		// the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return reader;
	}

	/** AsyncTasks run at once; their results come with idle(). */
	@Before
	public void runTasksAtOnce() {
		// Each task's background part runs synchronously inside execute.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void restoreExecutor() {
		// Null puts the default executor back for later tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private static void assertDialogClosesReader(int message, ContentViewActivity reader) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is expected as the dialog's title, which is where showLicenceUnavailable
		// puts it.
		assertEquals(reader.getString(message), shadowOf(dialog).getTitle().toString());
		// Pressing OK has to finish the reader.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void noUserSignedIn_asksForSignInAndClosesOnOk() throws Exception {
		TestBooks.write(epub("enc1"), false);
		// With nobody signed in, the reader is expected to ask for sign-in and close on OK.
		assertDialogClosesReader(R.string.user_sign_in_encrypt, openEncrypted("enc1"));
	}

	@Test
	public void signedInWithoutStoredKey_licenceRefusedAndBookCloses() throws Exception {
		// No key is stored for enc2, so the reader has to ask for one, and the test expects a
		// refusal.
		UserDataTest.signIn(3);
		TestBooks.write(epub("enc2"), false);
		ContentViewActivity reader = openEncrypted("enc2");
		// Without a key the title page must not be shown.
		assertFalse(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("Title page"));
		assertDialogClosesReader(R.string.licence_unavailable, reader);
		// A refused request stores nothing.
		assertNull(LicenceKey.getLicenceKeyByAssetId("enc2"));
	}

	@Test
	public void withItsKey_listedChapterIsDecryptedAndOthersShownAsTheyAre() throws Exception {
		// The chapter is encrypted with plain AES, so the provider's default mode and padding
		// apply, and the reader is expected to decrypt the same way.
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		File plain = new File(LannelorApplication.getInstance().getCacheDir(), "plain.epub");
		TestBooks.write(plain, false);
		epub("enc3").getParentFile().mkdirs();
		// Copies the plain test book entry by entry, encrypting only ch3.xhtml.
		ZipFile in = new ZipFile(plain);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub("enc3")));
		for (ZipEntry entry : Collections.list(in.entries())) {
			byte[] data = in.getInputStream(entry).readAllBytes();
			out.putNextEntry(new ZipEntry(entry.getName()));
			out.write(entry.getName().equals("OEBPS/Text/ch3.xhtml") ? cipher.doFinal(data) : data);
		}
		// encryption.xml names ch3 as the only encrypted entry, so the reader must decrypt it and
		// take every other file as it is.
		out.putNextEntry(new ZipEntry("META-INF/encryption.xml"));
		out.write(("<encryption><EncryptedData><CipherData><CipherReference URI=\"OEBPS/Text/ch3.xhtml\"/>"
				+ "</CipherData></EncryptedData></encryption>").getBytes("UTF-8"));
		out.close();
		in.close();

		ContentViewActivity reader = openEncrypted("enc3");
		// The raw key is handed over as Base64 text.
		reader.applyLicenceKey(new LicenceKey("enc3", Base64.encodeToString(key.getEncoded(), Base64.DEFAULT)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("Title page"));
		// Chapter 3 can show its text only if it was decrypted with the right key.
		reader.readTo(3, false);
		assertEquals("ch3.xhtml", TestBooks.shown(reader));
		assertTrue(shadowOf(reader.getWebView()).getLastLoadDataWithBaseURL().data.contains("A lantern again."));
	}

	@Test
	public void plainBookOpenedAndClosed_sendsItsAnalyticsEvents() throws Exception {
		// Opening a book and backing out of it gives the Book Closed entry checked below.
		TestBooks.open("analytics", false, false).onBackPressed();
		// a fixed-layout book, read by a background task, is opened once
		TestBooks.open("fixedanalytics", false, true);
		// a book opened offline is shown again once the network is back
		ConnectivityManager network = (ConnectivityManager) LannelorApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		ContentViewActivity offline = TestBooks.open("offline", false, false);
		shadowOf(network).setActiveNetworkInfo(online);
		// Starting the reader again with the network back is expected to log the view once more.
		new Instrumentation().callActivityOnStart(offline);
		String log = "";
		// Joins every message under the GoogleAnalytics tag; the joined log is each assert's
		// failure message, so a failure shows what was logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			log += item.msg + "\n";
		}
		assertTrue(log, log.contains("Book Closed"));
		assertEquals(log, 2, StringUtils.countMatches(log, "Book Opened"));
		assertEquals(log, 3, StringUtils.countMatches(log, "view: Asset View"));
	}
}
