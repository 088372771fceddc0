package appinit;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Initialises the default Firebase app from the options in the app's resources (google_app_id).
 */
public final class FirebaseInitializer {

  private FirebaseInitializer() {}

  public static void initialize(Context context) {
    FirebaseApp.initializeApp(context);
  }
}
