/*
 * Shows HTML content in one of two modes chosen in onCreate: a single WebView driven by the
 * intent's data URI (external URL, local HTML file or local image), or a ViewPager of intro
 * screens whose filenames arrive as a string array extra. Local HTML is read through FileManager's
 * auto-updating preloaded files, and its relative href and src attributes are rewritten to point
 * at the on-device copies before it is loaded with a base URL. Both WebView setups share the
 * failure dialog, and the single view can also prompt for HTTP sign-in. CookieSyncManager is
 * created in onCreate before any page loads, then synced when pages finish and on destroy.
 */
package com.cyvara.android.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.DataManagement.PreloadedFile;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaApplication;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity for viewing all HTML content, including the html version of intro screens
 */
public class HTMLContentActivity extends CyvaRaActivity {
	public static final String LOG_TAG = "HTML_ACTIVITY";
	private static final boolean LOCAL_LOG = AppState.LOGGING;

	/**
	 * "title" also names the query parameter read from the data URI for the action bar title or
	 * the image heading.
	 */
	public static final String TITLE_EXTRA = "title";
	public static final String LOCAL_FILENAME_EXTRA = "localFilename";
	public static final String EXTERNAL_URL_EXTRA = "externalUrl";
	public static final String INTRO_SCREENS_EXTRA = "introScreens";

	/**
	 * Filled by parseQueryOptionsandLoadFromUri; mTitle becomes null when the URI has no title
	 * parameter, which loadLocalImage checks for.
	 */
	private String mTitle = "", mLocalFilename = "", mExternalUrl = "";

	/**
	 * Holds the position of the page most recently instantiated, which the pager may create ahead
	 * of the page actually on screen.
	 */
	public static int sCurrentPosition;

	private LayoutInflater mInflater;
	private ViewPager mViewPager;
	private IntroPagerAdapter mPagerAdapter;

