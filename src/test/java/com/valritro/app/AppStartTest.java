/*
 * Checks under Robolectric that the app starts as expected. The application object must be the
 * app's own Application subclass, with the default Firebase app already set up. The Trusted Web
 * Activity service intent must resolve to an exported DelegationService that returns a binder.
 */
package com.valritro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void applicationInitialisesDefaultFirebaseApp() {
    android.app.Application app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof Application);
    assertEquals(FirebaseApp.DEFAULT_APP_NAME, FirebaseApp.getInstance().getName());
    // The expected id is the google_app_id that FirebaseInitializer's default setup reads from the
    // app's resources.
    assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
  }

  @Test
  public void browserBindsToDelegationService() {
    // Built like a browser's bind request: this action plus the default category, limited by
    // setPackage to this app so that only its own service can match.
    Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
        .addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.valritro.app");
    ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0);
    assertEquals(DelegationService.class.getName(), resolved.serviceInfo.name);
    // The service has to be exported, or a browser in another app could not bind to it.
    assertTrue(resolved.serviceInfo.exported);
    assertNotNull(Robolectric.setupService(DelegationService.class).onBind(bind));
  }
}
