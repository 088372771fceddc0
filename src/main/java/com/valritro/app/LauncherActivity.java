/*
 * Hosts the site in a full-screen WebView with a timed splash overlay drawn over it. onCreate
 * builds the view tree, restores saved cookies, configures the WebView and loads a start url taken
 * from the launch intent. Later notification taps arrive through onNewIntent and pass through the
 * same url check. Links on the site's host stay in the WebView, with http upgraded to https, while
 * all others are handed to other apps. Cookies for the base url are copied to SharedPreferences
 * after each finished page and on pause, stop and destroy, then read back before the first load.
 * Web file pickers are bridged through startActivityForResult with request code 1001.
 */
package com.valritro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LauncherActivity extends Activity {
  /**
   * Used for the start-url prefix check, the host comparison and cookie storage; it has no
   * trailing slash, which getStartUrlFromIntent relies on when it appends "/".
   */
  private final String baseUrl = "https://www.zentrostore.example";
  /**
   * Start page used whenever the intent carries no acceptable url.
   */
  private final String dashboardUrl = "https://www.zentrostore.example/dashboard.php?app=1";

  private WebView webView;
  /**
   * Callback from the page's pending file chooser. At most one is held, and each must get exactly
   * one reply, null on cancel.
   */
  private ValueCallback<Uri[]> filePathCallback;

  /**
   * Builds the splash overlay: a full-bleed image looked up by name, where getIdentifier gives 0
   * if no drawable has that name, plus a bottom-centred progress bar with a label. Bar width is
   * 68% of screen width capped at 760 px; for example, a 1080 px screen gives min(734, 760) = 734.
   * The bottom margin is 12% of screen height.
   */
  private View createSplashView() {
    FrameLayout splash = new FrameLayout(this);
    splash.setBackgroundColor(Color.parseColor("#020806"));

    ImageView bg = new ImageView(this);
    bg.setImageResource(getResources().getIdentifier("konka_splash_full", "drawable", getPackageName()));
    bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    splash.addView(bg, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout loadingBox = new LinearLayout(this);
    loadingBox.setOrientation(LinearLayout.VERTICAL);
    loadingBox.setGravity(Gravity.CENTER_HORIZONTAL);

    int screenW = getResources().getDisplayMetrics().widthPixels;
    int screenH = getResources().getDisplayMetrics().heightPixels;
    int barWidth = Math.min((int)(screenW * 0.68f), 760);
    int bottomMargin = (int)(screenH * 0.12f);

    FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    boxLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    boxLp.bottomMargin = bottomMargin;

    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setProgress(0);
    bar.setIndeterminate(false);

    GradientDrawable barBg = new GradientDrawable();
    barBg.setColor(Color.parseColor("#12321b"));
    // A radius of 999 exceeds half of the 18 px bar height, so both ends come out fully rounded.
    barBg.setCornerRadius(999);

    GradientDrawable barFill = new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        new int[]{
            Color.parseColor("#14ff57"),
            Color.parseColor("#b7ff48"),
            Color.parseColor("#35ff70")
        }
    );
    barFill.setCornerRadius(999);

    // ScaleDrawable clips the gradient from the left according to the level the ProgressBar sets,
    // so only the filled share shows; -1 leaves the height unscaled.
    ScaleDrawable scaledFill = new ScaleDrawable(barFill, Gravity.LEFT, 1.0f, -1);

    LayerDrawable layered = new LayerDrawable(new Drawable[]{barBg, scaledFill});
    // These ids tell ProgressBar which layer is the track and which layer it drives with the
    // progress level.
    layered.setId(0, android.R.id.background);
    layered.setId(1, android.R.id.progress);
    bar.setProgressDrawable(layered);

    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(barWidth, 18);
    barLp.bottomMargin = 22;
    loadingBox.addView(bar, barLp);

    TextView loadingText = new TextView(this);
    loadingText.setText("LOADING...");
    loadingText.setTextColor(Color.parseColor("#a6ff8a"));
    // Text size is in sp; screens wider than 1000 px get the larger size.
    loadingText.setTextSize(screenW > 1000 ? 15 : 12);
    loadingText.setTypeface(Typeface.DEFAULT_BOLD);
    loadingText.setLetterSpacing(0.25f);
    loadingText.setGravity(Gravity.CENTER);
    loadingBox.addView(loadingText);

    splash.addView(loadingBox, boxLp);

    // Fills the bar from 0 to 100 in 101 steps of about 22 ms, roughly 2.2 s, which ends before
    // the fade starts at 2600 ms; the progress does not track page loading. Each step is posted to
    // the UI thread because views may only be changed there.
    new Thread(() -> {
      for (int i = 0; i <= 100; i++) {
        final int value = i;
        runOnUiThread(() -> bar.setProgress(value));
        try {
          Thread.sleep(22);
        } catch (Exception ignored) {
        }
      }
    }).start();

    return splash;
  }

  /**
   * Uses the "url" extra first, then the intent's data URI if the extra is absent or empty. The
   * result is accepted only when it starts with baseUrl plus "/". A url on another host, or the
   * bare base url with no slash, yields the dashboard, and so does any exception.
   */
  private String getStartUrlFromIntent(Intent intent) {
    try {
      String pushUrl = null;

      if (intent != null) {
        if (intent.hasExtra("url")) {
          pushUrl = intent.getStringExtra("url");
        }
        if ((pushUrl == null || pushUrl.length() == 0) && intent.getData() != null) {
          pushUrl = intent.getDataString();
        }
      }

      if (pushUrl != null && pushUrl.startsWith(baseUrl + "/")) {
        return pushUrl;
      }
    } catch (Exception e) {
      Log.e("ZentroFCM", "getStartUrlFromIntent failed", e);
    }

    return dashboardUrl;
  }

  private void handleNotificationIntent(Intent intent) {
    try {
      String url = getStartUrlFromIntent(intent);
      // getStartUrlFromIntent never returns null or empty, so in practice only a missing webView
      // stops the load.
      if (webView != null && url != null && url.length() > 0) {
        webView.loadUrl(url);
      }
    } catch (Exception e) {
      Log.e("ZentroFCM", "handleNotificationIntent failed", e);
    }
  }

  /**
   * Sets each saved "name=value" pair back on the base url and skips pieces without "=".
   * Attributes such as expiry or path are not part of the saved string, so cookies come back
   * without them. Any exception is swallowed.
   */
  private void restoreCookies() {
    try {
      SharedPreferences sp = getSharedPreferences("konka_cookies", MODE_PRIVATE);
      String saved = sp.getString("cookies", "");
      if (saved != null && saved.length() > 0) {
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        // "; " is the separator getCookie puts between pairs.
        String[] parts = saved.split("; ");
        for (String p : parts) {
          if (p.contains("=")) {
            manager.setCookie(baseUrl, p);
          }
        }
        manager.flush();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Copies the current cookie string for the base url into SharedPreferences. A null or empty
   * result leaves the earlier saved value unchanged.
   */
  private void saveCookies() {
    try {
      CookieManager manager = CookieManager.getInstance();
      String cookies = manager.getCookie(baseUrl);
      if (cookies != null && cookies.length() > 0) {
        SharedPreferences sp = getSharedPreferences("konka_cookies", MODE_PRIVATE);
        // apply writes asynchronously, so calls from lifecycle methods and page callbacks do not
        // block the UI thread.
        sp.edit().putString("cookies", cookies).apply();
      }
      manager.flush();
    } catch (Exception ignored) {
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1001 is the request code onShowFileChooser uses. Only the single item from getDataString is
    // returned, and a cancel or missing data passes null, which WebView treats as no file chosen.
    // Clearing the field lets the next chooser start fresh.
    if (requestCode == 1001 && filePathCallback != null) {
      Uri[] results = null;

      if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
        results = new Uri[]{Uri.parse(data.getDataString())};
      }

      filePathCallback.onReceiveValue(results);
      filePathCallback = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and leaves the activity only when there is
    // none.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setStatusBarColor(Color.parseColor("#07111f"));
    getWindow().setNavigationBarColor(Color.parseColor("#07111f"));

    // Cookies are enabled before the WebView is built and restoreCookies runs, so restored cookies
    // are in place for the first request.
    CookieManager.getInstance().setAcceptCookie(true);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#07111f"));
    root.setFitsSystemWindows(true);

    webView = new WebView(this);
    webView.setBackgroundColor(Color.parseColor("#07111f"));
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    restoreCookies();

    FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    );

    root.addView(webView, webLp);

    // The splash is added after the WebView, so it is drawn on top until it is removed.
    View splash = createSplashView();
    FrameLayout.LayoutParams splashLp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    );
    root.addView(splash, splashLp);

    setContentView(root);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);

    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);

    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);

    settings.setMediaPlaybackRequiresUserGesture(false);
    // Together with clearCache(true), this makes every launch and navigation fetch from the
    // network.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    webView.clearCache(true);
    webView.clearHistory();

    settings.setTextZoom(100);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        }

        filePathCallback = callback;

        try {
          Intent intent = fileChooserParams.createIntent();
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(intent, 1001);
          return true;
        } catch (Exception e) {
          filePathCallback = null;
          return false;
        }
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String finishedUrl) {
        super.onPageFinished(view, finishedUrl);
        saveCookies();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri target = Uri.parse(url);
        String host = target.getHost();
        String scheme = target.getScheme();
        if (host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost())) {
          if ("https".equalsIgnoreCase(scheme)) {
            return false;
          }
          if ("http".equalsIgnoreCase(scheme)) {
            view.loadUrl(target.buildUpon().scheme("https").build().toString());
            return true;
          }
        }

        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {}
        return true;
      }
    });

    // A cold start honours a url in the launching intent; onNewIntent covers later ones.
    webView.loadUrl(getStartUrlFromIntent(getIntent()));

    // After 2600 ms the splash fades over 650 ms and is then removed from the tree, so it stays on
    // screen about 3.25 s in all.
    splash.postDelayed(() -> {
      splash.animate()
          .alpha(0f)
          .setDuration(650)
          .withEndAction(() -> root.removeView(splash))
          .start();
    }, 2600);
  }

  @Override
  protected void onDestroy() {
    saveCookies();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the launch intent.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cookies are also saved on pause and stop because onDestroy may not run if the process is
    // killed.
    saveCookies();
  }

  @Override
  protected void onStop() {
    super.onStop();
    saveCookies();
  }
}
