/*
 * Holds process-wide state: a static instance reachable from any class, four private preference
 * stores, the user and store managers, the database helpers and the map of running PDF
 * downloaders. Download state lives in two places. Keys in the download_queue preferences mark
 * queued products and survive restarts, with the value 2 meaning paused. The in-memory downloader
 * map marks the products whose task was started in this process. pauseDownloads and
 * resumeDownloads move products between these states, and the is* queries combine them.
 */
package za.co.lannelor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.downloaders.LannelorPDFFilesDownloader;
import za.co.lannelor.helpers.DatabaseHelper;
import za.co.lannelor.helpers.UserDatabaseHelper;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.wmagazine.R;

public class LannelorApplication extends Application {

	private SharedPreferences mSettings;
	private SharedPreferences downloadQueueSettings;
	private SharedPreferences downloadedProductsSettings;
	private SharedPreferences fileSizeSettings;

	private UserManager mUserManager;
	private StoreManager mStoreManager;
	private DatabaseHelper mDatabaseHelper;
	private UserDatabaseHelper mUserDatabaseHelper;


	private Menu activityMenu;

	private static LannelorApplication sInstance;

	public static LannelorApplication getInstance(){
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that later calls in this method that go through getInstance, such as
		// initialiseUserDatabase, find the instance.
		sInstance = this;  
		sInstance.initializeInstance();

		mSettings = getSharedPreferences("lannelor_prefs", MODE_PRIVATE);
		downloadQueueSettings = getSharedPreferences("download_queue", MODE_PRIVATE);
		downloadedProductsSettings = getSharedPreferences("downloaded_products", MODE_PRIVATE);
		fileSizeSettings = getSharedPreferences("file_sizes", MODE_PRIVATE);

		mUserManager = new UserManager();
		mStoreManager = new StoreManager();
		mDatabaseHelper = new DatabaseHelper(this);

		// The per-user database is opened only for a signed-in user. Otherwise
		// getUserDatabaseHelper returns null until initialiseUserDatabase or setUserDatabaseHelper
		// is called.
		if (getUserManager().isUserSignedIn()) {
			initialiseUserDatabase(getUserManager().getUserId());
		}
	}

	protected void initializeInstance() {

	}

	public String getApplicationVersion() {
		String v = "";
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return v;
	}

	/**
	 * Generates a random UUID on the first call and saves it with commit. Every later call returns
	 * the same value until the stored preference is replaced through
	 * setApplicationInstallationUUID.
	 */
	public String getApplicationInstallationUUID() {
		String applicationInstallationUUID = getSettings().getString("application_uuid", null);
		if(applicationInstallationUUID == null) {
			applicationInstallationUUID = UUID.randomUUID().toString();
			setApplicationInstallationUUID(applicationInstallationUUID);
		}
		return applicationInstallationUUID;
	}

	public void setApplicationInstallationUUID(String applicationInstallationUUID) {		
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("application_uuid", applicationInstallationUUID);
		editor.commit();
	}

	public String getApplicationId() {    
		return getString(R.string.applicationId);
	}

	public String getApplicationName() {    
		return getString(R.string.app_name);
	}

	public String getInternalFilesDir() {
		return getApplicationContext().getFilesDir() + "/Downloads/PDFs";
	}

