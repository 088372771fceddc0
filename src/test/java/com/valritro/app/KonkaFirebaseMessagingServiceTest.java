/*
 * Drives KonkaFirebaseMessagingService under Robolectric by handing it RemoteMessages built from
 * bundles, then reading the posted notification back from the shadow NotificationManager. The
 * message tests check three things: the "type" data key picks the channel, data keys win over the
 * notification payload, and defaults fill in a missing title and text. The token tests point the
 * JVM's HTTPS proxy properties at a local TokenServer or at a closed port, so the upload either
 * lands in the server's queue or fails and is logged. The @After method clears those properties so
 * no later test inherits the proxy.
 */
package com.valritro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tokenserver.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class KonkaFirebaseMessagingServiceTest {
  /**
   * JUnit builds a new instance for each test, so each test gets a fresh service; the manager is
   * taken from that service's context so it sees the notifications the service posts.
   */
  private final KonkaFirebaseMessagingService service =
      Robolectric.setupService(KonkaFirebaseMessagingService.class);
  private final NotificationManager manager =
      (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

  @After
  public void clearProxy() {
    // Without this the next test's HTTPS traffic would still go to a proxy port that is closed by
    // then.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
  }

  /** Sends a message with the given notification payload (title, body, or null) and data pairs. */
  private Notification receive(String[] payload, String... data) {
    // RemoteMessage reads notification fields from the gcm.n. keys, and gcm.n.e set to "1" marks
    // the bundle as carrying a notification payload; with payload null only data keys are sent.
    Bundle bundle = new Bundle();
    if (payload != null) {
      bundle.putString("gcm.n.e", "1");
      bundle.putString("gcm.n.title", payload[0]);
      bundle.putString("gcm.n.body", payload[1]);
    }
    // Data come as key/value pairs, so an odd count of strings runs past the array's end and
    // throws.
    for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
    service.onMessageReceived(new RemoteMessage(bundle));
    // Returns the first posted notification; a test that posts twice must cancel in between, as
    // tapOpensThePushedPage does, so that index 0 is the newer one.
    return shadowOf(manager).getAllNotifications().get(0);
  }

  private void assertChannel(Notification notification, String id, String name, int sound) throws Exception {
    assertEquals(id, notification.getChannelId());
    NotificationChannel channel = manager.getNotificationChannel(id);
    assertEquals(name, channel.getName().toString());
    Uri uri = channel.getSound();
    assertEquals("android.resource://com.valritro.app/" + sound, uri.toString());
    // The URI's last segment is parsed back to an id and opened, so the test fails unless that raw
    // resource exists and holds at least one byte.
    try (InputStream in = service.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
      assertTrue(in.read() >= 0);
    }
  }

  @Test
  public void pushMessageShowsNotificationThatOpensTheApp() throws Exception {
    Notification notification = receive(new String[] {"Order shipped", "Your order is on its way"},
        "type", "withdrawal");
    assertChannel(notification, "konka_withdrawal_channel", "Zentro Withdrawals", R.raw.konka_withdrawal);
    assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your order is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Your order is on its way", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(R.drawable.konka_notification, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void tapOpensThePushedPage() {
    receive(null, "url", "https://www.zentrostore.example/orders.php?id=6");
    manager.cancelAll();
    Notification notification = receive(null, "url", "https://www.zentrostore.example/orders.php?id=7");
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, open).setup().get();
    assertEquals("https://www.zentrostore.example/orders.php?id=7", LauncherActivityTest.loaded(activity));
  }

  @Test
  public void dataKeysWinAndTypeChoosesRewardChannel() throws Exception {
    Notification notification = receive(new String[] {"Payload title", "Payload body"},
        "title", "Reward!", "body", "You got 5 points", "type", "reward");
    assertChannel(notification, "konka_receive_channel", "Zentro Rewards", R.raw.konka_receive);
    assertEquals("Reward!", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("You got 5 points", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void defaultsAndAlertChannelWithoutTitleBodyOrType() throws Exception {
    Notification notification = receive(null);
    assertChannel(notification, "konka_alert_channel", "Zentro Alerts", R.raw.konka_alert);
    assertEquals("Zentro Store", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("You have a new notification", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void newTokenIsPostedToTheStore() throws Exception {
    // Port 0 lets the system pick a free port, which port() then reports for the proxy property.
    try (TokenServer store = new TokenServer(0)) {
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", String.valueOf(store.port()));
      service.onNewToken("cX9:APA91b+token/1=");
      // poll waits up to 20 seconds because the upload need not finish before onNewToken returns;
      // the token must reach the server unchanged, including its ':', '+', '/' and '=' characters.
      assertEquals("cX9:APA91b+token/1=", store.tokens.poll(20, TimeUnit.SECONDS));
    }
  }

  @Test
  public void tokenUploadFailureIsOnlyLogged() throws Exception {
    int closedPort;
    // Binding and then closing a socket yields a port with no listener, so the proxy connection is
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(closedPort));
    service.onNewToken("token");
    boolean logged = false;
    // Polls for up to 200 × 50 ms = 10 s for an error-level "Token upload failed" entry under the
    // service's log tag; the test passes only if the failure is logged rather than thrown.
    for (int i = 0; i < 200 && !logged; i++) {
      Thread.sleep(50);
      logged = ShadowLog.getLogsForTag("ZentroFCM").stream()
          .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Token upload failed"));
    }
    assertTrue(logged);
  }
}
