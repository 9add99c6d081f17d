/*
 * Hosts the reading screen for one EPUB. It takes the file path, product ids and layout flags from
 * the launching intent, then unzips and parses the book with epublib, or reuses a Book cached
 * under the product id, and renders spine resources as HTML in two BTWebViews. An encrypted book
 * first needs a licence key, from which an AES cipher is built; the list of encrypted entries is
 * read in the background before loadEpub runs, and matching resources are decrypted before
 * display. Every page load picks a spine index, reads or decrypts the data, rewrites relative
 * links, parses viewport dimensions, injects the shared scripts, then updates progress, the saved
 * last page and the bookmark icon. onPageFinished then sets up the JavaScript API and highlights,
 * and lays reflowable pages out as CSS columns paged by scrollLeft offsets, while fixed-layout
 * books show facing pages in landscape and are resized by scaleContent.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brandontate.androidwebviewselection.BTWebView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.nightwhistler.pageturner.epub.PageTurnerSpine;
import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask;
import net.nightwhistler.pageturner.view.FixedLayoutSearchResultAdapter;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;
import net.nightwhistler.pageturner.view.bookview.ReversedSeekBar;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.domain.User;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.LannelorScreenshot;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.ScaleLinearLayout;
import za.co.lannelor.view.LannelorProgressDialog;
import za.co.lannelor.view.TwoDScrollView;
import za.co.lannelor.wmagazine.R;

/**
 * The ContentViewActivity is the main class that reads the book opened
 * and handles all the associated activities.
 * All interaction with the book is done using this activity.
 *
 */

@SuppressLint({"NewApi"})
public class ContentViewActivity extends Activity implements BookViewListener {
	
	// Product key used for the book cache, the licence key lookup, the saved EpubItem record and
	// the highlight and bookmark sync calls.
	private String productId;
	
	// Numeric product id used to query and create highlights and bookmarks and to load the Product
	// for a new bookmark.
	private int productIntId = 0;
	
	private String title;
	
	private Book book;
	
	// Taken from the intent; it decides whether onCreate goes through the licence key flow and
	// whether isFileEncrypted checks the encrypted files list at all.
	private boolean encrypted;
	
	// Filled by GetEncryptedFilesListTask; while it is null, isFileEncrypted reports every file as
	// plain.
	private List<String> encryptedFilesList;
	
	private WebChromeClient webChromeClient;

	private RelativeLayout titleBarLayout;
	
	private RelativeLayout customMenuLayout;
	
	// Shows the resource at resourceIndex, which is the left page in two-page mode and the only
	// page otherwise; the JavaScript API, reflowable paging and font zoom all act on this view.
	private BTWebView webView;
	
	// Right-hand page at resourceIndexSecondPage; the load methods set its chapter in every mode
	// but load HTML into it only for fixed-layout books.
	private BTWebView webViewSecondPage;
	
	// Holder for both web views; scaleLandscape sets its width to the sum of the two page widths,
	// and onSwipeRight reads its horizontal scroll in two-page mode.
	private ScaleLinearLayout webViewHolder;
	
	private TwoDScrollView webViewScrollHolder;
	
	private String chapter;
	
	private Resource currentResource;
	
	// Content size of the first page in CSS pixels, taken from the viewport meta tag, from the
	// HTMLOUT bridge, or from the display size as a fallback; zero in both means not yet known.
	private int webViewContentWidth = 0;
	private int webViewContentHeight = 0;
	
	// Same measurements for the second page, filled by getWebViewSecondPageDimensions and the
	// second-page bridge methods.
	private int webViewSecondPageContentWidth = 0;
	private int webViewSecondPageContentHeight = 0;
	
	private RelativeLayout innerContent;
	private ReversedSeekBar progressBar;

	// True only for a fixed-layout book in landscape; readForward and readBackward then step two
	// spine entries, and alignPagesVersoRecto pairs the pages.
	private boolean doublePage;

	private Button showToc;
	private Button searchText;
	private Button toggleBookmark;
	private Button takeScreenshot;
	private Button backToLibrary;
	private Button increaseFontSize;
	private Button decreaseFontSize;


	// Spine wrapper used for reading direction (isRightToLeft) and for resolving table-of-contents
	// hrefs.
	private PageTurnerSpine spine;

	private ProgressTask progressTask;

	private GetEncryptedFilesListTask getEncryptedFilesListTask;

	// Stack of spine indices pushed by a readTo call whose markIndex is true and whose target
	// differs from the current index; the back menu item and the back key pop it.
	private List<Integer> linksHistory;

	// Href of the spine's TOC resource, recorded in loadFirstResource so that paging forward or
	// backward skips over that page.
	private String tocResourceHref;

	private String fileDir;

	private String fileName;

	// Spine index of the first page; it is saved as the last page number, used as the bookmark
	// page and may be -1 in two-page mode, meaning a blank left page.
	private int resourceIndex = 0;

	// Always resourceIndex + 1 after a load; it can equal the spine size, in which case the second
	// page is left unloaded.
	private int resourceIndexSecondPage = 0;
	
	private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
	private RelativeLayout scrollViewVertical;
	
	// Key material and decrypting cipher set by applyLicenceKey; the cipher is used by decryptFile
	// and also handed to the EPUB reader and the search task, so it stays null for plain books.
	private SecretKeySpec keySpec;
    private byte[] password;
    private Cipher cipher;
    
  //Google analytics
  	private Tracker mGaTracker;
  	private GoogleAnalytics mGaInstance;
    
    // When true, onPageFinished skips its setup and the next finished load resets it to false.
    private boolean redirect;
    
    // Cleared in onPageStarted and set in onPageFinished, so scaleContent runs only once the page
    // has finished loading.
    private boolean loadingFinished;

    // Highlights of this product that are not deleted, loaded only for a signed-in user; when
    // null, applyHighlights draws nothing.
    private List<LannelorHighlight> highlights;
    
    // Search hit to mark on the next page load; applySearchResultHighlight clears it after one
    // use.
    private FixedLayoutSearchTextTask.SearchResult searchResult;
    
    // While true, swipes and edge taps neither change the resource nor hide the cursor.
    private boolean windowPopup = false;

    // Zero-based column page inside the current reflowable resource; swipes move it and offSet is
    // derived from it.
    private int currentPage = 0;

    // Horizontal scroll position in pixels, always the view width times currentPage when set by
    // the paging methods.
    private int offSet = 0;

    // Column count of the current reflowable resource; numPagesOld keeps the value from before the
    // last recount.
    private int numPages = 0;

    private int numPagesOld = 0;

    // Set by readBackward for reflowable books so the next finished load jumps to the last column
    // instead of the first.
    private boolean previousPage = false;

    // Set before a reload caused by a font size or configuration change so that onPageFinished
    // keeps currentPage instead of resetting it to 0.
    private boolean keepPageReflowable = false;

	private static final Logger LOG = LoggerFactory
			.getLogger(ContentViewActivity.class);
    
	// Reads the intent extras, builds the views and then either loads the book straight away or,
	// for an encrypted book, goes through the sign-in and licence key checks first.
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Window features must be requested before setContentView, otherwise the platform throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	setContentView(R.layout.content);

