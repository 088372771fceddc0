package resources;

import com.valritro.app.R;

/** The status-bar icon of a notification. */
public final class NotificationIconIds {
  public static final int smallIcon = R.drawable.konka_notification;

  private NotificationIconIds() {}
}
