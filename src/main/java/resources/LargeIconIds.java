package resources;

import com.valritro.app.R;

/** The large icon shown beside a notification's text. */
public final class LargeIconIds {
  public static final int largeIcon = R.drawable.konka_large_icon;

  private LargeIconIds() {}
}