	public String getExternalEpubsDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/Lannelor/ePubs";
	}

	public String getJsonFilesDir() {
		return getApplicationContext().getFilesDir() + "/Downloads/Json";
	}

	/**
	 * Flags like this one come from string resources. Any text other than "true", ignoring case,
	 * parses to false.
	 */
	public boolean isLannelorViewer() {
		return Boolean.parseBoolean((getString(R.string.lannelorViewer)));
	}

	public boolean saveEpubsToExternalStorage() {
		return Boolean.parseBoolean((getString(R.string.save_epubs_to_external_storage)));
	}

	/**
	 * this function determines whether an active network connection is available
	 **/
	public boolean isNetworkAvailable() 
	{       
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	} 

	/**
	 * Replaces any earlier helper. The database name is built from the user id held by the user
	 * manager.
	 */
	public void initialiseUserDatabase(int userId) {		
		mUserDatabaseHelper = new UserDatabaseHelper(this, "5n@ppl1fy_U5er_" +
				LannelorApplication.getInstance().getUserManager().getUserId(), null, 
				11);
	}

	public SharedPreferences getSettings() {
		return mSettings;
	}

	public SharedPreferences getDownloadQueueSettings() {
		return downloadQueueSettings;
	}
	public SharedPreferences getDownloadedProductsSettings() {
		return downloadedProductsSettings;
	}
	public SharedPreferences getFileSizeSettings() {
		return fileSizeSettings;
	}

	public UserManager getUserManager() {
		return mUserManager;
	}

	public DatabaseHelper getDatabaseHelper() {
		return mDatabaseHelper;
	}

	public UserDatabaseHelper getUserDatabaseHelper() {
		return mUserDatabaseHelper;
	}

	public void setUserDatabaseHelper(UserDatabaseHelper mUserDatabaseHelper) {
		this.mUserDatabaseHelper = mUserDatabaseHelper;
	}

	public StoreManager getStoreManager() {
		return mStoreManager;
	}

	public void setStoreManager(StoreManager mStoreManager) {
		this.mStoreManager = mStoreManager;
	}

	public boolean isGoogleAnalyticsEnabled() {

		// Read from the default shared preferences rather than lannelor_prefs. It counts as
		// enabled until the preference is stored as false.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isGoogleAnalyticsEnabled = settings.getBoolean("google_analytics_enabled", true);

		return isGoogleAnalyticsEnabled;		
	}

	public boolean isEmailingScreenshotsEnabled() {		
		boolean emailingScreenshotsEnabled = Boolean.parseBoolean((getString(R.string.enableEmailingScreenshots)));
		return emailingScreenshotsEnabled;
	}

	public Menu getActivityMenu() {
		return activityMenu;
	}

	public void setActivityMenu(Menu activityMenu) {
		this.activityMenu = activityMenu;
	}

	public String getAppMode() {
		String appMode = getString(R.string.app_mode);
		return appMode;
	}
	public boolean isStore() {
		// StringUtils.equals is case-sensitive, so a mode of "Store" matches neither isStore nor
		// isReader.
		return StringUtils.equals(getInstance().getAppMode(), "store");
	}

	public boolean isReader() {
		return StringUtils.equals(getInstance().getAppMode(), "reader");
	}

	/**
	 * Keyed by product id. An entry means a downloader task was started in this process and has
	 * not been cleared. The map is not persisted.
	 */
	private Map<String, LannelorPDFFilesDownloader> assetDownloaders = new HashMap<String, LannelorPDFFilesDownloader>();

	public Map<String, LannelorPDFFilesDownloader> getAssetDownloaders() {
		return assetDownloaders;
	}

	public void setAssetDownloaders(Map<String, LannelorPDFFilesDownloader> assetDownloaders) {
		this.assetDownloaders = assetDownloaders;
	}

	/**
	 * Only the key is checked, whatever its status value, so paused products also count as
	 * downloading.
	 */
	public boolean isDownloading(LannelorPDF file) {
		Set<String> queuedDownloads = getInstance().getDownloadQueueSettings().getAll().keySet();	
		return queuedDownloads.contains(file.getProduct_id());
	}

	public boolean isPausedDownload(LannelorPDF file) {
		return getInstance().isDownloading(file) && getInstance().getPauseResumeStatus(file) == 2; //Paused
	}

	/**
	 * Needs both a queue entry and a live downloader. Right after pauseDownloads the map is empty,
	 * so this is false for every product.
	 */
	public boolean isDownloadInProgress(LannelorPDF file) {
		return getInstance().isDownloading(file) && getInstance().getAssetDownloaders().containsKey(file.getProduct_id());
	}

	public boolean isDownloaded(LannelorPDF file) {
		Set<String> downloadedDownloads =  getInstance().getDownloadedProductsSettings().getAll().keySet();

		return downloadedDownloads.contains(file.getProduct_id()); 
	}

	/**
	 * Returns 0 when the product is not in the queue.
	 */
	public int getPauseResumeStatus(LannelorPDF file) {
		Set<String> queuedDownloads = getInstance().getDownloadQueueSettings().getAll().keySet();
		return queuedDownloads.contains(file.getProduct_id()) ? 
				getInstance().getDownloadQueueSettings().getInt(file.getProduct_id(), 0) : 0;
	}

	/**
	 * Cancels each running task with interruption allowed and marks every queued product as paused
	 * (2). It then empties the map so that resumeDownloads will start fresh tasks for those
	 * products.
	 */
	public void pauseDownloads() {		
		for(Map.Entry<String, LannelorPDFFilesDownloader> entry : getInstance().getAssetDownloaders().entrySet()) {
			entry.getValue().cancel(true);
		}
		Set<String> queuedDownloads = getInstance().getDownloadQueueSettings().getAll().keySet();
		SharedPreferences.Editor editor = getInstance().getDownloadQueueSettings().edit();
		for(String fileName : queuedDownloads) {
			editor.putInt(fileName, 2);
		}
		editor.commit();
		getInstance().getAssetDownloaders().clear();
	}

	/**
	 * Starts a task for each queued product that matches one of the activity's PDFs by
	 * case-insensitive id and has no entry in the downloader map. Queued ids with no matching PDF
	 * are skipped. Example: with queue {A, B}, map {A} and both in the activity's list, only B is
	 * started.
	 */
	public void resumeDownloads(LannelorMainActivity activity) {
		ArrayList<LannelorPDF> downloads = new ArrayList<LannelorPDF>();
		Set<String> queuedDownloads = getDownloadQueueSettings().getAll().keySet();
		for(String fileName : queuedDownloads) {
			for(LannelorPDF file : activity.getPdfFiles()) {
				if(file.getProduct_id().equalsIgnoreCase(fileName) && file != null) {
					downloads.add(file);
				}
			}
		}
		for(LannelorPDF file : downloads) {
			if(!getInstance().getAssetDownloaders().containsKey(file.getProduct_id())) {
				LannelorPDFFilesDownloader assetFileDownloadAsyncTask = 
						new LannelorPDFFilesDownloader(activity, file, file.getPdfFile().length());
				// Registered before execution, so isDownloadInProgress reports the product at once
				// and a repeated resume does not start a second task for it.
				getInstance().getAssetDownloaders().put(file.getProduct_id(), assetFileDownloadAsyncTask);	        
				// From Honeycomb on, execute() runs tasks one at a time on a serial executor. The
				// thread pool lets several downloads run in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					assetFileDownloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					assetFileDownloadAsyncTask.execute();
				}
			}
		}

	}

	/**
	 * Stores the value as a float under the given name in file_sizes and replaces any earlier
	 * entry. commit writes it synchronously.
	 */
	public void addContentLength(String fileName, double fileSize) {
		SharedPreferences.Editor editor = getInstance().getFileSizeSettings().edit();
		editor.putFloat(fileName, (float) fileSize);
		editor.commit();		
	}

}
