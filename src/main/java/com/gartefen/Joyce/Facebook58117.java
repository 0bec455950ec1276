/*
 * Shows one WebView screen that opens a bundled asset page, a saved state or a start URL from a
 * string resource, and decides how links, downloads and the back key are handled. onCreate
 * configures the WebView and attaches WebClient and ChromeClient. WebClient's page callbacks set
 * pageLoading and swap a progress view into refreshItem. refreshItem only exists once
 * onCreateOptionsMenu has run, so that method shows progress for a load that is already under way.
 * shouldOverrideUrlLoading passes special schemes to other apps, loads everything else itself and
 * records it in lastUrl. Lifecycle callbacks notify ActivityTracker, and pause or resume the
 * WebView (through reflection) and cookie syncing.
 */
package com.gartefen.Joyce;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook58117 extends SherlockActivity {
	
	// Themeing
	private static ActionBarHelper.IconLoader iconLoader = new ActionBarHelper.IconLoader();
	/**
	 * -1 means not yet resolved; onCreate looks it up once, and onStart reapplies it each time the
	 * activity becomes visible.
	 */
	int themeId = -1;

    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the menu is built; showProgress
     * and hideProgress check for that.
     */
    private MenuItem refreshItem;
    private int pendingValue = -1;
    
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created in the middle of a load can
     * show the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView setting in onCreate and whether ChromeClient answers location
     * prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag turns zoom controls, zoom support, overview mode and wide viewport on or off
     * together.
     */
    private boolean zoomEnabled = true;
    WebView webView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook58117);
		
		// Themeing
		if(themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
	
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setup(actionBar, false, iconLoader.getIcon(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
        
        // The sync manager must exist before getInstance() is called in onPageFinished, onPause
        // and onResume, so it is created before any page can load.
        CookieSyncManager.createInstance(this);
        
		webView = (WebView)findViewById(R.id.webView1);
        
        // Custom WebChromeClient for database quota and geolocation prompts
        webView.setWebChromeClient(new ChromeClient());
        
        // Enable geolocation if configured
        if(geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable HTML5 database
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        
        // Enable HTML5 DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Plugin state is only set above API 7
        if(Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON); 
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    	webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Setup the file downloads handler
		webView.setDownloadListener(new DownloadListener() {
		    // Offers the URL and its MIME type to any app that can view it; if no app can,
		    // ActivityNotFoundException sends the URL to WebUtils.openInBrowser instead.
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimeType);

                try {
                	startActivity(i);
                } catch(ActivityNotFoundException anfe) {
            		WebUtils.openInBrowser(webView.getContext(), url);
                }
		    }
		});
        
        // Check if there is a navigation page to load
        String homePage = "";
    	// getStringExtra returns null when the extra is absent, and the check below treats null
    	// the same as an empty value.
    	Intent intent = getIntent();
    	if(intent != null)
    		homePage =  intent.getStringExtra("com.gartefen.Joyce.NAVIGATION_PAGE");
    	
        // Navigate to the navigation page on a fresh start, else the saved state or the home page
        if(savedInstanceState == null && homePage != null && !homePage.equals("")) {
        	webView.loadUrl("file:///android_asset/Facebook58117" + homePage);
        } else if(savedInstanceState != null) {
        	// When the activity is recreated, the WebView history saved in onSaveInstanceState is
        	// restored instead, even if a navigation page extra is present.
        	webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Facebook58117_webview_content));
        }

		AdManager.AdPosition position = AdManager.AdPosition.NONE;
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityTracker.onCreate(this, contentLayout, position);
		AppTracker.onActivityCreated(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Writes the WebView's back/forward list into the same bundle that onCreate later passes
    	// to restoreState.
    	webView.saveState(outState);
    }

    /**
     * Replaces the refresh action with an indeterminate progress layout; does nothing until
     * refreshItem has been set.
     */
    protected final void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Clearing the action view brings back the normal refresh button.
     */
    protected final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    private final class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	pageLoading = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
            hideProgress();
            // Writes the cookies gathered during the page to storage after each finished load.
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        		return super.shouldInterceptRequest(view, url);
        }

        /**
         * The last URL this client loaded or handed to another app; an about:blank navigation
         * reloads it instead. It starts empty.
         */
        private String lastUrl = "";
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Scheme handling runs only for non-empty URLs; the rest fall through to the general
        	// handling below.
        	if(url != null && !url.equals("")) {
	        	Uri uri = Uri.parse(url);
	        	String scheme = null;
	        	
	        	if(uri != null)
	        		scheme = uri.getScheme();
	        	
	    		// Hand matching URLs off to another app
	            if(WebUtils.isIntentUrl(url)) {
	            	// If WebUtils cannot start an app for an intent URL, the URL continues through
	            	// the scheme checks.
	            	if(WebUtils.startIntentForUrl(Facebook58117.this, url))
	            		return true;
	            }
	            
	            if(scheme == null)
	            	;
	            // Handle different scheme's links
	            else if(scheme.equals("tel")) {
	        		try {
	        			// ACTION_DIAL opens the dialer with the number filled in without placing a
	        			// call. If that fails, a toast is shown and true is still returned, so the
	        			// WebView never tries to load the tel: URL.
	        			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        	        startActivity(i);
	        	        lastUrl = url;
	        	        return true;
	        		} catch (Exception e) {
	        			// An error has occurred
	        			Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
	        			return true;
	        		}
	            }
	            else if(scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
	        		try {
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	        startActivity(i);
	        	        lastUrl = url;
	        	        return true;
	        		} catch (Exception e) {
	            		// When no app accepts the mailto, geo or market URL, the WebView tries to
	            		// load it itself.
	            		view.loadUrl(url);
	            		lastUrl = url;
	            		return true;
	        		}
	            }
	            // Hand YouTube links to an app that can view them
	            else if(scheme.equals("vnd.youtube")) {
	        		try {
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	        startActivity(i);
	        	        lastUrl = url;
	        	        return true;
	        		} catch (Exception e) {
	            		view.loadUrl(url);
	            		lastUrl = url;
	            		return true;
	        		}
	            }
        	}
            
        	// If this Activity is configured to only open web links externally, then open it in a browser
        	if(openExternally)
        	{
        		// Asset URLs stay in the WebView; any other URL goes to a browser, and if that
        		// throws, it is loaded in the WebView instead.
        		try {
            		if(URLUtil.isAssetUrl(url)) {
                		view.loadUrl(url);
                		lastUrl = url;
                		return true;
            		}
                	try {
                		WebUtils.openInBrowser(view.getContext(), url);
                		lastUrl = url;
                		return true;
                	} catch(ActivityNotFoundException anfe) {
                		view.loadUrl(url);
                		lastUrl = url;
                        return true;
                	}        			
        		} catch(Exception e) {
            		view.loadUrl(url);
            		lastUrl = url;
            		return true;
        		}
        	}
        	
        	// Leave the WebKit asset base to the WebView, reload the last URL for about:blank
        	if(url.equals("file:///android_asset/webkit/")) {
        		return false;
        	} else if(url.equals("about:blank")) {
        		view.loadUrl(lastUrl);
        	} else {
        		view.loadUrl(url);
        		lastUrl = url;
        	}
        	// True tells the WebView the navigation was already handled, because the loadUrl calls
        	// above did it.
        	return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the estimated size the page asked for: an estimate of 5,000,000
                // bytes gives a quota of 10,000,000.
                quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // invoke allows this origin without keeping the grant (last argument false), so the
            // prompt returns on later requests; nothing is answered while geolocation is off.
            if(geolocationEnabled)
            	callback.invoke(origin, true, false);
        }
    }
    
	/* (non-Java docs)
	 * Deals with KeyEvents, use by default for back key
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through WebView history; only when there is nothing to go back to does
	    // the default handling run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        // Uses the themeId resolved in onCreate, so the theme is reapplied each time the activity
        // starts again.
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 is built by DialogFactory; any other id falls back to the default behaviour.
        switch(id) {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Themeing
        ActionBarHelper.addMenuItems(inflater, menu, false);

        // Looked up after inflation and after ActionBarHelper adds its items, and before the
        // progress check below.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showProgress();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page. Other items go first to ActionBarHelper and then to
        // the superclass, and false is returned only when neither handles them.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
            	if (!ActionBarHelper.handleMenuItem(this, item)) {
                	if (!super.onOptionsItemSelected(item)) {
                		 return false;
                	}
            	}
                break;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
    	// ActivityTracker hears of the pause before super.onPause; the WebView and cookie syncing
    	// are then paused, and onResume resumes them in the opposite order.
    	ActivityTracker.onPause(this);
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
    	ActivityTracker.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    	ActivityTracker.onResume(this);
    }
    
    // Calls a no-argument WebView method by name, if it exists
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class klass = WebView.class;
                Method method;
                method = klass.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	@Override
	public void onBackPressed() {
    	// The tracker is notified first because super.onBackPressed can finish the activity.
    	ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
}