	private String[] mIntroScreenFilenames;
	/**
	 * Page count comes from AppState.introScreenCount(), not from the array length, so
	 * instantiateItem relies on the array holding at least this many filenames.
	 */
	private int mIntroScreenCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "HTMLContentActivity Started!");

		setContentView(R.layout.html);

		CookieSyncManager.createInstance(getBaseContext());

		// All setup below runs only when this call returns false.
		if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {

			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// URI routes are tried first; the extras are consulted only when no URI route loaded
			// any content.
			if (!parseQueryOptionsandLoadFromUri(getIntent().getData())) {
				// Look for what is in the bundle in order to determine if this is
				// the intro screens
				// or a single page of html

				Bundle bundle = getIntent().getExtras();

				// The intro pager is built only when this extra is present; otherwise neither the
				// pager nor the single-view layout is made visible.
				if (bundle.get(INTRO_SCREENS_EXTRA) != null) {
					Log.d(LOG_TAG, "Bundle included introScreens!");
					logPageViewInAnalytics("IntroScreens", "true");
					mIntroScreenFilenames = (String[]) bundle.get(INTRO_SCREENS_EXTRA);
					mIntroScreenCount = AppState.introScreenCount();
					Log.d(LOG_TAG, "IntroScreenArray Count: " + mIntroScreenFilenames.length + " and AppState IntroSceenCount: " + AppState.introScreenCount());

					// get new inflater and pager adapter
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					mPagerAdapter = new IntroPagerAdapter();

					// setup ViewPager
					mViewPager = (ViewPager) findViewById(R.id.html_viewpager);
					mViewPager.setVisibility(View.VISIBLE);
					// The adapter must be created and the pager found before this call, because
					// the pager starts instantiating pages from the adapter straight away.
					mViewPager.setAdapter(mPagerAdapter);
				}
			}
		}
	}

	// Override of Adapter for use with the Intro ViewPager
	private class IntroPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mIntroScreenCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated layout itself as the page key, so an identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {
			Log.d(LOG_TAG, "InstantiateItem called with position: " + position);

			Log.d(LOG_TAG, "changeView called!");
			Log.d(LOG_TAG, "Current position on changeView: " + position);
			Log.d(LOG_TAG, "mViewPager.getCurrentItem(): " + mViewPager.getCurrentItem());
			Log.d(LOG_TAG, "Intro Screen Count: " + AppState.introScreenCount());

			String filename = mIntroScreenFilenames[position];
			AnalyticsManager.countEvent("IntroScreen", "IntroContent", filename);

			View layout;
			layout = mInflater.inflate(R.layout.intro_content, null);

			WebView content = (WebView) layout.findViewById(R.id.intro_view_content);
			ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.intro_content_progressbar);
			initIntroWebView(content, progressBar);

			if (position > 0) {
				Log.d(LOG_TAG, "Previous button should be shown/working");
				Button previousButton = (Button) layout.findViewById(R.id.intro_previous_button);
				previousButton.setVisibility(View.VISIBLE);
				previousButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(LOG_TAG, "Previous Button Clicked!");
						AnalyticsManager.countEvent("IntroScreenBackButton");
						// position is final and captured, so each button moves relative to the
						// page it was built on.
						mViewPager.setCurrentItem(position - 1);
					}
				});
			}

			// if we should be showing the continue button
			if (position == mIntroScreenCount - 1) {
				Log.d(LOG_TAG, "Continue Button should now be visible!");
				Button continueButton = (Button) layout.findViewById(R.id.intro_continue_button);
				continueButton.setVisibility(View.VISIBLE);
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(LOG_TAG, "Continue Button Clicked!");
						AnalyticsManager.countEvent("IntroScreenLastButton");

						// Opens the menu URL from the app config and finishes this activity, so
						// Back does not return to the intro screens.
						Uri menuUri = Uri.parse(AppState.appConfig.menu.url);
						HTMLContentActivity.this.startActivity(TWUtilities.getTWIntentForUri(menuUri));
						HTMLContentActivity.this.finish();
					}
				});
				// otherwise show the next button
			} else {
				Log.d(LOG_TAG, "Next Button should now be shown!");
				Button nextButton = (Button) layout.findViewById(R.id.intro_next_button);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsManager.countEvent("IntroScreenNextButton");
						mViewPager.setCurrentItem(position + 1);
					}
				});
			}

			loadLocalPage(filename, content);

			// set the id for updating from other objects
			content.setId(position);
			sCurrentPosition = position;

			((ViewPager) collection).addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}

	/**
	 * Routes on the URI authority: "externalhtml" loads the url parameter; "html" prefers the file
	 * parameter, then url, then the first path segment as a local filename; "image" needs the file
	 * parameter. For example, an "html" URI with path /about and no query loads the local file
	 * about, which loadLocalPage turns into about.html. Returns false when there is no data, the
	 * authority is unknown, or an image URI has no file parameter.
	 */
	private boolean parseQueryOptionsandLoadFromUri(Uri uri) {

		if (getIntent().getData() != null) {

			String authority = uri.getAuthority();
			mTitle = uri.getQueryParameter(TITLE_EXTRA);

			Log.i(LOG_TAG, "Authority is: " + authority);

			if (authority.equals("externalhtml")) {
				mExternalUrl = uri.getQueryParameter("url");
				// Whitespace is trimmed before loading; the url parameter is assumed present for
				// this authority.
				mExternalUrl = mExternalUrl.trim();
				loadExternalPage(mExternalUrl, initSingleWebView());
				return true;
			} else if (authority.equals("html")) {
				if (uri.getQueryParameter("file") != null) {
					mLocalFilename = uri.getQueryParameter("file");
					loadLocalPage(mLocalFilename, initSingleWebView());
					return true;
				} else if (uri.getQueryParameter("url") != null) {
					mExternalUrl = uri.getQueryParameter("url");
					mExternalUrl = mExternalUrl.trim();
					loadExternalPage(mExternalUrl, initSingleWebView());
					return true;
				} else {// just try to load the local file as the authority
					mLocalFilename = uri.getPathSegments().get(0);
					loadLocalPage(mLocalFilename, initSingleWebView());
					return true;
				}
			} else if (authority.equals("image")) {
				if (uri.getQueryParameter("file") != null) {
					mLocalFilename = uri.getQueryParameter("file");
					loadLocalImage(mLocalFilename, initSingleWebView(), mTitle);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shows the single-view layout, installs the page and progress clients, enables zoom,
	 * JavaScript and DOM storage, sets the action bar title and returns the view. It is called
	 * exactly once on each loading branch.
	 */
	private WebView initSingleWebView() {
		findViewById(R.id.html_single_webview_layout).setVisibility(View.VISIBLE);

		final WebView singleWebView = (WebView) findViewById(R.id.html_single_webview);

		singleWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// http, https and file URLs stay inside this WebView; anything else, such as
				// mailto or tel, is handed to an intent built by TWUtilities. Returning true stops
				// the WebView from loading the URL itself.
				if (url != null && (url.startsWith("http") || url.startsWith("file"))) {
					view.loadUrl(url);
				} else {
					// Otherwise allow the OS to handle it
					view.getContext().startActivity(TWUtilities.getTWIntentForUri(Uri.parse(url)));
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// check for a password protected page
				if (errorCode == 401) {
					promptForSignIn(singleWebView, failingUrl, null);
				} else {
					AnalyticsManager.countEvent("URL Failed to Load", "URL", failingUrl);
					showPageLoadingFailed("Unable to load the page. Please check your internet connection");
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// Passes an empty URL because the handler, not a reload, carries the credentials
				// in this path.
				promptForSignIn(singleWebView, "", handler);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.html_single_webview_progressbar);

				// The page is revealed and the progress bar hidden only once loading finishes;
				// cookies are then synced so a sign-in session persists.
				singleWebView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				CookieSyncManager.getInstance().sync();
			}
		});

		singleWebView.setWebChromeClient(new WebChromeClient() {
			// The progress bar is looked up once, when the client is created, and reused for every
			// progress update.
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.html_single_webview_progressbar);

			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				return super.onJsAlert(view, url, message, result);
			}

		});

		singleWebView.getSettings().setBuiltInZoomControls(true);
		singleWebView.getSettings().setJavaScriptEnabled(true);
		singleWebView.getSettings().setDomStorageEnabled(true);

		setActionBarTitle(mTitle);

		// helps avoid focus issues with forms
		singleWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		return singleWebView;

	}

	/**
	 * Credentials go one of two ways: with a handler (an HTTP auth request) they are passed to
	 * handler.proceed; without one (a 401 error) they are stored for the URL's host under the
	 * realm "Realm Text" and the URL is reloaded. Cancel cancels any handler, counts the event and
	 * shows the failure dialog.
	 */
	private void promptForSignIn(final WebView webView, final String urlBeingLoaded, final HttpAuthHandler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HTMLContentActivity.this);

		LayoutInflater inflater = getLayoutInflater();
		builder.setTitle("Log In Required");
		builder.setMessage("Please enter your username and password to log in:");

		final View dialogEntryView = inflater.inflate(R.layout.dialog_signin, null);

		builder.setView(dialogEntryView).setPositiveButton("Log In", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Uri uri = Uri.parse(urlBeingLoaded);

				EditText usernameEditText = (EditText) dialogEntryView.findViewById(R.id.dialog_signin_username);
				EditText passwordEditText = (EditText) dialogEntryView.findViewById(R.id.dialog_signin_password);
				if (handler != null) {
					handler.proceed(usernameEditText.getText().toString(), passwordEditText.getText().toString());
				} else {
					webView.setHttpAuthUsernamePassword(uri.getHost(), "Realm Text", usernameEditText.getText().toString(), passwordEditText.getText().toString());
					webView.loadUrl(urlBeingLoaded);
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (handler != null) handler.cancel();
				AnalyticsManager.countEvent("URL Authentication Cancelled", "URL", urlBeingLoaded);
				showPageLoadingFailed("Authentication has been cancelled, unable to load the page.");
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void initIntroWebView(final WebView webView, final ProgressBar progressBar) {
		

		// The action bar is hidden each time an intro page is set up, so the intro screens always
		// run full screen.
		getSupportActionBar().hide();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// When this AppState flag is set, links open outside the app through ACTION_VIEW;
				// otherwise they load inside the same intro page.
				if (AppState.introScreenLinksLaunchBrowser) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				showPageLoadingFailed("Unable to load the page. Please check your internet connection");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);


				CookieSyncManager.getInstance().sync();
			}
		});

		// Each intro page updates its own progress bar, passed in by the adapter.
		webView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}
		});

	}

	/**
	 * Cancellable alert whose OK button only dismisses it; the page area is left as it was.
	 */
	private void showPageLoadingFailed(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HTMLContentActivity.this);

		builder.setCancelable(true);
		builder.setTitle("Page Cannot be Loaded");
		builder.setInverseBackgroundForced(true);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setMessage(message);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void loadExternalPage(String url, WebView webView) {
		logPageViewInAnalytics("HTML WebLink", url);
		webView.loadUrl(url);
		// The transparent background lets the activity layout show behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
	}

	// loads a local html file, pointing its relative links at the file locations on the device
	private void loadLocalPage(String filename, WebView webView) {
		logPageViewInAnalytics("Local HTML File", filename);

		AutoUpdatingPreloadedFile htmlFile;

		// A name without ".html" gets it appended, so "about" becomes "about.html"; any name that
		// already contains ".html" anywhere is kept as it is.
		if (!filename.contains(".html"))
			filename = filename + ".html";

		htmlFile = FileManager.autoUpdatingPreloadedFile(filename, AppState.serverFullURL, false);
		String html;
		byte[] htmlFileContents;

		try {
			htmlFileContents = htmlFile.data();
			// Null data means the file was not found: a not-found dialog is shown and the WebView
			// is left empty; an IOException shows the network failure dialog instead.
			if (htmlFileContents == null) { // not found
				PreloadedFile.showFileNotFoundDialog(getApplicationContext());
				return;
			}

			html = new String(htmlFile.data());
		} catch (IOException e) {
			showPageLoadingFailed("Unable to load the page. Please check your internet connection");
			return;
		}

		String baseUrl;
		String urlToFile = htmlFile.preloadedFile.getSystemUrlToFile();
		int lastSlash = urlToFile.lastIndexOf("/");

		// The base URL is the file's URL up to and including its last slash, e.g.
		// ".../files/page.html" gives ".../files/"; with no slash at all, lastIndexOf returns -1
		// and the base is empty.
		baseUrl = urlToFile.substring(0, lastSlash + 1);
		html = fixRelativeLinks(html, baseUrl);

		// Set the base url of the WebView
		if (AppState.LOGGING)
			Log.i(LOG_TAG, "Loading local html page: " + html);
		if (AppState.LOGGING)
			Log.i(LOG_TAG, "Base URL: " + baseUrl);
		// Loading with the file's directory as base lets the rewritten relative links resolve
		// against the on-device folder.
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "about:blank");
		webView.setBackgroundColor(Color.TRANSPARENT);// transparent background
	}

	/**
	 * A working copy, when one exists, is used with a base of the external storage directory when
	 * storage is mounted, or the internal files directory otherwise; without one, the preloaded
	 * asset path is used with the asset base. The page is a bare body with an optional
	 * HTML-escaped title heading above the image.
	 */
	private void loadLocalImage(String filename, WebView webView, String title) {
		AutoUpdatingPreloadedFile imageFile;
		String source;
		String html;
		String baseUrl;

		imageFile = FileManager.autoUpdatingPreloadedFile(filename, AppState.serverFullURL, false);
		if (imageFile.preloadedFile.workingFileExists()) {
			source = imageFile.preloadedFile.workingPath();
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				baseUrl = "file://" + PreloadedFile.CYVARA_EXTERNAL_STORAGE_DIRECTORY;
			} else {
				baseUrl = "file://" + CyvaRaApplication.getContext().getFilesDir().getAbsolutePath() + "/";
			}
		} else {
			source = imageFile.preloadedFile.preloadedPath();
			baseUrl = "file:///android_asset/";
		}

		html = "<body>";
		if (title != null && !title.equals(""))
			html += "<h2>" + TextUtils.htmlEncode(title) + "</h2>";
		html += "<img src=\"" + source + "\"/></body>";

		// Set the base url of the WebView
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", "about:blank");
		webView.getSettings().setBuiltInZoomControls(true);

	}

	/**
	 * Parses the page with Jsoup, rewrites every href and src attribute through fixLinksInElement,
	 * and returns the serialized document. The pattern matches the text after the last slash, i.e.
	 * the final path segment.
	 */
	private String fixRelativeLinks(String html, String baseUrl) {
		// load up the html document
		Document doc = Jsoup.parse(html);

		// fix all html links
		Elements elements = doc.select("[href]");
		Pattern regEx = Pattern.compile("[^/]*$");
		for (Element element : elements) {
			fixLinksInElement(element, "href", regEx, baseUrl);
		}

		elements = doc.select("[src]");
		for (Element element : elements) {
			fixLinksInElement(element, "src", regEx, baseUrl);
		}

		// return the document html
		html = doc.html();
		if (LOCAL_LOG)
			Log.i(LOG_TAG, "Page html is: " + html);

		return html;

	}

	/**
	 * Only relative values are changed. The last path segment is looked up as a preloaded file,
	 * and its system URL is made relative to the base URL when it contains it. For example,
	 * "img/logo.png" looks up "logo.png"; if that resolves to base + "logo.png", the attribute
	 * becomes "logo.png", and otherwise it becomes the full system URL.
	 */
	private void fixLinksInElement(Element element, String attribute, Pattern regEx, String baseUrl) {
		String href = element.attr(attribute);
		Uri uri = Uri.parse(href);

		// fix only relative links (otherwise we might mess up mail/intent/http/tel/sms links)
		if (!uri.isAbsolute()) {
			Matcher regExMatcher = regEx.matcher(href);
			// find() always succeeds, since the pattern can match an empty string; a value ending
			// in "/" yields an empty filename.
			regExMatcher.find();
			String localFileName = regExMatcher.group();
			PreloadedFile localFile = FileManager.preloadedFile(localFileName);
			String systemUrl = localFile.getSystemUrlToFile();

			if (systemUrl.indexOf(baseUrl) != -1) {// returns -1 if not found
				int indexToRelative = systemUrl.indexOf(baseUrl) + baseUrl.length(); // start of the path relative to the base url
				systemUrl = systemUrl.substring(indexToRelative, systemUrl.length());
			}

			element.attr(attribute, systemUrl);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A final sync writes any cookies set since the last page finished.
		CookieSyncManager.getInstance().sync();
	}
}