		//Google analytics
        if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled()) {
            mGaInstance = GoogleAnalytics.getInstance(this);
            // mGaTracker is set only when analytics are enabled; every later sendEvent call is
            // guarded by the same enabled check.
            mGaTracker = mGaInstance.getTracker(getString(R.string.ga_trackingId));
        }

        linksHistory = new ArrayList<Integer>();
        
        fileName = getIntent().getExtras().getString("epub");
        
        resourceIndex = getIntent().getExtras().getInt("lastPageNumber");
        
        productId = getIntent().getExtras().getString("productId");
        
        title = getIntent().getExtras().getString("title");
        
        productIntId = getIntent().getExtras().getInt("productIntId");
        
        encrypted = getIntent().getExtras().getBoolean("encrypted");
        
        // fixedLayout has to be known before initialiseView, because initialiseWebView picks zoom
        // and viewport settings from it and the font buttons are hidden based on it.
        fixedLayout = getIntent().getExtras().getBoolean("fixedLayout");
        
		initialiseView();
	    
	    // An encrypted book with no signed-in user cannot get a key, so nothing is loaded and the
	    // dialog's OK button closes the activity.
	    if(encrypted && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()){
		   Dialog alert = new AlertDialog.Builder(this)
		           .setTitle(getString(R.string.user_sign_in_encrypt))
		           .setNeutralButton(R.string.alert_dialog_ok,
		        		   new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog,
		                           int whichButton) {
		        			   finish();
		        			   }
		        		   })
		           	.create();
		   alert.show();
	       }

        // For a signed-in user a stored licence key is applied at once, which starts the encrypted
        // files list task and then loadEpub; without a stored key GetLicenceKey is started to
        // fetch one.
        if(encrypted && LannelorApplication.getInstance().getUserManager().isUserSignedIn()){
		    try {
	           LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
	           	
	           if(licenceKey != null ){
	           	applyLicenceKey(licenceKey);
	           }
	           else
	           {
				   final GetLicenceKey getLicenceKey = new GetLicenceKey(null, this, null, true);
				   // From Honeycomb onward execute() runs tasks one at a time, so the thread pool
				   // executor lets this fetch run alongside other tasks.
				   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					   getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							   new String[]{productId});
				   } else {
					   getLicenceKey.execute(new String[]{productId});
				   }

				   // give up on fetching the licence key after 20 seconds
				   Handler handler = new Handler();
				   Runnable runnable = new Runnable()
				   {
					   public void run()
					   {
						   if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING)
						   {
							   getLicenceKey.cancel(true);
						   }
					   }
				   };
				   handler.postDelayed(runnable, 1000 * 20);

	           }
	        } catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ViewPDFCtrlActivity", e.getMessage());
				}            	
	        }
		}else{
			// Only reached for plain books, because the encrypted branch loads the book after the
			// key is applied.
			loadEpub();
		}
    }

    // For fixed layout, portrait shows one full-screen page and landscape two half-width pages,
    // then scales and zooms; for reflowable books it reloads the current resource, keeping its
    // column page.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.fixedLayout){
    	Display mDisplay = getWindowManager().getDefaultDisplay();
        int deviceHeight = mDisplay.getHeight();
        int deviceWidth = mDisplay.getWidth();
		
        int orientation = newConfig.orientation;
        RelativeLayout.LayoutParams scrollParams;
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams paramsSecondPage;
		FrameLayout.LayoutParams paramsHolder;
		RelativeLayout.LayoutParams scrollVerticalParams;
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			webViewSecondPage.setVisibility(View.INVISIBLE);
			this.doublePage = false;
			
			// The empty branch keeps the current index; an index outside 0 to size - 2 (for
			// example -1 left by two-page pairing, or 9 in a 10-entry spine) is reset to 0 and
			// reloaded.
			if(this.resourceIndex >= 0 && this.resourceIndex < this.book.getSpine().size()-1){
					
			}else{
				
					this.resourceIndex = 0;
					readTo(this.resourceIndex, false);
			}
			
			scrollVerticalParams = (RelativeLayout.LayoutParams) scrollViewVertical.getLayoutParams();
			scrollVerticalParams.width = deviceWidth;
			scrollVerticalParams.height = deviceHeight;
			scrollVerticalParams.topMargin = 0;
			scrollVerticalParams.leftMargin = 0;
			scrollViewVertical.setLayoutParams(scrollVerticalParams);
			scrollViewVertical.setGravity(Gravity.CENTER);
			scrollViewVertical.setTop(0);
			scrollViewVertical.setLeft(0);
			

			scrollParams = (RelativeLayout.LayoutParams) webViewScrollHolder.getLayoutParams();
			scrollParams.width = deviceWidth;
			scrollParams.height = deviceHeight;
			scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			webViewScrollHolder.setLayoutParams(scrollParams);
			
			paramsHolder = (FrameLayout.LayoutParams) webViewHolder.getLayoutParams();
			paramsHolder.gravity = Gravity.CENTER;
			paramsHolder.topMargin = 0;
			paramsHolder.leftMargin = 0;
			webViewHolder.setLayoutParams(paramsHolder);
			webViewHolder.setGravity(Gravity.CENTER);
			webViewHolder.setTop(0);
			webViewHolder.setLeft(0);
			
			params = (LinearLayout.LayoutParams) webView.getLayoutParams();
	    	params.width = deviceWidth;
			params.height = deviceHeight;
	    	webView.setLayoutParams(params);
	    	
	    	paramsSecondPage = (LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
	    	// A zero-sized second page leaves the whole holder width to the single page.
	    	paramsSecondPage.width = 0;
			paramsSecondPage.height = 0;
			webViewSecondPage.setLayoutParams(paramsSecondPage);
			scrollViewVertical.setX(0);
			scrollViewVertical.setY(0);
			webViewScrollHolder.setX(0);
			webViewScrollHolder.setY(0);
			webViewHolder.setX(0);
			webViewHolder.setY(0);
			
       } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

    	    webViewSecondPage.setVisibility(View.VISIBLE);
    	    
    	    // doublePage must be true before alignPagesVersoRecto, which only shifts the index to
    	    // pair pages when it is set.
    	    this.doublePage = true;

            alignPagesVersoRecto();
			
			scrollVerticalParams = (RelativeLayout.LayoutParams) scrollViewVertical.getLayoutParams();
			scrollVerticalParams.width = deviceWidth;
			scrollVerticalParams.height = deviceHeight;
			scrollVerticalParams.topMargin = 0;
			scrollVerticalParams.leftMargin = 0;
			scrollViewVertical.setLayoutParams(scrollVerticalParams);
			scrollViewVertical.setGravity(Gravity.CENTER);
			scrollViewVertical.setTop(0);
			scrollViewVertical.setLeft(0);
			
			scrollParams = (RelativeLayout.LayoutParams) webViewScrollHolder.getLayoutParams();
			scrollParams.width = deviceWidth;
			scrollParams.height = deviceHeight;
			scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			webViewScrollHolder.setLayoutParams(scrollParams);
			
			// A fresh holder params object at full device size, with no margins carried over from
			// earlier zooming.
			paramsHolder = new FrameLayout.LayoutParams(deviceWidth, deviceHeight);
			paramsHolder.gravity = Gravity.CENTER;
			webViewHolder.setLayoutParams(paramsHolder);
			webViewHolder.setGravity(Gravity.CENTER);
			
			params = (LinearLayout.LayoutParams) webView.getLayoutParams();
	    	// Each page gets half the screen, for example 640 of a 1280-pixel width, before
	    	// scaleContent fits it to its content ratio.
	    	params.width = deviceWidth/2;
			params.height = deviceHeight;
	    	webView.setLayoutParams(params);
	    	
	    	paramsSecondPage = (LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
	    	paramsSecondPage.width = deviceWidth/2;
			paramsSecondPage.height = deviceHeight;
			webViewSecondPage.setLayoutParams(paramsSecondPage);

        }
		
		// Re-fits the views to the new orientation, then zooms both pages fully out after a short
		// delay.
		scaleContent();
		this.zoomContent();
		
    }else{
		// The reload keeps the reader on the same column page, and the second view is hidden
		// because reflowable books use one page.
		keepPageReflowable = true;
		webViewSecondPage.setVisibility(View.INVISIBLE);
		readTo(resourceIndex, false);
		this.scaleContent();
	}
		
	}
    
    /**
	 * Apply the licence key to the opened book
	 */
    public void applyLicenceKey(LicenceKey licenceKey) {        
        // Any failure, including a bad key, is only logged; loadEncryptedFilesList is then never
        // called, so the book is not loaded.
        try {
            // The licence record is turned into raw key bytes that back an AES key, and the cipher
            // is put in decrypt mode once for every later decryptFile call.
            password = EncryptionUtils.getEpubLicenceKey(licenceKey);
            
            keySpec = new SecretKeySpec(password, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            loadEncryptedFilesList();

        } catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}
        }
    }
    
    /**
	 * Load an encrypted files list
	 */
    public void loadEncryptedFilesList() {
    	// The task shows a progress dialog, reads the encrypted entry names and then calls
    	// loadEpub from its onPostExecute.
    	getEncryptedFilesListTask = new GetEncryptedFilesListTask(ContentViewActivity.this);
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.HONEYCOMB)
		{
			getEncryptedFilesListTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			getEncryptedFilesListTask.execute();
		}
    }
    
    /**
	 * Load an epub used in opening an epub
	 */
    public void loadEpub() {
    	// Highlights are only loaded for a signed-in user; otherwise the field stays null.
    	if(LannelorApplication.getInstance().getUserManager().isUserSignedIn()){
			highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
		}
    	
    	// A cache hit skips unzipping and parsing; only the spine and content directory are
    	// rebuilt from the cached Book.
    	book = CacheManager.cacheManager().getFromCache(productId);
    	
    	if (book == null) {
    		
    		// The archive is unzipped into a sibling directory named without the extension, and
    		// fileName then points at that directory, for example "/sd/book.epub" becomes
    		// "/sd/book".
    		if(StringUtils.contains(fileName, ".epub")){
                try {
                	doUnzip(fileName, fileName.substring(0, fileName.lastIndexOf(".epub")));
                	fileName = fileName.substring(0, fileName.lastIndexOf(".epub"));
    	        } catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("ContentViewActivity", e.getMessage());
					}
    	        }
    		}
    		
    		// Reflowable books are parsed synchronously by getEpub; fixed-layout books are parsed
    		// by ProgressTask, which is created and started on the UI thread.
    		if(!this.fixedLayout){
    			getEpub();
    		}else{
    			runOnUiThread(new Runnable() {
				     public void run() {
				    	 progressTask = new ProgressTask(ContentViewActivity.this, fileName);
				 		if (Build.VERSION.SDK_INT
				 				>= Build.VERSION_CODES.HONEYCOMB)
				 		{
				 			progressTask.executeOnExecutor(
				 					AsyncTask.THREAD_POOL_EXECUTOR);
				 		}
				 		else
				 		{
				 			progressTask.execute();
				 		}
				     }
				});
    			
    		}

    	} else {
    		// On a cache hit fileName may still end with ".epub", so the replace turns it into a
    		// directory path before getResourcePath looks inside it.
    		spine = new PageTurnerSpine(book);
			
			fileDir = fileName.replace(".epub", "/");
			fileDir = getResourcePath(fileDir);
			loadFirstResource();
    	}

    }
    
    /**
     * Determines whether a file is encrypted.
     * @return true if the chapter of the given web view is in the encrypted files list.
     */
    
    public boolean isFileEncrypted(BTWebView webView){
    	
    	boolean result = false;
    	
    	if(encrypted == true && encryptedFilesList != null){
    		String page = StringUtils.substringAfterLast("/" + webView.getChapter(), "/");
    		for (String filePath : encryptedFilesList) {
    			if(StringUtils.contains(filePath, "/")){
    				String chapter = StringUtils.substringAfterLast(filePath, "/");
       
		        	if(StringUtils.equals(chapter, page)){
		        		return true;}
		        
    			}else {
    				if(StringUtils.equals(filePath, page)){
		        		return true;}
    			}
    	    }
    	}
    	
    	return result;
    }
    
    /**
     * Decrypt a password protected file.
     */
    public String decryptFile(byte[] file){
    	
        String s = null;
        try {
            byte[] html = cipher.doFinal(file);
            s = new String(html, "UTF-8");
        } catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}
        }
        
        return s;
    }
    
    /**
     * Initialise the webview.
     */
    
    @SuppressLint("SetJavaScriptEnabled")
	private void initialiseWebView(BTWebView webView, boolean isSecondPage){
    	
    	WebSettings settings = webView.getSettings();
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
		
			// Fixed-layout pages get pinch zoom with hidden controls and a wide viewport, so the
			// page's own viewport meta size is honoured; reflowable pages lay out to the view
			// width.
			if(this.fixedLayout){
				settings.setSupportZoom(true);
				settings.setBuiltInZoomControls(true);
				settings.setDisplayZoomControls(false);
				settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
				settings.setUseWideViewPort(true);
			}else{
				settings.setUseWideViewPort(false);
			}
			
		}else{
			settings.setSupportZoom(false);
			settings.setUseWideViewPort(false);
			settings.setBuiltInZoomControls(false);
		}
		
		if(this.fixedLayout){
			// Overview mode zooms a fixed-layout page out to fit its full width on first load.
			settings.setLoadWithOverviewMode(true);
		}else{
			settings.setLoadWithOverviewMode(false);
			webView.setVerticalScrollBarEnabled(false);
        	webView.setHorizontalScrollBarEnabled(false);
		}
		
		
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setSupportMultipleWindows(false);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN){
			settings.setAllowFileAccessFromFileURLs(true);
		    settings.setAllowUniversalAccessFromFileURLs(true);
		}
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
	      // Software layers are also set on the holders in initialiseView; setWebViewLayerType can
	      // switch all five views at once later.
	      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

        webView.setSecondPage(isSecondPage);
        webView.setVerticalScrollBarEnabled(false);
    	webView.setHorizontalScrollBarEnabled(false);
    	// The JavaScriptInterface methods write the measured scroll width and height back into the
    	// content dimension fields that scalePortrait and scaleLandscape read.
    	webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
        webView.setDrawingCacheEnabled(false);
		
        webView.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        		return super.shouldInterceptRequest(view, url);
        	}
        	
        	@Override
		    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        		super.onScaleChanged(view, oldScale, newScale);
        		// Both views record the same scale so that zoom-dependent checks in the swipe
        		// handlers see the current value whichever page was zoomed.
        		ContentViewActivity.this.webView.setmCurrentScale(newScale);
        		ContentViewActivity.this.webViewSecondPage.setmCurrentScale(newScale);
        		view.invalidate();
        		
		    }
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	boolean handled = true;
            	
            	// Book-internal HTML links are matched against spine hrefs by containment in
            	// either direction, and the first match is loaded with markIndex true so the back
            	// action can return; unmatched links are still consumed, so the view never
            	// navigates away.
            	if(StringUtils.containsIgnoreCase(url, ".xhtml")
            			|| StringUtils.containsIgnoreCase(url, ".html")
            			|| StringUtils.endsWithIgnoreCase(url, ".htm")){
            		
            		
            		for (int i = 0; i <  ContentViewActivity.this.book.getSpine().size(); i++) {
                        if(StringUtils.containsIgnoreCase( ContentViewActivity.this.book.getSpine().getResource(i).getHref(),url)
                        		|| StringUtils.containsIgnoreCase(url, ContentViewActivity.this.book.getSpine().getResource(i).getHref())){
                        	
                        	ContentViewActivity.this.readTo(ContentViewActivity.this.book.getSpine().getResource(i), i, true);
                        	return handled;
                        }
            		}
            		
                    return handled;
            	}else if(StringUtils.contains(url, "highlight-")){
            		final String highlightId = StringUtils.substringAfterLast(url, "highlight-");
            		
            		((BTWebView) view).showContextMenu(null, true, highlightId);

            	}
            	else{
            		
            		// With in-app links enabled, http links open in ViewEmbeddedWebPageActivity
            		// (request code 5) and https links go to an ACTION_VIEW intent; other schemes
            		// are consumed with no action. With it disabled, every remaining URL goes to
            		// ACTION_VIEW.
            		boolean openLinksInApp = Boolean.parseBoolean(
        	                 getString(R.string.open_links_in_app));
            		
            		if(openLinksInApp){
            			if (StringUtils.contains(url, "http://")) {
                              
					  		  Intent myIntent = new Intent(
					  	                ContentViewActivity.this, ViewEmbeddedWebPageActivity.class);
                              Bundle bundle = new Bundle();
			                  bundle.putString("za.co.lannelor.FileOpenWebPage",
            						url);
                              myIntent.putExtras(bundle);
      					
      					      ContentViewActivity.this.setResult(RESULT_OK, myIntent);
      			              startActivityForResult(myIntent, 5);
      			            
                           }
					  	  else if (StringUtils.contains(url, "https://")) {
    						  Uri uri = Uri.parse(url);
    						 
    				           Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    				         
    				           ContentViewActivity.this.startActivity(intent);
					  	  }
            		}else{
            			Uri uri = Uri.parse(url);
				         
				           Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				           ContentViewActivity.this.startActivity(intent);
            		}
            		
            		handled = true;
            		
            	}
            	
            	return handled;
            }

            // Runs the post-load setup in a fixed order: JavaScript API, view dimensions for
            // reflowable books, highlights and the search hit on both pages, then the delayed
            // column layout, then scaling.
            public void onPageFinished(WebView view, String url) {
            	
            	if(!redirect){
	            	loadingFinished = true;
	            	
	            	((BTWebView)view).hideCursor();

		        	initialiseLannelorJavascriptAPI();

					if(!fixedLayout){
						initialiseDeviceDimensions();
					}

					applyHighlights(ContentViewActivity.this.webView);
					applyHighlights(webViewSecondPage);
					applySearchResultHighlight(ContentViewActivity.this.webView);
					applySearchResultHighlight(webViewSecondPage);
					
					// The 100 ms delay lets the page settle before the body is split into columns
					// and the page count is read from the view.
					if(!ContentViewActivity.this.fixedLayout &&
							(StringUtils.endsWithIgnoreCase(url, ".xhtml")
			            			|| StringUtils.endsWithIgnoreCase(url, ".html")
			            			|| StringUtils.endsWithIgnoreCase(url, ".htm"))){
		            	Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {
					        public void run() {
					    	      injectReflowableJavascript(ContentViewActivity.this.webView);

					    	      if(!keepPageReflowable){
					    	    	      currentPage = 0;
					    	      }

					    	      try{
					    	    		  numPagesOld = numPages;
					    	    		  // Integer division gives whole pages, for example a
					    	    		  // content height of 2500 in an 800-pixel view gives 3,
					    	    		  // plus 1 for the partial page, so 4 pages.
					    	    		  numPages =(int) Math.floor(ContentViewActivity.this.webView.getContentHeight()/ContentViewActivity.this.webView.getHeight()) + 1;
					    	      }catch(Exception e){

					    	      }
					    	    	  
					    	      if(previousPage){
					    	    	  injectScrollToEndJavascript(ContentViewActivity.this.webView);
					    	      }

					    	      if(keepPageReflowable){
					    	    	  // After a font change the page count may shrink, so the kept
					    	    	  // page is capped before scrolling back to it.
					    	    	  if(numPages < currentPage){
					    	    		  currentPage =  numPages;
					    	    	  }
					    	    	  injectScrollToCurrentPositionJavascript(ContentViewActivity.this.webView);
					    	      }
					    	      
					        }
					    }, 100);
	            	}
            	}
            	
            	// Scaling needs the page to be fully loaded; in landscape fixed layout both pages
            	// are then zoomed fully out.
            	if(loadingFinished && !redirect){
            	   scaleContent();
            	   if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            		        && fixedLayout){
            		  	ContentViewActivity.this.zoomContent();
            	   }
            	   
                 }else{
                	redirect = false;
                 }
            	
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// Marks the page as loading until onPageFinished sets it again.
            	loadingFinished = false;
            }

            
        });
        
        // Handles full-screen video by hiding both pages and showing the video view in
        // mCustomViewContainer, and restores the pages when it is hidden.
        webChromeClient = new WebChromeClient() {
            private Bitmap mDefaultVideoPoster;
            private View mVideoProgressView;

            @Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
                // Returning false lets the WebView show its default alert dialog.
                return false;

            }

            @Override
            public void onShowCustomView(View view,CustomViewCallback callback) {
            	ContentViewActivity.this.webView.setVisibility(View.GONE);
            	webViewSecondPage.setVisibility(View.GONE);
                // if a view already exists then immediately terminate the new one
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideCustomView() {
                if (mCustomView == null) {
                    return;
                }
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                ContentViewActivity.this.webView.setVisibility(View.VISIBLE);
            	webViewSecondPage.setVisibility(View.VISIBLE);
            }

            //make sure there is always something to display
            @Override
            public Bitmap getDefaultVideoPoster() {
                if (mDefaultVideoPoster == null) {
                    mDefaultVideoPoster = BitmapFactory.decodeResource(
                            getResources(), R.drawable.default_video_poster);
                }
                return mDefaultVideoPoster;
            }

            //Show loader on url load
            @SuppressLint("InflateParams") 
            @Override
            public View getVideoLoadingProgressView() {
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(ContentViewActivity.this);
                    mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
                }
                return mVideoProgressView;
            }

            public void onProgressChanged(WebView view, int newProgress) {
               
              // Window progress runs from 0 to 10000, so the 0 to 100 page progress is multiplied
              // by 100.
              getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
               
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
              return super.onConsoleMessage(consoleMessage);
            }

        };
        webView.setWebChromeClient(webChromeClient);
        // Starts each view with a blank page sized to the screen, so the view has a viewport
        // before the first resource is loaded.
        webView.loadDataWithBaseURL("fake-url", getBlankHtml(), "text/html",
                "UTF-8", null);
        
    }

    // Set from the intent in onCreate, and read before initialiseView so the views are configured
    // for the right layout.
    private boolean fixedLayout;
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initialiseView(){
    	
        webView = (BTWebView) findViewById(R.id.webview);
        webView.setup(this);
        
        webViewSecondPage = (BTWebView) findViewById(R.id.webviewSecondPage);
        webViewSecondPage.setup(this);
       
        initialiseWebView(webView, false);
        initialiseWebView(webViewSecondPage, true);
    	
        mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);

        titleBarLayout = (RelativeLayout) findViewById(R.id.myTitleBarLayout);
        
        customMenuLayout = (RelativeLayout) findViewById(R.id.customMenuLayout);
        
        webViewHolder = (ScaleLinearLayout) findViewById(R.id.webViewHolder);
        
        webViewHolder.setup(this);
        
        webViewScrollHolder = (TwoDScrollView) findViewById(R.id.webViewScrollHolder);
        
        scrollViewVertical = (RelativeLayout) findViewById(R.id.scrollViewVertical);

        innerContent = (RelativeLayout) findViewById(R.id.content);

        progressBar = (ReversedSeekBar) findViewById(R.id.titleProgress);

        showToc = (Button) findViewById(R.id.fixed_toc);
        
        searchText = (Button) findViewById(R.id.fixed_text_search);

        toggleBookmark = (Button) findViewById(R.id.fixed_bookmark);
        
        takeScreenshot = (Button) findViewById(R.id.fixed_screenshot);
        
        backToLibrary = (Button) findViewById(R.id.fixed_library);
        
        increaseFontSize = (Button) findViewById(R.id.fixed_increase_text_size);
        
        decreaseFontSize = (Button) findViewById(R.id.fixed_reduce_text_size);
        
        // Font zoom only applies to reflowable text, so the buttons are hidden for fixed-layout
        // books.
        if(this.fixedLayout){
        	increaseFontSize.setVisibility(View.INVISIBLE);
        	decreaseFontSize.setVisibility(View.INVISIBLE);
        }
        
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
        	scrollViewVertical.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	webViewScrollHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        	webViewHolder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        scrollViewVertical.setDrawingCacheEnabled(false);
        webViewScrollHolder.setDrawingCacheEnabled(false);
        webViewHolder.setDrawingCacheEnabled(false);
        

        // A width of zero lets the other toolbar buttons close the gap left by the hidden
        // screenshot button.
        if(!LannelorApplication.getInstance().isEmailingScreenshotsEnabled()){
        	RelativeLayout.LayoutParams params = 
        	        (RelativeLayout.LayoutParams)takeScreenshot.getLayoutParams();
        	params.width = 0;
        	takeScreenshot.setLayoutParams(params); 
        	takeScreenshot.setVisibility(View.INVISIBLE);
        }
        
        webViewScrollHolder.setContentViewActivity(this);
    	
    	boolean enableHighlightsAndNotes = Boolean.parseBoolean(
                LannelorApplication.getInstance().getApplicationContext()
                        .getString(R.string.enableHighlightsAndNotes));
    	
    	// The bookmark button stays only for a signed-in user with highlights and notes enabled;
    	// otherwise it is collapsed the same way.
    	if(LannelorApplication.getInstance().getUserManager().isUserSignedIn() && enableHighlightsAndNotes){
    		
    	}else{
    		RelativeLayout.LayoutParams params = 
        	        (RelativeLayout.LayoutParams)toggleBookmark.getLayoutParams();
        	params.width = 0;
        	toggleBookmark.setLayoutParams(params); 
        	toggleBookmark.setVisibility(View.INVISIBLE);
    	}

        showToc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// Highlights and bookmarks are synced before the bookmark list is read; the
            	// highlights passed on are the ones loaded when the book was opened or by
            	// loadHighlights.
            	LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
		
        		LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);
            	
                List<LannelorBookmark> bookmarks = LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false);

                List<TocEntry> tocList = getTableOfContents();

                ContentsTabbedDialog contentsTabbedDialog = new ContentsTabbedDialog(ContentViewActivity.this);
                contentsTabbedDialog.init(
                        ContentViewActivity.this,
                        null,
                        null,
                        tocList,
                        null,
                        highlights,
                        bookmarks, null);
                contentsTabbedDialog.show();

            }
        });

        searchText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Once a search has produced results, the same results dialog is shown again
                // instead of starting a new search.
                if ( searchDialog != null ) {
                    searchDialog.show();
                } else {
                    onSearchClick();
                }
            }
        });

        toggleBookmark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        
        takeScreenshot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// The toolbars are hidden so they do not appear in the captured holder image.
            	if(titleBarLayout.getVisibility() == View.VISIBLE){
		        	titleBarLayout.setVisibility(View.GONE);
		        	customMenuLayout.setVisibility(View.GONE);
		        }

				LannelorScreenshot.takeScreenshot(webViewHolder, ContentViewActivity.this, title);
            }
        });
        
        backToLibrary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	ContentViewActivity.this.finish();
            }
        });
        
        increaseFontSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	increaseFontSizeReflowable(ContentViewActivity.this.webView);
            }
        });
        
        decreaseFontSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	decreaseFontSizeReflowable(ContentViewActivity.this.webView);
            }
        });

        progressBar.setFocusable(true);

        // The seek bar only records the spine index while the user drags; the resource is loaded
        // once, when the drag ends.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int seekValue;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //If done sliding go to page
                readTo(getBook().getSpine().getResource(seekValue), seekValue, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                //As the slider slides, find the resource index corresponding to the slider position.
                if(fromUser){
                    // Maps the 0 to 100 position onto the spine indices, for example progress 50
                    // in a 10-entry spine gives 0.5 × 9 = 4.5, truncated to index 4.
                    Double val = ((double) progress / 100)
                            * Double.valueOf((getBook().getSpine().size() - 1));
                    seekValue = val.intValue();
                }
            }
        });

        
    }
    
    // After 100 ms both pages reset to 100 percent initial scale and call zoomOut until it returns
    // false, leaving them at their smallest zoom so the pages fit side by side.
    private void zoomContent(){
    	
    	Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        public void run() {
	        	ContentViewActivity.this.webView.setInitialScale(100);
	        	ContentViewActivity.this.webViewSecondPage.setInitialScale(100);
	        	
	        	do {
		        	LOG.debug("Zooming page 1 out...");
		        } while (ContentViewActivity.this.webView.zoomOut());
		        
		        
		        do {
		        	LOG.debug("Zooming page 2 out...");
		        } while (ContentViewActivity.this.webViewSecondPage.zoomOut());
	        }
	    }, 100);
  	

      
    }
    
    // Fits the views at the normal scale, with no zoom factor.
    public void scaleContent(){
    	
    	scaleContent(1);
    }
    
    // Orientations other than portrait and landscape leave the layout unchanged.
    public void scaleContent(float scaleFactor){
    	
    	 int orientation = getResources().getConfiguration().orientation;
    	
    	 if (orientation == Configuration.ORIENTATION_PORTRAIT) {
    		scalePortrait(scaleFactor);
    	 }
    	 else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		scaleLandscape(scaleFactor);
    	 }
    }
    
    // Fixed layout: the page takes the full device width and a height that keeps the content's
    // aspect ratio, and the second page is collapsed. Reflowable: the page fills the screen minus
    // a 25-pixel padding on every side.
    private void scalePortrait(float scaleFactor){
    	
    	Display mDisplay = ContentViewActivity.this.getWindowManager().getDefaultDisplay();
	    	
    	int deviceWidth = mDisplay.getWidth();
		int deviceHeight = mDisplay.getHeight();
        
		double ratio; double webViewHeight;
		FrameLayout.LayoutParams paramsHolder;
		
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams paramsSecondPage;
		
		
		RelativeLayout.LayoutParams scrollVerticalParams;
		
		
		RelativeLayout.LayoutParams scrollParams;
		
		// When no viewport size was parsed, the page is asked for its scroll size, which the
		// HTMLOUT bridge writes back into the dimension fields.
		if(webViewContentHeight == 0 && webViewContentWidth == 0){
	    	  ContentViewActivity.this.webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('html')[0].scrollWidth);");
	    	  ContentViewActivity.this.webView.loadUrl("javascript:window.HTMLOUT.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);");
	       }
    		
    	  while(webViewContentHeight == 0 && webViewContentWidth == 0){}
			
  		  if(this.fixedLayout){
  			  	paramsHolder = (FrameLayout.LayoutParams) ContentViewActivity.this.webViewHolder.getLayoutParams();
  			  	paramsHolder.width = deviceWidth;
				paramsHolder.height = deviceHeight;
			  	ContentViewActivity.this.webViewHolder.setLayoutParams(paramsHolder);
			  	ContentViewActivity.this.webViewHolder.setGravity(Gravity.CENTER);
			  	
			  	// For example, 1024×1366 content on an 800-wide screen gives a ratio of 0.78125,
			  	// so the page height becomes 1366 × 0.78125 ≈ 1067.
			  	ratio = Double.valueOf(deviceWidth) /  Double.valueOf(webViewContentWidth);
	  			webViewHeight = Double.valueOf(webViewContentHeight) * ratio;
	  			
	  			params = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
	  			params.gravity = Gravity.CENTER;
		    	params.height = (int) webViewHeight;
		    	ContentViewActivity.this.webView.setLayoutParams(params);
  			
  			
  			
		    	paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
		    	
		    	paramsSecondPage.gravity = Gravity.CENTER;
		    	paramsSecondPage.height = 0;
		    	paramsSecondPage.width = 0;
		    	
		    	ContentViewActivity.this.webViewSecondPage.setLayoutParams(paramsSecondPage);
		    	
  		  }else{
  			
  			scrollViewVertical.setX(0);
			scrollViewVertical.setY(0);
			webViewScrollHolder.setX(0);
			webViewScrollHolder.setY(0);
			webViewHolder.setX(0);
			webViewHolder.setY(0);
			ContentViewActivity.this.webView.setX(25);
			ContentViewActivity.this.webView.setY(25);
			
			scrollVerticalParams = new RelativeLayout.LayoutParams(deviceWidth, deviceHeight);
			scrollVerticalParams.topMargin = 0;
			scrollVerticalParams.leftMargin = 0;
			scrollViewVertical.setLayoutParams(scrollVerticalParams);
			scrollViewVertical.setGravity(Gravity.CENTER);
			
			scrollParams =  new RelativeLayout.LayoutParams(deviceWidth, deviceHeight);
			scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			webViewScrollHolder.setLayoutParams(scrollParams);
			
			paramsHolder = new FrameLayout.LayoutParams(deviceWidth, deviceHeight);
			paramsHolder.topMargin = 0;
			paramsHolder.leftMargin = 0;
			ContentViewActivity.this.webViewHolder.setLayoutParams(paramsHolder);
			ContentViewActivity.this.webViewHolder.setGravity(Gravity.CENTER);
			
			// The 25-pixel padding and the view size of device size minus 50 keep the text inside
			// a margin, for example 750×1230 on an 800×1280 screen.
			ContentViewActivity.this.webViewHolder.setPadding(25, 25, 25, 25);
			
			params = new LinearLayout.LayoutParams(deviceWidth, ContentViewActivity.this.webView.getLayoutParams().height);
			params.gravity = Gravity.CENTER;
	    	params.width = deviceWidth - 50;
	    	params.height = deviceHeight - 50;
	    	ContentViewActivity.this.webView.setLayoutParams(params);
			
			paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
			paramsSecondPage.gravity = Gravity.CENTER;
			paramsSecondPage.height = 0;
			paramsSecondPage.width = 0;
			webViewSecondPage.setLayoutParams(paramsSecondPage);
  			
  		}
    }
    
    // Sizes two facing pages to their content ratio at the given zoom factor, keeps them no
    // smaller than the fitted size, and makes the holder wide enough for both and at least the
    // screen size; reflowable books get a padded single page.
    private void scaleLandscape(float scaleFactor){
    	
    	Display mDisplay = ContentViewActivity.this.getWindowManager().getDefaultDisplay();
    	
    	int deviceWidth = mDisplay.getWidth();
		int deviceHeight = mDisplay.getHeight();
    	
		double widthHeightRatio;
		double ratio; double webViewHeight;
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams paramsSecondPage;
		FrameLayout.LayoutParams paramsHolder;
		RelativeLayout.LayoutParams scrollVerticalParams;
		RelativeLayout.LayoutParams scrollParams;
		
		//for zooming in and out limit scaling
		
		int holderWidth = webViewHolder.getLayoutParams().width;
		
		if(scaleFactor > 1){
			
			// Integer division: zooming in stops once the holder is at least five screen widths
			// wide, for example 6400 / 1280 = 5. A negative width constant divides to 0 and never
			// blocks.
			if(holderWidth/deviceWidth > 4){
				return;
			}
		}
		
		if(webViewContentHeight == 0 && webViewContentWidth == 0){
	    	  ContentViewActivity.this.webView.loadUrl("javascript:window.HTMLOUT.getContentWidth(document.getElementsByTagName('html')[0].scrollWidth);");
	    	  ContentViewActivity.this.webView.loadUrl("javascript:window.HTMLOUT.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);");
	       }
		
	      while(webViewContentHeight == 0 && webViewContentWidth == 0){
	    	
	      }
	      
		   
	      if(this.fixedLayout){
			
	    	 // For example, a 1280×800 screen with 768×1024 content gives ratio 1.667, a scaled
	    	 // height of 1706.7 and a width-to-height ratio of 0.75, so the fitted page is
	    	 // min(1706.7, 800) × 0.75 = 600 wide and 800 high.
	    	 ratio = Double.valueOf(deviceWidth) /  Double.valueOf(webViewContentWidth);
	  			webViewHeight = Double.valueOf(webViewContentHeight) * ratio;
	  			
	  			widthHeightRatio = Double.valueOf(deviceWidth)/webViewHeight;
	  			
	  			
		  	params = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
		  	
		  	// A width of zero or a negative layout constant means the page has not been sized yet,
		  	// so it gets the fitted width; otherwise its current height times the aspect ratio
		  	// times the zoom factor, never below the fitted width.
		  	if(webView.getLayoutParams().width <= 0){
		  		params.width = (int) Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
		  	}else{
			  	params.width = (int) Math.round(params.height * widthHeightRatio * scaleFactor);
			  	
			  	if(params.width < Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio)){
			  		params.width = (int) Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
			  	}
		  	}
	  			
	  			
		  	if(webView.getLayoutParams().height <= 0){
	  			params.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		  	}else{
		  		// The height grows with the zoom factor, but any result shorter than the screen
		  		// falls back to the fitted height, which stops zooming out past the fit.
		  		params.height = Math.round(params.height * scaleFactor);
		  		
		  		if(params.height < deviceHeight){
		  			params.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		  		}
		  	}
  			
		  	params.gravity = Gravity.CENTER;
		    this.webView.setLayoutParams(params);
	    	
		     // The second page is measured through its own bridge methods and sized with the same
		     // rules from its own content ratio.
		     if(webViewSecondPageContentHeight == 0 && webViewSecondPageContentWidth == 0){
				 ContentViewActivity.this.webViewSecondPage.loadUrl("javascript:window.HTMLOUT.getContentSecondPageWidth(document.getElementsByTagName('html')[0].scrollWidth);");
				 ContentViewActivity.this.webViewSecondPage.loadUrl("javascript:window.HTMLOUT.getContentSecondPageHeight(document.getElementsByTagName('html')[0].scrollHeight);");
		       }
	    		
	    	  	while(webViewSecondPageContentHeight == 0 && webViewSecondPageContentWidth == 0){}
		  				
		  				ratio = Double.valueOf(deviceWidth) /  Double.valueOf(webViewSecondPageContentWidth);
		  	  			webViewHeight = Double.valueOf(webViewSecondPageContentHeight) * ratio;
		  	  			  	  			
		  	  			widthHeightRatio = Double.valueOf(deviceWidth)/webViewHeight;
		  			    paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webViewSecondPage.getLayoutParams().height);
		  			    
		  			    if(webViewSecondPage.getLayoutParams().width <= 0){
		  			  		paramsSecondPage.width = (int)Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
		  			  	}else{
		  			    	paramsSecondPage.width = (int)Math.round(paramsSecondPage.height * widthHeightRatio * scaleFactor);
		  				  	
		  				  	if(paramsSecondPage.width < Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio)){
		  				  		paramsSecondPage.width = (int) Math.round(Math.min(webViewHeight, deviceHeight)	* widthHeightRatio);
		  				  	}
		  			  	}
		  	  			
		  	  			
		  		  	if(webViewSecondPage.getLayoutParams().height <= 0){
		  		  		paramsSecondPage.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		  			  	}else{
		  			  		paramsSecondPage.height = Math.round(paramsSecondPage.height * scaleFactor);
		  			  		
		  			  		if(paramsSecondPage.height < deviceHeight){
		  			  			paramsSecondPage.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		  			  		}
		  			  	}
		  	  			
		  			    paramsSecondPage.gravity = Gravity.CENTER;
		  	    	
		  			    ContentViewActivity.this.webViewSecondPage.setLayoutParams(paramsSecondPage);
		  			
			  			paramsHolder = (FrameLayout.LayoutParams) ContentViewActivity.this.webViewHolder.getLayoutParams();
			  			
			  			// The holder spans both pages but never less than the screen, for example
			  			// 600 + 600 = 1200 is raised to 1280; negative layout constants are
			  			// replaced by the screen size.
			  			if(paramsHolder.width < 0){
			  				paramsHolder.width = deviceWidth;
			  			}else{
			  				paramsHolder.width = params.width + paramsSecondPage.width;
			  				
			  				if(paramsHolder.width < deviceWidth){
			  					paramsHolder.width = deviceWidth;
			  				}
			  			}
			  			
			  			if(paramsHolder.height < 0){
			  				paramsHolder.height = deviceHeight;
			  			}else{
			  				paramsHolder.height = params.height;
			  				
			  				if(paramsHolder.height < deviceHeight){
			  					paramsHolder.height = deviceHeight;
			  				}
			  			}
			  			
			  			ContentViewActivity.this.webViewHolder.setLayoutParams(paramsHolder);
		  				ContentViewActivity.this.webViewHolder.setGravity(Gravity.CENTER);
	  }else{

  			
  			scrollViewVertical.setX(0);
			scrollViewVertical.setY(0);
			webViewScrollHolder.setX(0);
			webViewScrollHolder.setY(0);
			webViewHolder.setX(0);
			webViewHolder.setY(0);
			
			// Reflowable landscape fills the parent on every container, with the same 25-pixel
			// padding and a single page of device size minus 50.
			scrollVerticalParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);
			scrollViewVertical.setLayoutParams(scrollVerticalParams);
			scrollViewVertical.setGravity(Gravity.CENTER);
			
			scrollParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);
			scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			webViewScrollHolder.setLayoutParams(scrollParams);
			
			paramsHolder = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.MATCH_PARENT);
			ContentViewActivity.this.webViewHolder.setLayoutParams(paramsHolder);
			ContentViewActivity.this.webViewHolder.setGravity(Gravity.CENTER);
			
			ContentViewActivity.this.webViewHolder.setPadding(25, 25, 25, 25);
			
			params = new LinearLayout.LayoutParams(deviceWidth, ContentViewActivity.this.webView.getLayoutParams().height);
			params.gravity = Gravity.CENTER;
	    	params.width = deviceWidth - 50;
	    	params.height = deviceHeight - 50;
	    	ContentViewActivity.this.webView.setLayoutParams(params);
			
			paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
			paramsSecondPage.gravity = Gravity.CENTER;
			paramsSecondPage.height = 0;
			paramsSecondPage.width = 0;
			webViewSecondPage.setLayoutParams(paramsSecondPage);
  			
  		}
    }

	// Returns the first subdirectory other than META-INF, in whatever order listFiles gives, for
	// example "/sd/book" becomes "/sd/book/OEBPS/"; if the directory is missing or has no such
	// subdirectory, the input is returned unchanged.
	public String getResourcePath(String fileDir) {
		File homeDir = new File(fileDir);

		if (homeDir.exists()) {
			for (final File file : homeDir.listFiles()) {
				if (file.isDirectory() &&
						!StringUtils.equalsIgnoreCase(file.getName(), "META-INF")) {
					return fileDir + "/" + file.getName() + "/";
				}
			}
		}

		return fileDir;
	}

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	// Extracts the archive into a new directory, then extracts any nested .zip entries the same
	// way; every failure is logged and shown as a toast instead of being thrown.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void doUnzip(String inputZip, String destinationDirectory)
			throws IOException {
		try {
			int BUFFER = 4096;
	        List zipFiles = new ArrayList();
	        File sourceZipFile = new File(inputZip);
	        File unzipDestinationDirectory = new File(destinationDirectory);

	        // An existing destination is treated as an earlier extraction and reused without being
	        // checked or extracted again.
	        if(!unzipDestinationDirectory.exists()){
	        	unzipDestinationDirectory.mkdir();
	        }else{
	        	return;
	        }
	        
	        // Open Zip file for reading
	        ZipFile zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

	        // The trailing separator makes the prefix check reject a sibling directory whose name
	        // starts with the same text.
	        String destinationRoot = unzipDestinationDirectory.getCanonicalPath() + File.separator;

	        // Create an enumeration of the entries in the zip file
	        Enumeration zipFileEntries = zipFile.entries();

	        // Process each entry
	        while (zipFileEntries.hasMoreElements())
	        {
	            // grab a zip file entry
	            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
	            String currentEntry = entry.getName();
	            File destFile = new File(unzipDestinationDirectory, currentEntry);
	            // only extract entries that resolve inside the destination directory
	            if (!destFile.getCanonicalPath().startsWith(destinationRoot)) {
	                continue;
	            }
	            // grab file's parent directory structure
	            File destinationParent = destFile.getParentFile();

	            // remember nested zip files so they can be extracted afterwards
	            if(currentEntry.endsWith(".zip"))
	            {
	                zipFiles.add(destFile.getAbsolutePath());
	            }

	            // create the parent directory structure if needed
	            destinationParent.mkdirs();

	            if (!entry.isDirectory())
	            {
	                BufferedInputStream is = new BufferedInputStream(zipFile
	                .getInputStream(entry));
	                int currentByte;
	                // establish buffer for writing file
	                byte data[] = new byte[BUFFER];

	                // write the current file to disk
	                FileOutputStream fos = new FileOutputStream(destFile);
	                BufferedOutputStream dest = new BufferedOutputStream(fos,
	                BUFFER);

	                // read and write until last byte is encountered
	                while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
	                    dest.write(data, 0, currentByte);
	                }
	                dest.flush();
	                dest.close();
	                is.close();
	            }


	          }
	          zipFile.close();

	          for (Iterator iter = zipFiles.iterator(); iter.hasNext();) {
	              String zipName = (String)iter.next();
	              doUnzip(
	                    zipName,
	                    destinationDirectory + File.separatorChar + zipName.substring(0,zipName.lastIndexOf(".zip"))
	                    );
	          }
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
			Toast.makeText(this, "Something has gone wrong. Please check storage space.", Toast.LENGTH_LONG).show();
		}
	}

	// BOOK VIEW LISTENER INTERFACE

	@Override
	public void bookOpened(Book book) {
		// not used

	}

	// Callbacks required by BookViewListener that have nothing to do here, because this activity
	// loads and renders the book itself.
	@Override
	public void readingFile() {
		// not used

	}

	@Override
	public void renderingText() {
		// not used

	}

	@Override
	public void errorOnBookOpening(String errorMessage) {
		// not used
	}

	@Override
	public void parseEntryStart(int entry) {
		// not used
	}

	@Override
	public void parseEntryComplete(int entry, String name) {
		// not used
	}

	// Drives the title bar seek bar; values outside 0 to 100, such as those from index -1, are
	// ignored, and the page arguments are not used.
	@Override
	public void progressUpdate(int progressPercentage, int pageNumber, int totalPages) {

		if(progressPercentage >= 0 && progressPercentage <=100){
			progressBar.setProgress(progressPercentage);
			progressBar.setMax(100);
		}
	}

	@Override
	public void onWordLongPressed(CharSequence word) {
		// not used
	}

	@Override
	public boolean onSwipeUp() {
		return false;
		
	}

	@Override
	public boolean onSwipeDown() {
		return false;
	}

	// Reflowable books first page through the columns of the current resource. Past the last
	// column, or for fixed layout once the page is scrolled to its right edge, the next resource
	// is loaded (the previous one for right-to-left books).
	@Override
	public boolean onSwipeLeft() {

		boolean handled = false;
		
        if(!fixedLayout && currentPage < numPages-1){
    
            /**
			 * Paging forward by using javascript injection
			 */
			injectPageForwardJavascript(webView);
			
        }else if(!webView.ismScrolling() && !windowPopup){
			
			webView.hideCursor();
			webViewSecondPage.hideCursor();
            
            // The right edge counts as reached when no more than 5 pixels of scaled content remain
            // to the right; for example scrollX 0, width 640 and content 768 at scale 1 gives
            // -128, so the swipe only pans.
            if(!fixedLayout || !(webView.getScrollX() + webView.getWidth() - Math.floor(webViewContentWidth * webView.getScale()) < -5)){
            	// The views are blanked only when the spine can actually move in that direction,
            	// so a swipe at either end of the book leaves the pages as they are.
            	if(this.getSpine().isRightToLeft() ? resourceIndex > 0 : resourceIndex < this.getBook().getSpine().size() - 1){
                    clearWebView();
					clearWebViewSecondPage();
                }

                if (!this.getSpine().isRightToLeft()) {
                    readForward();
                } else {
                    readBackward();
                }
                
                handled = true;
            }

		}

		return handled;
	}

	@Override
	public boolean onSwipeRight() {
		boolean handled = false;

		// Mirror of onSwipeLeft: reflowable books step back a column, and otherwise the previous
		// resource loads once the holder (two pages) or both page views (one page) are at their
		// left edge.
		if(!fixedLayout && currentPage > 0){
    				
    				//Paging backward by using javascript injection
    				injectPageBackwardJavascript(webView);
    				
    			}else{
    				if(!webView.ismScrolling()
    					&& !webViewSecondPage.ismScrolling()
    					&& !windowPopup){
    					webView.hideCursor();
    					webViewSecondPage.hideCursor();
    				if(doublePage ? (!fixedLayout || webViewHolder.getScrollX() <= 0) : 
    					(!fixedLayout || webView.getScrollX() <= 0 && webViewSecondPage.getScrollX() <= 0)){
        				if(!this.spine.isRightToLeft() ? resourceIndex > 0 : resourceIndex < this.getBook().getSpine().size() - 1){
                            clearWebView();
                            clearWebViewSecondPage();
                        }

                        if (!this.spine.isRightToLeft()) {
                            readBackward();
                        } else {
                            readForward();
                        }
        				
        				handled = true;
    				}
    			}
    		}
		return handled;
	}

	// Edge taps act as swipes: a left tap goes back and a right tap goes forward.
	@Override
	public boolean onTapLeftEdge() {
		return onSwipeRight();
	}

	@Override
	public boolean onTapRightEdge() {
		return onSwipeLeft();
	}

	// Top and bottom edge taps are consumed with no action.
	@Override
	public boolean onTapTopEdge() {
		return true;
	}

	@Override
	public boolean onTapBottomEdge() {
		return true;
	}

	@Override
	public boolean onLeftEdgeSlide(final int value) {
		// manage a left slide
		return true;
	}

	@Override
	public boolean onRightEdgeSlide(final int value) {
		// manage a right slide
		return true;
	}
	
	public BTWebView getWebViewSecondPage() {
		return webViewSecondPage;
	}

	public void setWebViewSecondPage(BTWebView webViewSecondPage) {
		this.webViewSecondPage = webViewSecondPage;
	}
	
	public LinearLayout getWebViewHolder() {
		return webViewHolder;
	}

	public void setWebViewHolder(ScaleLinearLayout webViewHolder) {
		this.webViewHolder = webViewHolder;
	}

	public TwoDScrollView getWebViewScrollHolder() {
		return webViewScrollHolder;
	}

	public void setWebViewScrollHolder(TwoDScrollView webViewScrollHolder) {
		this.webViewScrollHolder = webViewScrollHolder;
	}
	
	@Override
	public void onScreenTap() {
		toggleTitleBar();
	}
	
	public void setWebView(BTWebView webView) {
		this.webView = webView;
	}

	// END BOOK VIEW LISTENER IMPLEMENTATION
	// HELPER FUNCTIONS

	public void toggleTitleBar() {
		// Shows or hides the title bar and the custom menu together; for right-to-left books the
		// seek bar is reversed when it is shown.
		if (titleBarLayout.getVisibility() == View.VISIBLE) {
        	titleBarLayout.setVisibility(View.GONE);
        	customMenuLayout.setVisibility(View.GONE);
        } else {
            if (this.spine.isRightToLeft()) {
                progressBar.setReverse(true);
            }

        	titleBarLayout.setVisibility(View.VISIBLE);
        	customMenuLayout.setVisibility(View.VISIBLE);
            
        }
	}

	// Resets any scaling on the content layout to 1 after each page load.
	public void resizeLayout() {
		innerContent.setScaleX(1);
		innerContent.setScaleY(1);
	}

	/**
	 * Checks if a screen can be zoomed in.
	 */
	public boolean isZoomed() {
		boolean result = false;

		int contentHeight = webView.getContentHeight();
		int viewHeight = webView.getHeight();
		float scale = webView.getScale();
		int fitScalePercent = (int) ((float) viewHeight / contentHeight * 100);
		if (fitScalePercent < (int) (scale * 100)) {
			result = true;
		}

		return result;
	}

	/**
	 * Loads the next resource, or the next two in double page mode.
	 */
	private void readForward() {
		
		try {
		
		if(resourceIndex < this.book.getSpine().size() - 1){
			
			String displayString = "";
			String displayStringSecondPage = "";
			
			/**
			 * should move by 2 if double page...
			 */

			if(doublePage){

				// Steps two entries in two-page mode but never past the last index, for example in
				// a 10-entry spine 7 becomes 9 and 8 becomes 9.
				for (int i = 0; i < 2; i++) {

					if(resourceIndex < this.book.getSpine().size() - 1){
						resourceIndex++;
					}
				}

			}else{
				resourceIndex++;
			}

            // The TOC page found in loadFirstResource is skipped, unless it is the last entry.
            if(resourceIndex < this.book.getSpine().size() - 1
                    && StringUtils.equals(this.book.getSpine().getResource(resourceIndex).getHref(), this.tocResourceHref)){
				resourceIndex++;
            }

			currentResource = this.getBook().getSpine().getResource(resourceIndex);
			webView.setChapter(this.getBook().getSpine().getResource(resourceIndex).getHref());

			boolean isFileEncrypted = isFileEncrypted(webView);

			if(isFileEncrypted){
				displayString = decryptFile(this.book.getSpine().getResource(resourceIndex).getData());
			}else{
				displayString = new String(this.book.getSpine().getResource(resourceIndex).getData());
			}

			// The second page is always the next spine entry, but its HTML is only loaded into the
			// view for fixed-layout books.
			resourceIndexSecondPage = resourceIndex+1;

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());

				boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

				if(isSecondFileEncrypted){
					displayStringSecondPage = decryptFile(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}else{
					displayStringSecondPage = new String(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}
			}

			// Link rewriting happens before the dimensions are parsed and the scripts are
			// injected, so the viewport meta tag is read from the page's own head.
			displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());
			}

			getWebViewDimensions(displayString);

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				getWebViewSecondPageDimensions(displayStringSecondPage);
			}

			displayString = appendJavascript(displayString);

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				displayStringSecondPage = appendJavascript(displayStringSecondPage);
			}
			
			webView.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndex).getPath(), displayString, "text/html", "utf-8", "");

			if(fixedLayout){
				if(resourceIndexSecondPage < this.book.getSpine().size()){
					webViewSecondPage.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");
				}
			}

			progressUpdate();
			resizeLayout();

			saveLastPageNumber();

			updateBookmark();

		}else{

			if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
					&& LannelorApplication.getInstance().isNetworkAvailable()){
				mGaTracker.sendEvent("Asset Actions", "Book Finished",
						title, null);
				}
		}
		
		}
		catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}


	}

    /**
	 *  Loads the previous resource, or the previous two in double page mode.
	 */
	private void readBackward() {
		
		try {
		
		if(resourceIndex > 0){
			
			String displayString = "";
			String displayStringSecondPage = "";

			if(doublePage){

				for (int i = 0; i < 2; i++) {

					if(resourceIndex >= 0){
						resourceIndex--;
					}
				}

			}else{
				resourceIndex--;
			}
			
			// Looking up index -1 can fail, so the TOC skip and the current resource are set in
			// their own try, and a failure leaves them unchanged.
			try{
                if ( StringUtils.equals(this.book.getSpine().getResource(resourceIndex).getHref(), this.tocResourceHref) ){
				  resourceIndex--;
                }

				currentResource = this.getBook().getSpine().getResource(resourceIndex);
			
			}catch(Exception e){
				
			}
			
			webView.setChapter(resourceIndex < 0 ? "" : this.book.getSpine().getResource(resourceIndex).getHref());

			boolean isFileEncrypted = isFileEncrypted(webView);

			if(isFileEncrypted){
				displayString =  resourceIndex < 0 ? getBlankHtml() : decryptFile(this.book.getSpine().getResource(resourceIndex).getData());
			}else{
				displayString = resourceIndex < 0 ? getBlankHtml() : new String(this.book.getSpine().getResource(resourceIndex).getData());
			}

			resourceIndexSecondPage = resourceIndex+1;

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());

				boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

				if(isSecondFileEncrypted){
					displayStringSecondPage = decryptFile(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}else{
					displayStringSecondPage = new String(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}
			}

			if(resourceIndex >= 0) displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());
			displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());


			getWebViewDimensions(displayString);
			getWebViewSecondPageDimensions(displayStringSecondPage);
			displayString = appendJavascript(displayString);
			displayStringSecondPage = appendJavascript(displayStringSecondPage);
			
			webView.loadDataWithBaseURL(resourceIndex < 0 ? "" : this.book.getSpine().getResource(resourceIndex).getPath(), displayString, "text/html", "utf-8", "");

			if(fixedLayout){
				webViewSecondPage.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");
			}

			progressUpdate();
			
    		resizeLayout();

			saveLastPageNumber();

			updateBookmark();
			
    		// For reflowable books the next finished load jumps to the last column of the previous
    		// resource.
    		if(!fixedLayout){
    			previousPage = true;
    		}

		}
			
		}catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}

	}

	/**
	 * This code loads a given resource at the given resource index.
	 */
	private void readTo(Resource resource, int resourceIndex, boolean markIndex) {

		try {

		if(resourceIndex < this.book.getSpine().size()){
			
			String displayString = "";
			String displayStringSecondPage = "";

			clearWebView();
			clearWebViewSecondPage();

			currentResource = this.getBook().getSpine().getResource(resourceIndex);

			if(markIndex && this.resourceIndex != resourceIndex){
                linksHistory.add(this.resourceIndex);
            }

			this.resourceIndex = resourceIndex;

			webView.setChapter(resource.getHref());

			boolean isFileEncrypted = isFileEncrypted(webView);

			if(isFileEncrypted){
				displayString = decryptFile(resource.getData());
			}else{
				displayString = new String(resource.getData());
			}

			resourceIndexSecondPage = resourceIndex+1;

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());

				boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

				if(isSecondFileEncrypted){
					displayStringSecondPage = decryptFile(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}else{
					displayStringSecondPage = new String(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}

			}
			
			
			displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());
			if(resourceIndexSecondPage < this.book.getSpine().size()) displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());

			getWebViewDimensions(displayString);
			getWebViewSecondPageDimensions(displayStringSecondPage);
			displayString = appendJavascript(displayString);
			displayStringSecondPage = appendJavascript(displayStringSecondPage);
			
			 webView.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndex).getPath(), displayString, "text/html", "utf-8", "");

			if(fixedLayout && resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");
			}

			progressUpdate();
			
    		resizeLayout();

			saveLastPageNumber();

			updateBookmark();

			// In two-page fixed layout an even target index is shifted back by one, so the target
			// shows on the right.
			if(this.doublePage && this.fixedLayout){
				alignPagesVersoRecto();
			}

		}
			
		}catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}

	}

	public List<Integer> getLinksHistory() {
		return linksHistory;
	}

	public void setLinksHistory(List<Integer> linksHistory) {
		this.linksHistory = linksHistory;
	}

	/**
	 * This code loads the resource at the given resource index.
	 */
	public void readTo(int resourceIndex, boolean markIndex) {

		try {

		if(!fixedLayout){
			if (getResources().getDisplayMetrics().density < 3) {
				webView.setInitialScale(100);
				} else{
					webView.setInitialScale(200);
				}
		}
			
		if(resourceIndex < this.book.getSpine().size()){
			
			String displayString = "";
			String displayStringSecondPage = "";

			clearWebView();
			clearWebViewSecondPage();

			currentResource = this.getBook().getSpine().getResource(resourceIndex);

			if(markIndex && this.resourceIndex != resourceIndex){
                linksHistory.add(this.resourceIndex);
            }

			this.resourceIndex = resourceIndex;

			webView.setChapter(this.getBook().getSpine().getResource(resourceIndex).getHref());

			boolean isFileEncrypted = isFileEncrypted(webView);

			if(isFileEncrypted){
				displayString = decryptFile(this.book.getSpine().getResource(resourceIndex).getData());
			}else{
				displayString = new String(this.book.getSpine().getResource(resourceIndex).getData());
			}

			resourceIndexSecondPage = resourceIndex+1;

			if(resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());

				boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

				if(isSecondFileEncrypted){
					displayStringSecondPage = decryptFile(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}else{
					displayStringSecondPage = new String(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
				}

			}
			
			
			displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());
			if(resourceIndexSecondPage < this.book.getSpine().size()) displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());

			getWebViewDimensions(displayString);
			getWebViewSecondPageDimensions(displayStringSecondPage);
			displayString = appendJavascript(displayString);
			displayStringSecondPage = appendJavascript(displayStringSecondPage);
			
			 webView.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndex).getPath(), displayString, "text/html", "utf-8", "");

			if(fixedLayout && resourceIndexSecondPage < this.book.getSpine().size()){
				webViewSecondPage.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");
			}

			progressUpdate();
			
    		resizeLayout();

			saveLastPageNumber();

			updateBookmark();

			if(this.doublePage && this.fixedLayout){
				alignPagesVersoRecto();
			}

		}
			
		}catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}

	}

	// Loads the saved page, or the cover when starting at index 0, into both views; it is the
	// first render after parsing or a cache hit. Only IOException is caught here, so other
	// failures reach the caller.
	public void loadFirstResource(){

		try {

		if(!fixedLayout){
			if (getResources().getDisplayMetrics().density < 3) {
				webView.setInitialScale(100);
				} else{
					webView.setInitialScale(200);
				}
		}
			
			if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
					&& LannelorApplication.getInstance().isNetworkAvailable()){
				mGaTracker.sendEvent("Asset Actions", "Book Opened",
						title, Long.valueOf(resourceIndex));
				}

			// Two-page mode is decided here because onConfigurationChanged does not run for the
			// starting orientation.
			if(fixedLayout && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					this.doublePage = true;
			}
			
			String displayString = "";
			String displayStringSecondPage = "";
			
			// An index outside the spine, -1 from two-page pairing, or the last entry restarts at
			// 0, for example a saved 9 in a 10-entry spine.
			if(this.getResourceIndex() < 0 || this.resourceIndex >= this.book.getSpine().size()-1){
				this.setResourceIndex(0);
			}
			
			if(this.getResourceIndex() == 0){

				if(this.book.getSpine().getTocResource() != null){
					this.tocResourceHref = this.book.getSpine().getTocResource().getHref();
				}
				
				Resource coverPage = null;

				boolean isFileEncrypted = false;

				// The guide's title page is used first and also moves the index to it; the cover
				// page and then spine entry 0 are the fallbacks, and those keep index 0.
				try {
					coverPage = this.book.getGuide()
							.getGuideReferencesByType(GuideReference.TITLE_PAGE).get(0).getResource();

					this.setResourceIndex(book.getSpine().getResourceIndex(coverPage.getHref()));
				} catch (Exception e) {
				}

				if (coverPage == null) {
					coverPage = this.book.getCoverPage();
				}

				if (coverPage == null) {
					coverPage = this.book.getSpine().getResource(this.getResourceIndex());
				}

				currentResource = coverPage;
                webView.setChapter(coverPage.getHref());

				isFileEncrypted = isFileEncrypted(webView);

				if(isFileEncrypted){
					displayString = decryptFile(coverPage.getData());
				}else{
					displayString = new String(coverPage.getData());
				}
                
                this.resourceIndexSecondPage = this.resourceIndex + 1;
                
                if(this.resourceIndexSecondPage < this.book.getSpine().size()){
					webViewSecondPage.setChapter(this.getBook().getSpine()
							.getResource(resourceIndexSecondPage).getHref());
					
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					
					if(isSecondFileEncrypted){
						displayStringSecondPage = decryptFile(this.book.getSpine()
								.getResource(resourceIndexSecondPage).getData());
					}else{
						displayStringSecondPage = new String(book.getSpine()
								.getResource(resourceIndexSecondPage).getData());
					}
					
                }
                
			}else if(this.getResourceIndex() > 0){
				
				currentResource = this.book.getSpine().getResource(this.getResourceIndex());

				webView.setChapter(this.getBook().getSpine().getResource(this.resourceIndex).getHref());
				
				boolean isFileEncrypted = isFileEncrypted(webView);
				
				if(isFileEncrypted){
					displayString = decryptFile(this.book.getSpine()
							.getResource(this.resourceIndex).getData());
				}else{
					displayString = new String(this.book.getSpine()
							.getResource(this.resourceIndex).getData());
				}
                
                this.resourceIndexSecondPage = this.resourceIndex + 1;
                
                if(this.resourceIndexSecondPage < this.book.getSpine().size()){
					
					webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());
					
					boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);
					
					if(isSecondFileEncrypted){
						displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}else{
						displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
					}
					
                }
                
			}

			displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());
			displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());

			getWebViewDimensions(displayString);
			getWebViewSecondPageDimensions(displayStringSecondPage);
			displayString = appendJavascript(displayString);
			displayStringSecondPage = appendJavascript(displayStringSecondPage);

			webView.loadDataWithBaseURL(book.getSpine().getResource(resourceIndex)
					.getPath(), displayString, "text/html", "utf-8", "");

			if (fixedLayout) {
				webViewSecondPage.loadDataWithBaseURL(book.getSpine().getResource(resourceIndexSecondPage)
						.getPath(), displayStringSecondPage, "text/html", "utf-8", "");
			}

			progressUpdate();
			
    		resizeLayout();

			saveLastPageNumber();

			updateBookmark();

			if(doublePage && fixedLayout){
				alignPagesVersoRecto();
				zoomContent();
			}
			
		}catch (IOException e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}
	}

	public String updatePageLinks(String displayString, String resourcePath){
		
		String path = StringUtils.substringBeforeLast(resourcePath,"/") + "/";
		
		return displayString
				.replace("../Video/",
						"content://" + getString(R.string.applicationId)
								+ fileDir + "Video/")
				.replace("../video/",
						"content://" + getString(R.string.applicationId)
								+ fileDir + "video/")
				.replace("../Audio/",
						"content://" + getString(R.string.applicationId)
								+ fileDir + "Audio/")
				.replace("../audio/",
						"content://" + getString(R.string.applicationId)
								+ fileDir + "audio/")
				.replace("src='Video/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "Video/")
				.replace("src='video/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "video/")
				.replace("src='Audio/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "Audio/")
				.replace("src='audio/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "audio/")
				.replace("src='sound/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "sound/")
				.replace("src='system/",
						"src='content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "system/")
				.replace("src=\"sound/",
						"src=\"content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "sound/")
				.replace("src=\"system/",
						"src=\"content://" + getString(R.string.applicationId)
								+ path.replace("file://", "") + "system/")
				.replace("../", "file://" + fileDir);
	}

	// Splits each meta tag that has a content attribute on commas and quotes, and reads the digits
	// after "=" in tokens naming width or height. For example, content "width=1024, height=768"
	// gives 1024 and 768, while "width=device-width" gives 0.
	public void getWebViewDimensions(String html){

		try {
			webViewContentHeight = 0;
			webViewContentWidth = 0;

			Document doc = Jsoup.parse(html);

			if(doc != null){

				Elements meta = doc.select("meta[content]");
				String[] tags;

				for ( Element element : meta ) {

					tags = element.toString().split("[,\"]");

					for(String str : tags){

						if(StringUtils.contains(str, "width")){
							webViewContentWidth = NumberUtils.toInt(str.substring(str.indexOf("=") + 1).replaceAll("[^0-9]", ""));
						}else if(StringUtils.contains(str, "height")){
							webViewContentHeight = NumberUtils.toInt(str.substring(str.indexOf("=") + 1).replaceAll("[^0-9]", ""));
						}
					}
				}
			}

			// With no usable viewport size, both values fall back to the display size.
			if(webViewContentWidth == 0
					&& webViewContentHeight == 0){

				Display mDisplay = this.getWindowManager().getDefaultDisplay();
				Point point = new Point();
				mDisplay.getSize(point);

				webViewContentWidth = point.x;
				webViewContentHeight = point.y;
			}

		}catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}

	}
	
	// Same parsing for the second page, except the text after "=" is read as-is, so a value with
	// extra characters such as "768px" gives 0.
	public void getWebViewSecondPageDimensions(String html){

		try {
			webViewSecondPageContentHeight = 0;
			webViewSecondPageContentWidth = 0;
			
			Document doc = Jsoup.parse(html);
	
			Elements meta = doc.select("meta[content]");
			String[] tags;
	
			for ( Element element : meta ) {
				
				tags = element.toString().split("[,\"]");
	
				for(String str : tags){
					if(StringUtils.contains(str, "width")){
						str = str.substring(str.indexOf("=") + 1);
						webViewSecondPageContentWidth = NumberUtils.toInt(str);
					}else if(StringUtils.contains(str, "height")){
						str = str.substring(str.indexOf("=") + 1);
						webViewSecondPageContentHeight = NumberUtils.toInt(str);
					}
				}
			}

			if(webViewSecondPageContentWidth == 0
					&& webViewSecondPageContentHeight == 0){

				Point point = new Point();
				this.getWindowManager().getDefaultDisplay().getSize(point);

				webViewSecondPageContentWidth = point.x;
				webViewSecondPageContentHeight = point.y;
			}
			
		}catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("ContentViewActivity", e.getMessage());
			}	
		}
		
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		return super.onMenuOpened(featureId, menu);
	}

	// Several menu items are marked as handled without doing anything; "back" pops the last index
	// pushed by link navigation and loads it without pushing it again.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.profile_day:
			handled = true;
			break;
			
		case R.id.profile_night:
			handled = true;
			break;
			
		case R.id.search_text:
			if ( searchDialog != null ) {
                searchDialog.show();
            } else {
                onSearchClick();
            }

            handled = true;
			break;
			
		case R.id.preferences:
			handled = true;
			break;
			
		case R.id.bookmark:
			toggleBookmark();
			handled = true;
			break;
			
		case R.id.rolling_blind:
			handled = true;
			break;
			
		case R.id.text_to_speech:
			handled = true;
			break;

		case R.id.back:
			if(linksHistory.size() > 0){
				int index = linksHistory.get(linksHistory.size() - 1);
				linksHistory.remove(linksHistory.size() - 1);
				readTo(this.getBook().getSpine().getResource(index), index, false);
			}
			handled = true;
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		getMenuInflater().inflate(R.menu.fixed_reading_menu, menu);
        return true;
    	
    }
	
	public Resource getCurrentResource() {
		return currentResource;
	}

	public void setCurrentResource(Resource currentResource) {
		this.currentResource = currentResource;
	}

	// The back item is shown only while there is link history to return to.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.back);
		item.setVisible(linksHistory.size() > 0);
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	     intent.setType("file/*");
	     intent.addCategory(Intent.CATEGORY_OPENABLE);
	     
		return true;
	}

	// Looks up the bookmark for this product and the left page index and shows the matching icon.
	public void updateBookmark(){
		LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId,
				  this.resourceIndex);
        
        if(bookmark == null ){
            toggleBookmark.setBackgroundResource(
          		  R.drawable.icon_bookmark);
        }else{
        	toggleBookmark.setBackgroundResource(
            		  R.drawable.icon_bookmark_selected);
        }
	}
	
	// An existing bookmark is marked deleted and updated instead of being removed; a new one
	// stores the current index as its page, with version 1, chapter 0 and an empty file.
	private void toggleBookmark(){
		
		try{ 
			LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId,
				        this.getResourceIndex());
		        
            boolean isBookmarked = bookmark != null;
            
            if (isBookmarked) {

	      	   bookmark.setDeleted(true);
	      	   LannelorBookmark.updateLannelorBookmark(bookmark);
	      	   
	      	   toggleBookmark.setBackgroundResource(
	      		  R.drawable.icon_bookmark);
	          
            } else {
		       Product product = Product.findProductById(productIntId);
		       bookmark = new LannelorBookmark();
                
		       bookmark.setAsset(product);
               bookmark.setCreatedBy(new User());
               bookmark.setPage(this.getResourceIndex());
               bookmark.setCreatedDate(new Date());
               bookmark.setUpdatedDate(new Date());
               bookmark.setFile("");
                
               bookmark.setVersion(1);
               bookmark.setChapter(0);
               
               LannelorBookmark.addBookmark(bookmark);
	       	   toggleBookmark.setBackgroundResource(
	       		   R.drawable.icon_bookmark_selected);
	            
            }
		   } catch (Exception e) {

				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ContentViewActivity", e.getMessage());
				}
			}
	}
	
    /**
	 * Flattens the book's table of contents into a list of entries.
	 */
    public List<TocEntry> getTableOfContents() {
			
			if(book == null){
				return null;
			}else{
				List<TocEntry> result = new ArrayList<TocEntry>();
				flatten(book.getTableOfContents().getTocReferences(), result, 0);
				return result;
			}
			
			
		}

		// Indents each title with one tab per nesting level. Entries without a resource are left
		// out, but their children are still visited. Each entry keeps the resolved href, the
		// resource and its spine index.
		private void flatten(List<TOCReference> refs, List<TocEntry> entries,
				int level) {
			if (refs == null || refs.isEmpty()) {
				return;
			}
			for (TOCReference ref : refs) {
				String title = "";

				for (int i = 0; i < level; i++) {
					title += "\t";
				}

				title += ref.getTitle();

				if(ref.getResource() != null){
					entries.add(new TocEntry(title, spine.resolveTocHref(ref
							.getCompleteHref()), ref.getResource(), book.getSpine()
							.getResourceIndex(ref.getResource())));
				}

				flatten(ref.getChildren(), entries, level + 1);
			}
		}
		
		/**
	 * The following code loads the search dialog
	 */
	
	private AlertDialog searchDialog;

    // Builds the progress dialog, the search task and the input dialog; the task starts from the
    // Go button or from the keyboard's done or enter action. An AsyncTask instance can only be
    // executed once, so each call builds a new task.
    private void onSearchClick() {

        //Build up a progress dialog to show search progress
        final ProgressDialog searchProgress = new ProgressDialog(this);
        searchProgress.setOwnerActivity(this);
        searchProgress.setCancelable(true);
        searchProgress.setMax(100);
        searchProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        //Construct an input dialog
        AlertDialog.Builder searchInputDialogBuilder = new AlertDialog.Builder(this);
        searchInputDialogBuilder.setTitle(R.string.search);
        searchInputDialogBuilder.setMessage(R.string.enter_query);

        final FixedLayoutSearchTextTask task =
                new FixedLayoutSearchTextTask(book, getEncryptedFilesList(), cipher) {
            // Counts hits that have display text, for the progress title.
            int i = 0;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                searchProgress.setTitle(R.string.search_wait);
                searchProgress.show();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            @Override
            protected void onProgressUpdate(FixedLayoutSearchTextTask.SearchResult... values) {
                super.onProgressUpdate(values);

                LOG.debug( "Found match at index=" + values[0].getIndex() + ", offset=" + values[0].getStart()
                        + " with context " + values[0].getDisplay() );

                FixedLayoutSearchTextTask.SearchResult res = values[0];

                if ( res.getDisplay() != null ) {
                    i++;
                    String update = String.format(getString(R.string.search_hits), i);
                    searchProgress.setTitle(update);
                }

                searchProgress.setProgress(res.getPercentage());
            }

            @Override
            protected void onCancelled() {
                Toast toast = Toast.makeText(ContentViewActivity.this, R.string.search_cancelled, Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            protected void onPostExecute(List<FixedLayoutSearchTextTask.SearchResult> result) {
                searchProgress.dismiss();

                // Results are sorted before they are shown, whether or not the search was
                // cancelled.
                Collections.sort(result);

                if ( !isCancelled() ) {
                    if ( result.size() > 0 ) {
                        showSearchResultDialog(result);
                    } else {
                        Toast toast = Toast.makeText(ContentViewActivity.this, R.string.search_no_matches, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        };

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInputDialogBuilder.setView(input);

        // Cancelling the progress dialog cancels the search with interrupt, which triggers the
        // toast in onCancelled.
        searchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });


        searchInputDialogBuilder.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                task.execute(input.getText().toString());
            }
        });

        searchInputDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Do nothing.
            }
        } );


        final AlertDialog searchInputDialog = searchInputDialogBuilder.show();

        input.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean result = true;

                // Start the search on the "done" action or on a key down of the enter key.
                if ( event == null ) {

                    if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                        task.execute(input.getText().toString());
                        searchInputDialog.dismiss();
                    } else {
                        result = false;
                    }

                } else if ( actionId == EditorInfo.IME_NULL ) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        task.execute(input.getText().toString());
                        searchInputDialog.dismiss();
                    }

                }
                else {
                    result = false;
                }

                return result;
            }
        });

    }

    // The adapter is both the list and the click handler. The dialog is kept in searchDialog, so
    // the search button reopens these results, and "New Search" starts a fresh query.
    private void showSearchResultDialog(List<FixedLayoutSearchTextTask.SearchResult> results) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.search_results);

        FixedLayoutSearchResultAdapter adapter = new FixedLayoutSearchResultAdapter(
		        this, webView, webViewSecondPage, results, fileDir);
        
        builder.setAdapter(adapter, adapter);

	    this.searchDialog = builder.create();

	    this.searchDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "New Search", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			    onSearchClick();
		    }
	    } );
        
	    this.searchDialog.setOwnerActivity(this);
        this.searchDialog.show();
    }
    
    public int getResourceIndex() {
		return resourceIndex;
	}

	public void setResourceIndex(int resourceIndex) {
		this.resourceIndex = resourceIndex;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	// For example, index 3 in an 11-entry spine gives 3 / 10 × 100 = 30. A one-entry spine divides
	// by zero, and the resulting NaN or infinity is turned into 0 or Integer.MAX_VALUE by
	// intValue.
	public void progressUpdate(){
		  //Calculate how far we are into the book as a percentage of the spine.
		  Double progressInPart = Double.valueOf(this.resourceIndex)
		  / Double.valueOf((this.getBook().getSpine().size() - 1));
		  
		  int progress = Double.valueOf(progressInPart * 100).intValue();
		  
		  if(progress != -1){
		   progressUpdate(progress, this.resourceIndex,this.getBook().getSpine().size() - 1);
		  }
		  
		  
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
    }

	// References are dropped after the platform teardown, and a garbage collection is then
	// requested.
	@Override
	protected void onDestroy() {
		super.onDestroy();

		clearObjects();
	    Runtime.getRuntime().gc();
	    
	}
	
	private void clearWebView()
	{
		// runOnUiThread runs at once when called on the UI thread, so the blank page is queued
		// before the new content loaded right after it.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadDataWithBaseURL("", getBlankHtml(), "text/html", "utf-8", "");
					}
				}
		);
		
	}
	
	private void clearWebViewSecondPage()
	{
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						webViewSecondPage.loadDataWithBaseURL("", getBlankHtml(), "text/html", "utf-8", "");
					}
				}
		);
		
	}
	
	// Viewport, body and filler div are all set to the display size, with the width halved in
	// landscape fixed layout, for example 640×800 on a 1280×800 screen; getWebViewDimensions reads
	// this size back when a blank left page is shown.
	private String getBlankHtml()
	{

		Display mDisplay = this.getWindowManager().getDefaultDisplay();
		
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& fixedLayout){
			
			 width = width / 2;
			
		}
		
		String blankHtml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?> <!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"> <html xmlns=\"http://www.w3.org/1999/xhtml\"> "
						+ "\t\t<head> "
						+ "\t\t\t<meta content=\"width=" + width + ", height=" + height + "\" name=\"viewport\"></meta> "
						+ "\t\t\t<meta content=\"text/html; charset=UTF-8\" /> "
						+ "\t\t</head> "
						+ "\t\t<body id=\"blank\" style=\"width:" + width + "px; height:" + height + "px;\">"
						+ "\t\t<div style=\"width:" + width + "px; height:" + height + "px;\">&nbsp;</div> " + "\t\t</body> </html>";
		return blankHtml;
	}
	
	@Override
	public void finish() {
		
		super.finish();
	}
	
	private void clearObjects(){
		this.webView = null;
		this.titleBarLayout = null;
		this.customMenuLayout = null;
		this.innerContent = null;
		this.progressBar = null;
		this.book = null;
		this.currentResource = null;
		this.spine = null;
		this.progressTask = null;
		this.linksHistory = null;
		this.tocResourceHref = null;
		this.fileDir = null;
		this.fileName = null;
	}
	
	// An existing record is updated with the current index, which may be -1 in two-page mode;
	// loadFirstResource later resets that to 0. A new record starts at page 0 and is marked fixed
	// layout.
	public void saveLastPageNumber(){
		
		EpubItem epubItem = EpubItem.findItemByProductId(productId);
        
        if(epubItem != null ) {

  	      epubItem.setLastPageNumber(resourceIndex);
              
            EpubItem.addItem(epubItem, true);
            
        } else {

        	try{
	            epubItem = new EpubItem();
	          
	            epubItem.setProductId(productId);
	            epubItem.setLastPageNumber(0);
	            epubItem.setFixedLayout(true);
	            epubItem.setEncrypted(encrypted);

	            EpubItem.addItem(epubItem, true);
        	}catch (Exception e) {

				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ContentViewActivity", e.getMessage());
				}	
			}
        }
	}
	
	// Back is handled in order: close full-screen video, return along link history, hide the
	// toolbars; only then are the pages blanked, progress saved and synced, the close event sent,
	// and the activity finished.
	@Override
	public void onBackPressed() {
		
		if (mCustomView != null && webChromeClient != null) {
			webChromeClient.onHideCustomView();
        }else if(linksHistory.size() > 0){
			int index = linksHistory.get(linksHistory.size() - 1);
			linksHistory.remove(linksHistory.size() - 1);
			readTo(this.getBook().getSpine().getResource(index), index, false);
		}else if (titleBarLayout.getVisibility() == View.VISIBLE) {
			toggleTitleBar();
		}else{
			
			clearWebView();
			clearWebViewSecondPage();
			
			try{
			
				saveLastPageNumber();
				
				LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
				
				LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);
				
            if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
                    && LannelorApplication.getInstance().isNetworkAvailable()) {
                mGaTracker.sendEvent("Asset Actions", "Book Closed",
                        title, Long.valueOf(resourceIndex));
                    }
			}catch (Exception e) {
				
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ContentViewActivity", e.getMessage());
				}
			}
			
			super.onBackPressed();
		}
	}
	
	// TRIM_MEMORY_MODERATE is a higher level than TRIM_MEMORY_BACKGROUND, so it is checked first
	// and empties the book cache, while the lower level halves it.
	@Override
    public void onTrimMemory(int level) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
        	if(level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE){
        		CacheManager.cacheManager().getCache().evictAll();
        	}else if(level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND){
        		CacheManager.cacheManager().trimCacheToSize(CacheManager.cacheManager().getCache().size()/2);
        	}
        }
    }
	
	// Reads the names of the encrypted entries from the book file in the background, stores them
	// on the activity and then calls loadEpub; on failure the list is null and no file is
	// decrypted.
	public class GetEncryptedFilesListTask extends
			   AsyncTask<Void, Void, List<String>> {
			   	
			   	private LannelorProgressDialog progress;
			   	
			   	private ContentViewActivity activity;
			   	
			   	public GetEncryptedFilesListTask(ContentViewActivity contentActivity) {
				   super();
				   activity = contentActivity;
			   	}
			   

				@Override
				public void onPreExecute() {
					    progress = LannelorProgressDialog.show(
			   			activity,
			   			null,
			   			null,
			   			true,
			   			false
			   			);

			   }
				
				@Override
				public List<String> doInBackground(Void... unused) 
			   	{
			   		List<String> encryptedFilesList = null;
			   		try 
			   		{
				    	EpubReader epubReader = new EpubReader();
				    	encryptedFilesList = epubReader.getEncryptedFilesListFixedLayout(fileName, "UTF-8");
				    	
					} 
			   		catch (Exception e)
			   		{
			   			if (!StringUtils.isBlank(e.getMessage())) {
                            Log.e("ContentViewActivity", e.getMessage());
                        }	
					}
					
					return encryptedFilesList;
				}
				
				@Override
				public void onPostExecute(List<String> encryptedFilesList) 
				{
					super.onPreExecute();
					
					try
					{
						activity.setEncryptedFilesList(encryptedFilesList);
						
						progress.dismiss();
						
						activity.loadEpub();
							
					} catch(Exception e){
						if (!StringUtils.isBlank(e.getMessage())) {
							Log.e("ContentViewActivity", e.getMessage());
						}
					}
				}
				
			}
	
	//JavascriptInterface
	
	class JavaScriptInterface {

        /**
         * Called from page JavaScript on a thread other than the UI thread. Non-digit characters
         * are stripped, so "1024px" gives 1024; an empty or null-free but digitless value makes
         * parseInt throw.
         */
        @JavascriptInterface
        public void getContentWidth(String value) {
            if (value != null) {
                webViewContentWidth = Integer.parseInt(value.replaceAll("[^0-9]", ""));
            }
        }

		@JavascriptInterface
		public void getContentHeight(String value) {
			if (value != null) {
				webViewContentHeight = Integer.parseInt(value.replaceAll("[^0-9]", ""));
			}
		}
        
        /**
         * The second-page values are parsed without stripping, so any non-digit character makes
         * parseInt throw.
         */
        @JavascriptInterface
        public void getContentSecondPageWidth(String value) {
            if (value != null) {
            	webViewSecondPageContentWidth = Integer.parseInt(value);
            }
        }
		
		@JavascriptInterface
		public void getContentSecondPageHeight(String value) {
			if (value != null) {
				webViewSecondPageContentHeight = Integer.parseInt(value);
			}
		}
    }
	
	class MyJavaScriptInterface {
	      
	      private Context ctx;
	 
	      MyJavaScriptInterface(Context ctx) {
	            this.ctx = ctx;
	      }
	 
	      public void showHTML(String html) {
	            new AlertDialog.Builder(ctx).setTitle("HTML").setMessage(html)
	              .setPositiveButton(android.R.string.ok, null).setCancelable(false).create().show();
	      }
	}
	
	@Override
	protected void onStart() {
		super.onStart();

        if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
                && LannelorApplication.getInstance().isNetworkAvailable()) {
		mGaTracker.sendView("Asset View");
        }
	}
		  
    @Override
	protected void onStop() {
		super.onStop();

        if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled()
                && LannelorApplication.getInstance().isNetworkAvailable()) {
		EasyTracker.getInstance().activityStop(this);
        }
	}
	
	// While full-screen video is shown, the back key only closes the video.
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mCustomView != null && webChromeClient != null) {
            	webChromeClient.onHideCustomView();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
		return super.onKeyDown(keyCode, event);
        
    }
	
	public BTWebView getWebView() {
		return webView;
	}

	public String getChapter() {
		return chapter;
	}
	
	public int getProductIntId() {
        return productIntId;
    }

    public void setProductIntId(int productIntId) {
        this.productIntId = productIntId;
    }
    
    // Draws each stored highlight whose file name matches the view's chapter file name, passing
    // id, colour, start and end offsets and whether it has notes to the page's drawhighlight
    // function. A failure on one highlight is logged and the rest are still drawn.
    public void applyHighlights(BTWebView webView){
		
		String chapter = StringUtils.substringAfterLast("/" + webView.getChapter(), "/");
		
		if(highlights != null){
			for (LannelorHighlight highlight : highlights) {
			
				try{
					
				    Location location = highlight.getLocation();
				    
				    String file = location.getFile();
				
				    if(StringUtils.contains(file, "/")){
				    	file = StringUtils.substringAfterLast(file, "/");
					}
				    
				    if(StringUtils.equals(chapter, file)){
				    	
						List<Note> notes = Note.findNotesByHighlightId(highlight.getId());
	
						boolean hasNote = notes.size() > 0;
						
				    	if(!webView.isSecondPage()){
				    		
							this.webView.loadUrl(
									"javascript:window.drawhighlight(" +
											"\"" + highlight.getId() +
											"\", \"" + highlight.getColor() +
											"\", " + location.getStart() +
											", " + location.getEnd() +
											", " + hasNote + ");"
							);
						}
						else
						{
							webViewSecondPage.loadUrl(
									"javascript:window.drawhighlight(" +
											"\"" + highlight.getId() +
											"\", \"" + highlight.getColor() +
											"\", " + location.getStart() +
											", " + location.getEnd() +
											", " + hasNote + ");"
							);
						}
				    }
				}catch(Exception e){
					
					if (!StringUtils.isBlank(e.getMessage())) {
                        Log.e("ContentViewActivity", e.getMessage());
                    }
				}
			}
		}
	}
    
    // The result is cleared at the end, so of the two calls made from onPageFinished only the
    // first, for the first page, sees it.
    public void applySearchResultHighlight(BTWebView webView){
		if ( getSearchResult() != null ) {
			// escape backslashes and quotes so the search text stays inside the script string
			String escapedText = StringUtils.replace(StringUtils.replace(getSearchResult().getText(),
					"\\", "\\\\"), "\"", "\\\"");
			if(!webView.isSecondPage()){
				this.webView.loadUrl(
						"javascript:window.highlightsearchresult(" +
								"\"" + escapedText +
								"\", \"FFFF00\");"
				);
			}else{
				webViewSecondPage.loadUrl(
						"javascript:window.highlightsearchresult(" +
								"\"" + escapedText +
								"\", \"FFFF00\");"
				);
			}
		}

		setSearchResult(null);
    }
    
    public void loadHighlights(){
    	if(LannelorApplication.getInstance().getUserManager().isUserSignedIn()){
    		highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
    	}
    }

	public List<LannelorHighlight> getHighlights() {
		return highlights;
	}
	
	// Puts the stylesheet and scripts just before every closing head tag, with jQuery before the
	// rangy and selection scripts that follow it; a page without "</head>" is returned unchanged.
	public String appendJavascript(String displayString){
		
		String jsFiles = " <link rel=\"stylesheet\" href=\"file:///android_asset/shared-js/lannelor.css\">"
                + " <script src=\"file:///android_asset/shared-js/vendor/jquery/jquery-2.1.1.min.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-core.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-serializer.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-cssclassapplier.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/shared-js/lannelor.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/shared-js/os/android.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/js/highlight-selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script src=\"file:///android_asset/js/android.selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
                + " <script> var $j = jQuery.noConflict(); </script></head>";
		
		return displayString.replace("</head>", jsFiles);
	}
	
	// Defines initializeLannelorAPI in the first page with the platform, application and browser
	// details and a 15% margin and tap threshold of 15, then calls it; the user agent text depends
	// on whether the device runs KitKat or later.
	public void initialiseLannelorJavascriptAPI(){
		
		String userAgent = "";
		String osVersionRelease = Build.VERSION.RELEASE;
		
		int osVersionCode = Build.VERSION.SDK_INT;
		
		if(osVersionCode >= Build.VERSION_CODES.KITKAT){
			userAgent = "Mozilla/5.0 (Linux; Android " + osVersionRelease + "; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
		}else{
			userAgent = "Mozilla/5.0 (Linux; U; Android " + osVersionRelease + "; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
		}
		
		String js = "javascript:function initializeLannelorAPI() " + 
		        "{ " +
		       
		        "Lannelor.init({" +
		        "    \"platform\" : {" +
		        "        \"id\"      : \"Android " + osVersionCode + "\"," +
		        "        \"name\"    : \"Android\"," +
		        "        \"version\" : \"" + osVersionRelease + "\"" +
		        "    }," +
		        "    \"application\" : {" +
		        "        \"id\"      : \"" + LannelorApplication.getInstance().getApplicationId() + "\"," +
		        "        \"name\"    : \"" + LannelorApplication.getInstance().getApplicationName() + "\"" +
		        "    }," +
		        "    \"browser\" : {" +
		        "        \"id\"      : \"" + userAgent + "\"," +
		        "        \"name\"    : \"WebView\"," +
		        "        \"version\" : \"1.0\"" +
		        "     }," +
		        "    margin         : \"15%\"," +
		        "    tapThreshold   : 15" +
		        "});}";
        
        webView.loadUrl(js);
        webView.loadUrl("javascript:initializeLannelorAPI()");
		
	}
	
	// Passes the first page view's size in pixels to the page's Lannelor options; onPageFinished
	// only calls it for reflowable books.
	public void initialiseDeviceDimensions(){
		 String js = "javascript:function initializeDeviceDimensions() " + 
			        	"{ " +
			        	"\tLannelor.options.viewWidth = " + webView.getWidth() +
			        	";\tLannelor.options.viewHeight = " + webView.getHeight() +
			        	"}";
			        
	     webView.loadUrl(js);
	     webView.loadUrl("javascript:initializeDeviceDimensions()");
			
	}

	public FixedLayoutSearchTextTask.SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(FixedLayoutSearchTextTask.SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public boolean isWindowPopup() {
		return windowPopup;
	}

	public void setWindowPopup(boolean windowPopup) {
		this.windowPopup = windowPopup;
	}

	public int getResourceIndexSecondPage() {
		return resourceIndexSecondPage;
	}

	public void setResourceIndexSecondPage(int resourceIndexSecondPage) {
		this.resourceIndexSecondPage = resourceIndexSecondPage;
	}

	public PageTurnerSpine getSpine() {
		return spine;
	}

	public void setSpine(PageTurnerSpine spine) {
		this.spine = spine;
	}

	public void setEncryptedFilesList(List<String> encryptedFilesList) {
		this.encryptedFilesList = encryptedFilesList;
	}

	public List<String> getEncryptedFilesList() {
		return encryptedFilesList;
	}

	public boolean isFixedLayout() {
		return fixedLayout;
	}

	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}
	
	// Layer types must be changed on the UI thread, so all five views are switched inside one
	// posted runnable.
	public void setWebViewLayerType(final int layerType){
		
		runOnUiThread(new Runnable(){
			@Override
            public void run(){
				
				webView.setLayerType(layerType, null);
				webViewSecondPage.setLayerType(layerType, null);
				scrollViewVertical.setLayerType(layerType, null);
	        	webViewScrollHolder.setLayerType(layerType, null);
	        	webViewHolder.setLayerType(layerType, null);
			}
		});
	}
	
	// Uses Java's signed remainder, so -1 % 2 is -1 and index -1 counts as odd.
	public boolean isEvenPage(int resourceIndex){
		
		return resourceIndex % 2 == 0;
	}
	
	// In two-page fixed layout an even index is moved back by one, so odd indices are on the left
	// and even on the right, for example 4 shows 3 and 4, and 0 shows a blank page and 0. Once the
	// index is odd, a second call does nothing.
	public void alignPagesVersoRecto(){
		
		if(fixedLayout){
			
			boolean isEvenPage = isEvenPage(this.resourceIndex);
			
			
			if(isEvenPage){
				try {

                    if(doublePage && fixedLayout){
						resourceIndex--;
                    }

					if(resourceIndex < this.book.getSpine().size()){

						String displayString = "";
						String displayStringSecondPage = "";
						
						webView.setChapter(resourceIndex < 0 ? "" : this.book.getSpine().getResource(resourceIndex).getHref());

						boolean isFileEncrypted = isFileEncrypted(webView);

						if(isFileEncrypted){
							displayString =  resourceIndex < 0 ? getBlankHtml() : decryptFile(this.book.getSpine().getResource(resourceIndex).getData());
						}else{
							displayString = resourceIndex < 0 ? getBlankHtml() : new String(this.book.getSpine().getResource(resourceIndex).getData());
						}

						resourceIndexSecondPage = resourceIndex+1;

						if(resourceIndexSecondPage < this.book.getSpine().size()){
							webViewSecondPage.setChapter(this.getBook().getSpine().getResource(resourceIndexSecondPage).getHref());

							boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

							if(isSecondFileEncrypted){
								displayStringSecondPage = decryptFile(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
							}else{
								displayStringSecondPage = new String(this.book.getSpine().getResource(resourceIndexSecondPage).getData());
							}
						}

						if(resourceIndex >= 0) displayString = updatePageLinks(displayString, this.book.getSpine().getResource(resourceIndex).getPath());
						displayStringSecondPage = updatePageLinks(displayStringSecondPage, this.book.getSpine().getResource(resourceIndexSecondPage).getPath());

						getWebViewDimensions(displayString);
						getWebViewSecondPageDimensions(displayStringSecondPage);
						displayString = appendJavascript(displayString);
						displayStringSecondPage = appendJavascript(displayStringSecondPage);

						webView.loadDataWithBaseURL(resourceIndex < 0 ? "" : this.book.getSpine().getResource(resourceIndex).getPath(), displayString, "text/html", "utf-8", "");

						if(fixedLayout){
							webViewSecondPage.loadDataWithBaseURL(this.book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");
						}

						progressUpdate();

						resizeLayout();

						saveLastPageNumber();

						updateBookmark();
					}
			      
			   }catch (Exception e) {
		
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("ContentViewActivity", e.getMessage());
					}	
				}
			}
		}
	}

	// After 100 ms moves one column forward and scrolls both the body and the view to width ×
	// page, for example 720 × 2 = 1440.
	public void injectPageForwardJavascript(final WebView view){

		if(getResources().getDisplayMetrics().density < 3){
			webView.setInitialScale(100);
		} else{
			webView.setInitialScale(200);
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				currentPage++;

				offSet =  webView.getWidth() * currentPage;
				String js = "javascript:function pageForward() { var doc = document.getElementsByTagName('body')[0];doc.scrollLeft = " +
						offSet + ";}";

				view.loadUrl(js);
				view.loadUrl("javascript:pageForward()");
				view.scrollTo(offSet, 0);
			}
		}, 100);
	}

	// Steps one column back and scrolls only the page body.
	public void injectPageBackwardJavascript(final WebView view){

		if(getResources().getDisplayMetrics().density < 3){
			webView.setInitialScale(100);
		} else{
			webView.setInitialScale(200);
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				currentPage--;

				offSet =  webView.getWidth() * currentPage;
				String js = "javascript:function pageBackward() { var doc = document.getElementsByTagName('body')[0];doc.scrollLeft = " +
						offSet + ";}";
				view.loadUrl(js);
				view.loadUrl("javascript:pageBackward()");
			}
		}, 100);
	}

	// Moves to column numPagesOld - 1 and clears previousPage, so later loads start at the first
	// column.
	public void injectScrollToEndJavascript(WebView view){

		if(getResources().getDisplayMetrics().density < 3){
			webView.setInitialScale(100);
		} else{
			webView.setInitialScale(200);
		}

		currentPage = numPagesOld-1;

		offSet =  webView.getWidth() * currentPage;
		String js = "javascript:function scrollToEnd() { var doc = document.getElementsByTagName('body')[0];doc.scrollLeft = " +
				offSet + ";}";
		view.loadUrl(js);
		view.loadUrl("javascript:scrollToEnd()");

		previousPage = false;
	}

	// Restores the kept column after a font or configuration reload and clears keepPageReflowable,
	// so the next load starts at column 0 again.
	public void injectScrollToCurrentPositionJavascript(WebView view){

		if(getResources().getDisplayMetrics().density < 3){
			webView.setInitialScale(100);
		} else{
			webView.setInitialScale(200);
		}

		offSet =  webView.getWidth() * currentPage;
		String js = "javascript:function scrollToPosition() { var doc = document.getElementsByTagName('body')[0];doc.scrollLeft = " +
				offSet + ";}";
		view.loadUrl(js);
		view.loadUrl("javascript:scrollToPosition()");

		keepPageReflowable = false;
	}

	// Splits the body into as many columns as the text needs, each one window wide, for example
	// 2500 of content in an 800-high window gives 4 columns and a body 4 widths wide; scaling
	// follows and offSet is reset to 0.
	public void injectReflowableJavascript(WebView webView){

		if(getResources().getDisplayMetrics().density < 3){
			webView.setInitialScale(100);
		} else{
			webView.setInitialScale(200);
		}

		String js = "javascript:function initialize() { " +
				"var d = " +
				"document.getElementsByTagName('body')[0];" +
				"var ourH = window.innerHeight; var ourW = window.innerWidth; " +
				"var fullH = d.offsetHeight; " +
				"var pageCount = Math.floor(fullH/ourH)+1;" +
				"var currentPage = 0; " +
				"var newW = pageCount*ourW; " +
				"d.style.height = ourH+'px';" +
				"d.style.width = newW+'px';" +
				"d.style.webkitColumnGap = '2px'; " +
				"d.style.margin = 0; " +
				"d.style.webkitColumnCount = pageCount;" +
				"}";

		webView.loadUrl(js);
		webView.loadUrl("javascript:initialize()");
		scaleContent();
		offSet = 0;
	}
	
	public void injectFixedLayoutJavascript(WebView view){

		String js = "javascript:function initialize() " + 
		        "{ " +
				"var d = " +
				"document.getElementsByTagName('body')[0];" +
				"var ourH = " + view.getHeight() + "; var ourW = " + view.getWidth() + "; " +
		        "d.style.height = ourH+'px';" +
		        "d.style.width = ourW+'px';" +
		        "}";
		  		
		  		view.loadUrl(js);
		  		view.loadUrl("javascript:initialize()");
				
	}

	// Text zoom bounds in percent; the buttons change it in steps of 20, so the reachable values
	// run from 100 to 300.
	private static final int FONT_SIZE_MAX = 300;
	private static final int FONT_SIZE_MIN = 100;

	// Raises text zoom by 20 while below 300, for example from 280 to 300, and reloads the
	// resource, keeping the current column.
	public void increaseFontSizeReflowable(WebView view){

		if(view.getSettings().getTextZoom() < FONT_SIZE_MAX){
			view.getSettings().setTextZoom(view.getSettings().getTextZoom() + 20);
			keepPageReflowable = true;
			readTo(resourceIndex, false);
		}
	}

	// Lowers text zoom by 20 while above 100, and reloads the resource the same way.
	public void decreaseFontSizeReflowable(WebView view){

		if(view.getSettings().getTextZoom() > FONT_SIZE_MIN){
			view.getSettings().setTextZoom(view.getSettings().getTextZoom() - 20);
			keepPageReflowable = true;
			readTo(resourceIndex, false);
		}
	}

	// Parses the book on the calling thread, with the listed media types loaded lazily, caches it
	// under the product id and shows the first resource; a blank file name does nothing, and
	// failures are only logged.
	public void getEpub(){
		try {

		if (!StringUtils.isBlank(fileName)) {

			MediaType[] lazyTypes = { 
					MediatypeService.CSS,
					MediatypeService.GIF,
					MediatypeService.JPG,
					MediatypeService.PNG,
					MediatypeService.SVG,
					MediatypeService.OPENTYPE,
					MediatypeService.TTF,
					MediatypeService.XPGT,
					MediatypeService.M4V,
					MediatypeService.OGG,
					MediatypeService.MP3,
					MediatypeService.MP4,
					MediatypeService.SMIL,
					MediatypeService.XPGT,
					MediatypeService.PLS};

					book = new EpubReader().readEpubLazyFixedLayout(fileName,
							"UTF-8", Arrays.asList(lazyTypes), cipher, encrypted);

					spine = new PageTurnerSpine(book);
					
					fileDir = fileName.replace(".epub", "/");
					
					fileDir = getResourcePath(fileDir);
					
					setBook(book);
					
					CacheManager.cacheManager().addToCache(
	   						productId,
			 				book);
					
					loadFirstResource();

		}
	
		} catch (Exception e) {

		if (!StringUtils.isBlank(e.getMessage())) {
			Log.e("ContentViewActivity", e.getMessage());
			}
		}
	}

	public int getOffSet() {
		return offSet;
	}

	public void setOffSet(int offSet) {
		this.offSet = offSet;
	}

	public boolean isKeepPageReflowable() {
		return keepPageReflowable;
	}

	public void setKeepPageReflowable(boolean keepPageReflowable) {
		this.keepPageReflowable = keepPageReflowable;
	}

	// Parses a fixed-layout book in the background behind a progress dialog, then caches the
	// result and shows the first resource on the UI thread.
	public class ProgressTask extends AsyncTask<Void, Void, Book> {

		private LannelorProgressDialog progress;

		private ContentViewActivity activity;
		private String fileName;

		public ProgressTask(ContentViewActivity contentActivity, String fileName) {
			super();
			activity = contentActivity;
			this.fileName = fileName;
		}


		@Override
		public void onPreExecute() {
			progress = LannelorProgressDialog.show(
					activity,
					null,
					null,
					true,
					false
			);
		}

		@Override
		public Book doInBackground(Void... unused)
		{
			try
			{
				// The book, spine and content directory fields are set here on the background
				// thread; null is returned for a blank file name or a failed parse.
				if (!StringUtils.isBlank(fileName)) {

					MediaType[] lazyTypes = { 
							MediatypeService.CSS,
							MediatypeService.GIF,
							MediatypeService.JPG,
							MediatypeService.PNG,
							MediatypeService.SVG,
							MediatypeService.OPENTYPE,
							MediatypeService.TTF,
							MediatypeService.XPGT,
							MediatypeService.M4V,
							MediatypeService.OGG,
							MediatypeService.MP3,
							MediatypeService.MP4,
							MediatypeService.SMIL,
							MediatypeService.XPGT,
							MediatypeService.PLS};


					book = new EpubReader().readEpubLazyFixedLayout(fileName,
							"UTF-8", Arrays.asList(lazyTypes), cipher, encrypted);

					spine = new PageTurnerSpine(book);

					fileDir = fileName.replace(".epub", "/");
					fileDir = getResourcePath(fileDir);

					return book;
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ContentViewActivity", e.getMessage());
				}	
			}
			return null;
		}

		@Override
		public void onPostExecute(final Book book)
		{
			try
			{
				if (progress != null)
				{
					progress.dismiss();
				}

				// The book is cached and rendered even when it is null; any exception from caching
				// or loading is caught and logged.
				try
				{
					activity.setBook(book);

					CacheManager.cacheManager().addToCache(
							productId,
							book);

					activity.loadFirstResource();
				}
				catch (Exception e)
				{
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("ContentViewActivity", e.getMessage());
					}
				}
			}
			catch (Exception e)
			{
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e("ContentViewActivity", e.getMessage());
				}
			}
		}
	}
}
