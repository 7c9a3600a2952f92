/*
 * Hosts a browser for one video site and lets the user download .mp4 files found in the page being
 * viewed. On start, a background task reads the first line of the home page and sets blockSearch,
 * which the WebViewClient uses to stop loads of Google pages. The button starts FetchVideoTask,
 * whose background step calls parseVideoLinks to fill linkAdapter and labelAdapter from the
 * current page's HTML. Its post-execute step then calls showDownloadDialog, which reads those same
 * adapters by matching position. Picking an entry queues the file with DownloadManager into the
 * public Downloads folder and shows an ad.
 */
package bridazo.hdvideos.bestvideos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class VideoBash extends AppCompatActivity {

	BroadcastReceiver receiver;
	URLConnection connection = null;
	InputStreamReader reader = null;
	BufferedReader pageReader = null;
	/**
	 * Filled by parseVideoLinks on a worker thread and read by showDownloadDialog on the UI
	 * thread; the URL at position i in linkAdapter belongs to the label at position i in
	 * labelAdapter.
	 */
	ArrayAdapter<String> linkAdapter = null, labelAdapter = null;
	WebView webView = null;
	long downloadId;
	boolean initialLoad = true;
	boolean loadingFlag = false;
	boolean finishedFlag = false;
	String sampleText = "test";
	private StartAppAd startAppAd = new StartAppAd(this);
	DownloadManager downloadManager;
	int adCount = 1;
	/**
	 * Set by StatusCheckTask from the first line of the home page: "no" makes it true and "yes"
	 * makes it false, while any other line or a failed read leaves it unchanged.
	 */
	boolean blockSearch = false;
	int counter = 0;
	private SharedPreferences prefs;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videobash);

		StartAppSDK.init(VideoBash.this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);

		new StatusCheckTask().execute();

		webView = findViewById(R.id.webView);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("url1", url);

				if (blockSearch) {
					if (url.contains("www.google.com"))
						webView.stopLoading();
				}
			}

			public void onPageFinished(WebView view, String url) {
				Log.i("url2", url);
				// The action bar title follows the title of each finished page, and the download
				// button later trims this same title.
				setTitle(webView.getTitle());
				super.onPageFinished(view, url);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

		});

		webView.setWebChromeClient(new WebChromeClient() {

		});

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		webView.loadUrl("http://www.videobash.com");
		webView.setInitialScale(2);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		Button button = findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String title = webView.getTitle();
				try {
					// Drops the last ten characters of the page title, so a 25-character title
					// keeps its first 15. A null title or one shorter than ten throws, the
					// exception is caught, and the title is passed on unchanged.
					title = title.substring(0, title.length() - 10);
					Log.i("title", title);
				} catch (Exception e) {

				}
				// Passes the URL currently shown, so the fetch downloads that page again over its
				// own connection. The empty Activity array only satisfies the raw AsyncTask
				// signature.
				new FetchVideoTask(webView.getUrl(),
						title, VideoBash.this).execute(new Activity[0]);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	public String parseVideoLinks(String pageUrl, String pageTitle) {
		try {
			// Fresh adapters per fetch, made before connecting, so links from an earlier page never
			// carry over into this dialog, even when this fetch fails.
			linkAdapter = new ArrayAdapter<String>(VideoBash.this,
					android.R.layout.simple_list_item_activated_1);
			labelAdapter = new ArrayAdapter<String>(VideoBash.this,
					android.R.layout.simple_list_item_activated_1);

			// Runs on the FetchVideoTask worker thread. Any failure here or while reading is
			// caught at the bottom, which keeps whatever links were added up to that point.
			connection = (HttpURLConnection) new URL(pageUrl).openConnection();
			connection.connect();
			InputStreamReader streamReader = new InputStreamReader(
					(InputStream) connection.getContent());
			BufferedReader lineReader = new BufferedReader(streamReader);
			String htmlString = "-";

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

				}

			});
			String link;
			// htmlString starts as "-" only so that the loop is entered. readLine returns null at
			// the end of the stream, and that ends the loop.
			while (htmlString != null) {
				htmlString = lineReader.readLine();
				if (htmlString != null) {

					Log.i("funnyordie", htmlString);

					if (htmlString.contains(".mp4")) {

						try {
							// the link is the quoted value around ".mp4"
							int index = htmlString.indexOf(".mp4");
							// Takes the first quote after ".mp4" as the end and the last quote
							// before it as the start, so only the first .mp4 per line is read;
							// relative and scheme-less links are resolved against the page.
							int end = htmlString.indexOf("\"", index);
							// Take the line <source src="/v/clip.mp4?x=1&amp;y=2">. The start is
							// the quote before src's value and the end is the quote after it, so
							// the link is /v/clip.mp4?x=1&amp;y=2, which becomes
							// /v/clip.mp4?x=1&y=2 once "amp;" is removed. With no closing quote,
							// end is -1, the substring throws, and the line is skipped. With no
							// opening quote, the link starts at column 0.
							link = htmlString.substring(
									htmlString.lastIndexOf("\"", index) + 1,
									end).replace("amp;", "");
							// Resolves the link against the connection's final URL, so a path
							// beginning with / takes the page's scheme and host, while an absolute
							// link is kept as it is.
							link = new URL(connection.getURL(), link).toString();
							Log.i("funnyordie2", link);
							linkAdapter.add(link);
							// Every link gets the same label, so the dialog shows one identical
							// entry for each .mp4 line found, repeats included.
							labelAdapter.add("Download Mp4 - 360p");
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

			}
			lineReader.close();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

				}

			});

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The return value is ignored by fetchVideoLinks; the results reach the dialog only
		// through the two adapter fields.
		return "";
	}

	public void showDownloadDialog(final String title) {
		AlertDialog.Builder alert = new AlertDialog.Builder(VideoBash.this);
		alert.setIcon(R.mipmap.ic_launcher);
		alert.setTitle(title);
		try {
			// parseVideoLinks creates both adapters before it connects, so a failed fetch leaves
			// them empty.
			if (labelAdapter.getCount() == 0)
				labelAdapter.add("No Videos Found");
		} catch (Exception e) {
			e.printStackTrace();
		}
		alert.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		// Rows come from labelAdapter, and the tapped position selects the URL at the same
		// position in linkAdapter.
		alert.setAdapter(labelAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the "No Videos Found" entry has no link behind it
				if (which >= linkAdapter.getCount()) {
					dialog.dismiss();
					return;
				}

				final String url = linkAdapter.getItem(which);
				Log.i("selected link", linkAdapter.getItem(which));
				downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

				Uri uri = Uri.parse(url);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setDescription("Saving in Downloads Folder");
				request.setTitle(title);
				// The file name is the trimmed title with slashes replaced, so a title of a/b is
				// saved as a_b.mp4 in Downloads. A null title gives null.mp4 because string
				// concatenation prints null.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
						toFileName(title) + ".mp4");

				request.setVisibleInDownloadsUi(true);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// enqueue returns at once while the system service does the transfer; the
				// notification stays visible after it completes.
				downloadId = downloadManager.enqueue(request);

				Log.i("dir", Environment.getExternalStorageDirectory()
						+ "/Download/");
				// Each queued download shows the ad that is loaded, then loads another for the
				// next call.
				startAppAd.showAd(); // show the ad
				startAppAd.loadAd();

				(Toast.makeText(VideoBash.this,
						"Download Started, Check the Status bar!!",
						Toast.LENGTH_LONG)).show();
				(Toast.makeText(VideoBash.this,
						"Download Started, Check the Status bar!!",
						Toast.LENGTH_LONG)).show();

			}
		});

		alert.show();
	}

	private static String toFileName(String name) {
		if (name == null)
			return null;
		// Only the two path separators are replaced; every other character passes through
		// unchanged.
		return name.replace('/', '_').replace('\\', '_');
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {

			// The settings item reloads the page by loading its current URL again.
			webView.loadUrl(webView.getUrl());
			return true;
		} else if (id == R.id.action_settings1) {

			openFolder();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		Log.i("resume", "");
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Any exception from unregistering, such as for a receiver that was never registered,
			// is ignored.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
			// Back walks the WebView history first and reaches exitApp only when there is no page
			// to go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				exitApp();
			}
	}

	public void openFolder() {
		Log.i("folder", "folder");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		// Points the chooser at the Downloads path under external storage, with a video MIME type.
		intent.setDataAndType(
				Uri.parse(Environment.getExternalStorageDirectory()
						+ "/Download/"), "video/*");

		startActivity(Intent.createChooser(intent, "Open folder"));
	}

	public void exitApp() {
		prefs = getSharedPreferences(getPackageName(),
			    MODE_PRIVATE);
		// The activity finishes and shows an ad only when the "rated" preference is false or
		// missing. When it is true, pressing back on the first page does nothing.
		if (!prefs.getBoolean("rated", false)) {
			finish();
			startAppAd.showAd(); // show the ad
			startAppAd.loadAd();
		}
	}

	/**
	 * fetchStatus runs on a worker thread and loadHomePage then runs on the UI thread, both with
	 * raw AsyncTask types.
	 */
	class StatusCheckTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchStatus(params);
		}

		@Override
		protected void onPostExecute(Object obj) {

			// fetchStatus always returns null, so loadHomePage gets null and decides from the
			// blockSearch field instead.
			loadHomePage((String) obj);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String fetchStatus(Object... params) {
			try {
				String status = "";
				String homeUrl = "http://www.videobash.com";
				URLConnection statusConnection = new URL(homeUrl)
						.openConnection();
				pageReader = new BufferedReader(new InputStreamReader(
						statusConnection.getInputStream()));
				// Only the first line of the response is compared. An empty body gives null, which
				// throws on equals, is caught, and leaves blockSearch as it was.
				status = pageReader.readLine();
				pageReader.close();
				if (status.equals("yes"))
					blockSearch = false;

				else if (status.equals("no"))
					blockSearch = true;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		protected void loadHomePage(String status) {
			super.onPostExecute(status);
			try {
				// When search is not blocked, the home page is loaded again on top of the load
				// onCreate already started.
				if (!blockSearch)
					webView.loadUrl("http://www.videobash.com");
			} catch (Exception e) {

			}

		}

	}

	/**
	 * Holds the page URL and title captured at click time, plus a spinner dialog that is shown
	 * while parseVideoLinks runs.
	 */
	class FetchVideoTask extends AsyncTask {

		String url, title;
		ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchVideoLinks((Activity[]) params);
		}

		@Override
		protected void onPostExecute(Object obj) {

			onFetchFinished((Activity) obj);

		}

		public FetchVideoTask(String url, String title, Activity activity) {
			this.url = url;
			this.title = title;
			progressDialog = new ProgressDialog(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("Fetching Video...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			// Back can close the spinner, but that does not cancel the task, so the download
			// dialog still appears when the fetch ends.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected Activity fetchVideoLinks(Activity... params) {
			VideoBash.this.parseVideoLinks(url, title);

			// Returns null, so onFetchFinished receives a null activity and works through the
			// enclosing VideoBash instead.
			return null;

		}

		protected void onFetchFinished(Activity activity) {
			super.onPostExecute(activity);

			// Builds the dialog from the adapters that parseVideoLinks has just filled, before the
			// spinner is dismissed.
			VideoBash.this.showDownloadDialog(title);

			progressDialog.dismiss();

			Log.d("Check", "post exe");

		}

	}

}
