/*
 * Raw sound resource ids that the tests find set as the sounds of the alert, withdrawal and reward
 * notification channels.
 */
package resources;

import com.valritro.app.R;

/** Notification sounds, one per channel. */
public final class SoundIds {
  public static final int alert = R.raw.konka_alert;
  public static final int withdrawal = R.raw.konka_withdrawal;
  public static final int receive = R.raw.konka_receive;

  private SoundIds() {}
}
