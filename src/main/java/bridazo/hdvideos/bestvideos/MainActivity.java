/*
 * Browses the web in an embedded WebView and, on a button press, sends the current page URL to an
 * external extraction page. It then scrapes the returned HTML for download links and their labels,
 * and lets the user queue one with DownloadManager. At startup a background check reads one line
 * from a remote request and, unless that line is "no", loads YouTube and leaves youtube.com
 * navigation allowed. VideoFetchTask runs fetchLinks off the UI thread to fill the two shared
 * adapters, then showDownloadDialog reads them on the UI thread. Back walks the WebView history
 * and, at its root, may close the activity with an ad.
 */
package bridazo.hdvideos.bestvideos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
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
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends AppCompatActivity {
    /**
     * Id returned by DownloadManager.enqueue for the most recent download picked in the dialog;
     * each new pick overwrites it.
     */
    long downloadId;
    URLConnection connection = null;
    InputStreamReader reader = null;

    BufferedReader bufferedReader = null;
    /**
     * Parallel lists filled by fetchLinks: entry i of linkAdapter is the URL behind label i of
     * labelAdapter, as long as both scraping passes find the same entries. Both are replaced on
     * every fetch.
     */
    ArrayAdapter<String> linkAdapter = null;
    ArrayAdapter<String> labelAdapter = null;
    DownloadManager downloadManager;
    WebView webView = null;
    boolean ready = true;
    boolean rated = false;
    boolean flagT = false;
    String testValue = "test";
    private StartAppAd startAppAd = new StartAppAd(this);
    int version = 1;
    BroadcastReceiver receiver;
    private SharedPreferences prefs;
    /**
     * Set by the startup check in ConnectionCheckTask. While it is true, pages on youtube.com are
     * stopped as they start loading, and YouTube is not loaded at launch.
     */
    boolean youtubeBlocked=false;
    int counter=0;


    @SuppressWarnings("deprecation")
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);

        // Its result arrives in onPostExecute on the main thread, which only runs after onCreate
        // returns, so webView is assigned by then. The YouTube load there replaces the first page
        // loaded below.
        new ConnectionCheckTask().execute();
        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("url1",url);

                // This check runs on every navigation, including links followed inside a page, not
                // only on the first load.
                if (youtubeBlocked && url.contains("youtube.com")) {
                    webView.stopLoading();
                }

            }



            public void onPageFinished(WebView view, String url) {
                Log.i("url2",url);
                // The action bar shows the page title, which the download button later reuses for
                // the dialog title and the file name.
                setTitle(webView.getTitle());

                super.onPageFinished(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.loadUrl("https://www.google.com");
        webView.setInitialScale(2);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);


        Button button = findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String title = webView.getTitle();
                try {

                    // Drops the last 10 characters, the length of a suffix such as " - YouTube":
                    // "Cat clip - YouTube" becomes "Cat clip". A null title, or one shorter than
                    // 10 characters, throws; the exception is swallowed and the title is kept
                    // unchanged.
                    title = title.substring(0, title.length() - 10);
                    Log.i("title", title);
                } catch (Exception e) {

                }
                // The current page URL is encoded into a query parameter. The task shows a
                // spinner, scrapes on a background thread, then opens the choice dialog.
                new VideoFetchTask("http://keepvid.com/?url=" + Uri.encode(webView.getUrl()), title, MainActivity.this).execute();

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Runs on VideoFetchTask's background thread. It replaces both adapters, reads the response
     * line by line, and scrapes each line containing <div class="j starting from "Full Video". If
     * that text is absent, the failed substring ends the whole read. Failures are only logged, and
     * the return value is always an empty string, so callers read the results from the adapters.
     */
    public String fetchLinks(String urlStr, String title) {
        try {
            linkAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1);
            labelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1);

            connection = new URL(urlStr).openConnection();
            connection.connect();
            InputStreamReader isreader = new InputStreamReader((InputStream) connection.getContent());
            BufferedReader bReader = new BufferedReader(isreader);
            String str = "-";


            while (str != null) {
                str = bReader.readLine();
                if (str != null && str.contains("<div class=\"j")) {
                    Log.d("html", str);
                    str = str.substring(str.indexOf("Full Video"));

                    int searchFrom = 1;
                    // First pass collects the links; it ends when no further "--" marker is found
                    try {

                        // The loop has no exit test. When indexOf finds no more markers it returns
                        // -1, startIndex becomes -10 and substring throws, which passes control to
                        // the catch below, where the second pass runs.
                        while (true) {

                            final int markerIndex = str.indexOf("--", searchFrom);
                            // Each link is taken to begin 9 characters before its "--" marker and
                            // to end at the next double quote. With a marker at 40, the link
                            // starts at 31 and the next search starts at 46.
                            final int startIndex = markerIndex - 9;
                            final int linkEnd = str.indexOf("\"", markerIndex);

                            String link = str.substring(startIndex, linkEnd);
                            // A link that lacks the leading "h" gets one prepended, so a slice
                            // starting with "ttp" becomes "http...".
                            if (!link.startsWith("http")) {
                                link = "h" + link;
                            }
                            Log.d("htmlL", link);

                            linkAdapter.add(link);

                            searchFrom = markerIndex + 6;

                        }
                    } catch (Exception e) {
                        // The first pass always ends by throwing, so this catch is the normal path
                        // to the label pass, which rescans the same line from the start.
                        e.printStackTrace();

                        // Second pass collects the label and resolution shown for each link
                        int labelSearchFrom = 1;
                        try {

                            while (true) {
                                final int markerIndex = str.indexOf("--", labelSearchFrom);
                                if (markerIndex < 0) {
                                    break;
                                }
                                final int startIndex = markerIndex - 9;
                                final int linkEnd = str.indexOf("\"", markerIndex);
                                labelSearchFrom = markerIndex + 6;
                                final int nextMarkerIndex = str.indexOf("--", labelSearchFrom);
                                final int endIndex = nextMarkerIndex < 0 ? str.length() : nextMarkerIndex - 9;

                                // Text between the end of this link and 9 characters before the
                                // next marker, or the end of the line after the last link, holds
                                // that link's label markup.
                                final String labelMarkup = str.substring(linkEnd, endIndex);
                                Log.d("htmlN", labelMarkup);

                                String resolution = "";

                                // The label starts 8 characters after the first "alt=" and ends at
                                // the first "</span>". If either search fails, substring can
                                // throw, which ends the pass and leaves later links without
                                // labels.
                                String label = labelMarkup.substring(labelMarkup.indexOf("alt=") + 8, labelMarkup.indexOf("</span>"));
                                if (labelMarkup.contains("width:50px")) {
                                    // The resolution is the text from 13 characters after
                                    // "width:50px" up to the next "</span>". It stays empty when
                                    // that style is absent.
                                    resolution = labelMarkup.substring(labelMarkup.indexOf("width:50px") + 13, labelMarkup.indexOf("</span>", (labelMarkup.indexOf("width:50px") + 13)));
                                }
                                Log.d("htmlN", resolution);
                                // Html.fromHtml turns markup and entities in both pieces into
                                // plain text before they are joined as "label - resolution".
                                labelAdapter.add(Html.fromHtml(label).toString() + " - " + Html.fromHtml(resolution).toString());

                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    }

                }


            }
            bReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Replaces forward and back slashes with underscores so the title stays one path segment:
     * "a/b\c" becomes "a_b_c". A null name becomes the text "null".
     */
    private static String toFileName(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_');
    }

    /**
     * Called on the UI thread after fetchLinks. The dialog lists labelAdapter's entries and maps a
     * tapped index to the same index in linkAdapter.
     */
    public void showDownloadDialog(final String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        try {
            // fetchLinks creates both adapters before it connects, so a failed fetch leaves them
            // empty.
            if (labelAdapter.getCount() == 0) {
                // The placeholder gives the list one row, so the dialog still shows something to
                // tap.
                labelAdapter.add("No Videos Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.setAdapter(labelAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                // the "No Videos Found" entry has no link behind it
                if (which >= linkAdapter.getCount()) {
                    dialog.dismiss();
                    return;
                }

                final String selectedLink = linkAdapter.getItem(which);
                Log.i("selected link", linkAdapter.getItem(which));

                downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(selectedLink);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDescription("Saving in Downloads Folder").setTitle(title);
                // The file goes to the public Downloads directory, named after the cleaned page
                // title plus ".mp4".
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toFileName(title) + ".mp4");
                request.setVisibleInDownloadsUi(true);
                // The system notification stays visible while the download runs and after it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadId = downloadManager.enqueue(request);
                Log.i("dir", Environment.getExternalStorageDirectory() + "/Download/");

                // After queuing the download, the current ad is shown and another is loaded for
                // the next call.
                startAppAd.showAd();
                startAppAd.loadAd();
                Toast.makeText(MainActivity.this,"Download Started, Check the Status bar!!",Toast.LENGTH_LONG).show();
                Toast.makeText(MainActivity.this,"Download Started, Check the Status bar!!",Toast.LENGTH_LONG).show();

            }
        });
        builder.show();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Reloads the page by loading its current URL again.
                webView.loadUrl(webView.getUrl());
                return true;
            case R.id.action_settings1:
                openDownloadFolder();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        Log.i("resume", "");
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Failures from unregisterReceiver, for example for a receiver that is not registered,
            // are ignored so pausing does not throw here.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onBackPressed() {
        // If the webView has history then the user can go back
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            // At the first history entry, whether the activity closes depends on exitApp.
            exitApp();
        }
    }

    /**
     * Asks for an app that can pick video content, pointed at the external Downloads path where
     * showDownloadDialog saves files. A chooser lets the user pick that app each time.
     */
    public void openDownloadFolder() {

        Log.i("folder", "folder");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + "/Download/");
        intent.setDataAndType(uri, "video/*");
        startActivity(Intent.createChooser(intent, "Open folder"));

    }

    public void exitApp() {

        // The "rated" flag defaults to false. Only when it is false does back at the history root
        // finish the activity and show an ad; otherwise the press does nothing.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (!prefs.getBoolean("rated", false)) {
            finish();
            startAppAd.showAd();
            startAppAd.loadAd();


        }
    }

    /**
     * Holds the extraction URL and page title for one fetch. doInBackground ignores its arguments
     * and returns null, so onPostExecute gets its data from the shared adapters.
     */
    class VideoFetchTask extends AsyncTask<Activity, Void, Activity> {
        String url, title;
        ProgressDialog pd;

        public VideoFetchTask(String url, String title, Activity context) {
            this.url = url;
            this.title = title;
            pd = new ProgressDialog(context);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd.setMessage("Fetching Video...");
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCanceledOnTouchOutside(false);
            // Back can dismiss the spinner, but the fetch keeps running and the choice dialog
            // still appears.
            pd.setCancelable(true);
            pd.show();

        }

        @Override
        protected Activity doInBackground(Activity... arg0) {

            fetchLinks(url, title);
            return null;
        }


        @Override
        protected void onPostExecute(Activity res) {
            super.onPostExecute(res);
            // Runs on the UI thread once fetchLinks has returned. The spinner is dismissed only
            // after the choice dialog is shown.
            showDownloadDialog(title);
            pd.dismiss();
            Log.d("Check", "post exe");

        }
    }

    /**
     * Raw AsyncTask: checkConnection runs in the background, and its result, always null, is
     * passed to loadYoutubeIfAllowed on the UI thread.
     */
    class ConnectionCheckTask extends AsyncTask {


        @Override
        protected Object doInBackground(Object[] params) {
            return  checkConnection(params);
        }
        @Override
        protected void onPostExecute(Object result) {
            loadYoutubeIfAllowed((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads only the first line of the response. "yes" clears youtubeBlocked and "no" sets it.
         * Any other line, an empty response (a null line that throws on equals) or a network error
         * leaves the flag unchanged, and it starts as false.
         */
        protected String checkConnection(Object...params){
            try {
                URLConnection statusConnection = new URL("http://google.com").openConnection();
                bufferedReader =new BufferedReader(new InputStreamReader(statusConnection.getInputStream()));
                String s= bufferedReader.readLine();
                bufferedReader.close();
                if(s.equals("yes")) {
                    youtubeBlocked=false;
                }else if(s.equals("no")){
                    youtubeBlocked=true;
                }
            }catch (Exception e){e.printStackTrace();}
            return null;
        }

        /**
         * Loads YouTube unless the check set the flag; exceptions here are swallowed.
         */
        protected void loadYoutubeIfAllowed(String s) {
            super.onPostExecute(s);

            try {
                if (!youtubeBlocked) {

                    webView.loadUrl("https://www.youtube.com");

                }
            } catch (Exception e) {

            }
        }
    }}
