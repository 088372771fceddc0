/*
 * Turns incoming push messages into system notifications and posts each newly issued push token to
 * the server. onMessageReceived settles title, body and type, then passes them with the optional
 * url to showNotification. The type string picks both the channel id and the sound through
 * getChannelId and getSoundUri, whose type groupings have to stay in step so each channel gets its
 * matching sound. Tapping a notification reopens LauncherActivity with the url as an extra, and
 * onNewToken hands the token to a background upload.
 */
package com.valritro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import resources.LargeIconIds;
import resources.NotificationIconIds;
import resources.SoundIds;

public class KonkaFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Maps a message type to a channel id: "withdrawal" has its own channel, "success" and "reward"
   * share one, and anything else, null included, falls to the alert channel, since the
   * literal-first equals never throws on null.
   */
  private String getChannelId(String type) {
    if ("withdrawal".equals(type)) return "konka_withdrawal_channel";
    if ("success".equals(type) || "reward".equals(type)) return "konka_receive_channel";
    return "konka_alert_channel";
  }

  /**
   * Builds an android.resource URI from the package name and the numeric raw resource id, using
   * the same grouping as getChannelId; for example, type "reward" selects SoundIds.receive.
   */
  private Uri getSoundUri(String type) {
    int soundRes = SoundIds.alert;
    if ("withdrawal".equals(type)) soundRes = SoundIds.withdrawal;
    else if ("success".equals(type) || "reward".equals(type)) soundRes = SoundIds.receive;

    return Uri.parse("android.resource://" + getPackageName() + "/" + soundRes);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);

    String title = "Zentro Store";
    String body = "You have a new notification";

    if (message.getNotification() != null) {
      if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
      if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
    }

    // Data fields are read after the notification payload, so a data "title" or "body" overrides
    // it, and both override the fixed defaults.
    if (message.getData().containsKey("title")) title = message.getData().get("title");
    if (message.getData().containsKey("body")) body = message.getData().get("body");

    String type = "info";
    // A missing type becomes "info", which no branch matches, so it gets the alert channel and
    // alert sound.
    if (message.getData().containsKey("type")) type = message.getData().get("type");

    // url is null when the data has no "url" key; LauncherActivity then falls back to its
    // dashboard page.
    showNotification(title, body, type, message.getData().get("url"));
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d("ZentroFCM", "FCM token received");
    uploadFcmToken(token);
  }

  private void uploadFcmToken(String token) {
    // The POST runs on its own thread. The response code is logged but not checked, and exceptions
    // are only logged, so a failed upload is not retried.
    new Thread(() -> {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.zentrostore.example/fcm_token_save.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // Form body with the token URL-encoded; for example, a ':' in the token is sent as %3A.
        String post = "token=" + URLEncoder.encode(token, "UTF-8");
        try (OutputStream os = conn.getOutputStream()) {
          os.write(post.getBytes("UTF-8"));
        }

        // getResponseCode sends the request and waits for the reply, bounded by the 8-second
        // connect and read timeouts.
        int code = conn.getResponseCode();
        Log.d("ZentroFCM", "Token upload response: " + code);
        conn.disconnect();
      } catch (Exception e) {
        Log.e("ZentroFCM", "Token upload failed", e);
      }
    }).start();
  }

  private void showNotification(String title, String body, String type, String url) {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) return;

    // Channels exist only from API 26. Creating a channel again with an existing id can update its
    // name and description but not its sound or importance, so a sound change needs a new channel
    // id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = getChannelId(type);
      String channelName = "Zentro Alerts";

      if ("withdrawal".equals(type)) channelName = "Zentro Withdrawals";
      else if ("success".equals(type) || "reward".equals(type)) channelName = "Zentro Rewards";

      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Zentro Store notifications");
      channel.enableLights(true);
      channel.setLightColor(Color.GREEN);

      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();

      channel.setSound(getSoundUri(type), audioAttributes);
      notificationManager.createNotificationChannel(channel);
    }

    // CLEAR_TOP with SINGLE_TOP lets an already running LauncherActivity get the intent through
    // onNewIntent instead of a second instance being stacked.
    Intent intent = new Intent(this, LauncherActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("url", url);

    // Fixed request code 1001 and an identical intent mean all notifications share one
    // PendingIntent that opens LauncherActivity; FLAG_UPDATE_CURRENT gives it the latest url.
    // FLAG_IMMUTABLE only exists from API 23.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        1001,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
    );

    // setSound and setPriority only take effect below API 26; from API 26 on, the channel's sound
    // and importance apply.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId(type))
        .setSmallIcon(NotificationIconIds.smallIcon)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), LargeIconIds.largeIcon))
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSound(getSoundUri(type))
        .setContentIntent(pendingIntent);

    // The id is the current time truncated to int, so each notification normally gets a fresh id
    // and does not replace the previous one.
    notificationManager.notify((int) System.currentTimeMillis(), builder.build());
  }
}
