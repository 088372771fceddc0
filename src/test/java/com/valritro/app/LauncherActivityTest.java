/*
 * Checks LauncherActivity under Robolectric: its window setup, a splash over the WebView that goes
 * away after its progress bar fills, and the choice of start page. It also covers link routing,
 * cookie saving and restoring, the file chooser and the back key. Helpers launch through an
 * ActivityController kept in a field for later lifecycle steps. They reach the content root
 * FrameLayout, whose first child is the WebView and whose second, while shown, is the splash.
 * loaded() reads the WebView's last loaded URL and is also used by other tests in the package.
 */
package com.valritro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  /**
   * The start page the tests expect whenever the intent brings no URL on the store host.
   */
  private static final String DASHBOARD = "https://www.zentrostore.example/dashboard.php?app=1";
  /**
   * A store page over HTTPS, used as an allowed start page.
   */
  private static final String PAGE = "https://www.zentrostore.example/orders.php?id=7";

  /**
   * Holds the controller of the most recent launch, so tests can send new intents or step the
   * lifecycle; each launch replaces it.
   */
  private ActivityController<LauncherActivity> controller;

  private LauncherActivity launch(Intent intent) {
    controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    return controller.get();
  }

  /**
   * Builds the same ACTION_MAIN/CATEGORY_LAUNCHER intent a home screen sends, aimed at
   * LauncherActivity.
   */
  static Intent launcherIntent() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
  }

  static FrameLayout root(Activity activity) {
    // Takes the first child of the content view and casts it, so these tests fail with a
    // ClassCastException if the activity's root is not a FrameLayout.
    return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static WebView webView(Activity activity) {
    return (WebView) root(activity).getChildAt(0);
  }

  static String loaded(Activity activity) {
    // Returns the last URL the shadow saw passed to the WebView, or null if none was loaded.
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }

  @Test
  public void launchShowsSplashOverWebViewThenRemovesIt() throws Exception {
    LauncherActivity activity = launch(launcherIntent());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    // The status and navigation bars must both match the splash's dark colour.
    assertEquals(Color.parseColor("#07111f"), activity.getWindow().getStatusBarColor());
    assertEquals(Color.parseColor("#07111f"), activity.getWindow().getNavigationBarColor());

    FrameLayout root = root(activity);
    // Two children means the splash is still layered above the WebView.
    assertEquals(2, root.getChildCount());
    FrameLayout splash = (FrameLayout) root.getChildAt(1);
    ImageView image = (ImageView) splash.getChildAt(0);
    assertEquals(R.drawable.konka_splash_full, shadowOf(image.getDrawable()).getCreatedFromResId());
    LinearLayout box = (LinearLayout) splash.getChildAt(1);
    ProgressBar bar = (ProgressBar) box.getChildAt(0);
    assertEquals(100, bar.getMax());
    assertEquals("LOADING...", ((TextView) box.getChildAt(1)).getText().toString());

    // The bar counts to 100 on its own thread, about 2.2 s.
    for (int i = 0; i < 100 && bar.getProgress() < 100; i++) {
      // The bar advances on another thread, so the loop sleeps in real time and then idles the
      // main looper to run the updates posted to it; it gives up after 100 × 50 ms = 5 s.
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(100, bar.getProgress());

    // After 2500 ms of looper time the splash must still be there, and after 800 ms more it must
    // be gone. The removal therefore falls between 2.5 s and 3.3 s of looper time advanced after
    // the bar fills.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    assertEquals(2, root.getChildCount());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    assertEquals(1, root.getChildCount());
    assertTrue(root.getChildAt(0) instanceof WebView);
  }

  @Test
  public void startPageComesFromUrlExtraOrLinkElseDashboard() {
    assertEquals(PAGE, loaded(launch(launcherIntent().putExtra("url", PAGE))));
    assertEquals(PAGE, loaded(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))
        .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class))));
    assertEquals(DASHBOARD, loaded(launch(launcherIntent().putExtra("url", "https://elsewhere.example/x"))));
    // Without the "/" after the host, a look-alike host is not the store.
    assertEquals(DASHBOARD, loaded(launch(launcherIntent().putExtra("url", "https://www.zentrostore.example.evil/x"))));
    assertEquals(DASHBOARD, loaded(launch(launcherIntent())));
  }

  @Test
  public void newIntentLoadsItsUrlInTheSameWebView() {
    LauncherActivity activity = launch(launcherIntent());
    WebView before = webView(activity);
    controller.newIntent(launcherIntent().putExtra("url", PAGE));
    assertEquals(PAGE, shadowOf(before).getLastLoadedUrl());
    assertEquals(PAGE, activity.getIntent().getStringExtra("url"));
  }

  @Test
  public void linksStayOnStoreOverHttpsAndOthersGoToAnotherApp() {
    LauncherActivity activity = launch(launcherIntent());
    WebView view = webView(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();

    assertFalse(client.shouldOverrideUrlLoading(view, PAGE));
    assertTrue(client.shouldOverrideUrlLoading(view, "http://www.zentrostore.example/cart.php"));
    assertEquals("https://www.zentrostore.example/cart.php", shadowOf(view).getLastLoadedUrl());
    // The http-to-https rewrite must not also start an outside activity.
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(client.shouldOverrideUrlLoading(view, "https://pay.example/checkout"));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://pay.example/checkout", out.getDataString());

    // With no app to handle it, the link is dropped.
    shadowOf(activity.getApplication()).checkActivities(true);
    // checkActivities(true) makes starting an activity with no handler fail; the test expects
    // shouldOverrideUrlLoading to still return true and the WebView's URL to stay on the cart
    // page.
    assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
    assertEquals("https://www.zentrostore.example/cart.php", shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void cookiesAreSavedWhenNotEmptyAndRestoredOnNextLaunch() {
    CookieManager cookies = CookieManager.getInstance();
    launch(launcherIntent());
    cookies.setCookie("https://www.zentrostore.example", "session=abc");
    controller.pause();
    String saved = RuntimeEnvironment.getApplication()
        .getSharedPreferences("konka_cookies", Context.MODE_PRIVATE).getString("cookies", "");
    assertTrue(saved, saved.contains("session=abc"));

    // An empty jar leaves the stored copy alone.
    cookies.removeAllCookies(null);
    // The pause in this chain runs with an empty jar and must keep the stored copy; since
    // CookieManager is shared and was just emptied, the cookie seen after relaunch can only come
    // from the preferences.
    controller.resume().pause().stop().destroy();
    launch(launcherIntent());
    assertTrue(cookies.getCookie("https://www.zentrostore.example").contains("session=abc"));
  }

  /**
   * Minimal FileChooserParams; with fails set, createIntent throws, standing for a chooser intent
   * that cannot be built.
   */
  private static class Chooser extends WebChromeClient.FileChooserParams {
    final boolean fails;

    Chooser(boolean fails) {
      this.fails = fails;
    }

    @Override public Intent createIntent() {
      if (fails) throw new IllegalStateException("no chooser");
      return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    }
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[0]; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
  }

  @Test
  public void fileChooserAnswersThePageOnce() {
    LauncherActivity activity = launch(launcherIntent());
    WebView view = webView(activity);
    WebChromeClient chrome = shadowOf(view).getWebChromeClient();
    ShadowActivity shadow = shadowOf(activity);
    List<Uri[]> first = new ArrayList<>();
    List<Uri[]> second = new ArrayList<>();
    List<Uri[]> third = new ArrayList<>();
    ValueCallback<Uri[]> firstCallback = first::add;

    assertTrue(chrome.onShowFileChooser(view, firstCallback, new Chooser(false)));
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    // The activity must start the chooser with request code 1001, the code its result handling
    // uses.
    assertEquals(1001, started.requestCode);
    assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));

    // A second chooser answers the pending callback with null.
    assertTrue(chrome.onShowFileChooser(view, second::add, new Chooser(false)));
    assertEquals(1, first.size());
    assertNull(first.get(0));

    Uri picked = Uri.parse("content://media/external/images/5");
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(1, second.size());
    assertEquals(picked, second.get(0)[0]);

    assertTrue(chrome.onShowFileChooser(view, third::add, new Chooser(false)));
    shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals(1, third.size());
    assertNull(third.get(0));
    // The cancelled result must not reach the earlier callback a second time.
    assertEquals(1, second.size());

    // A chooser that can't start returns false and leaves no callback pending.
    assertFalse(chrome.onShowFileChooser(view, first::add, new Chooser(true)));
    // After the failed chooser nothing is pending, so this result must not reach first, which
    // stays at one answer.
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(1, first.size());
  }

  @Test
  public void backGoesBackInWebViewElseCloses() {
    LauncherActivity activity = launch(launcherIntent());
    WebView view = webView(activity);
    shadowOf(view).pushEntryToHistory(DASHBOARD);
    shadowOf(view).pushEntryToHistory(PAGE);
    activity.onBackPressed();
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
