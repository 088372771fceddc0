package delegation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for a browser helper library's delegation service, which no registry here serves. It
 * only lets DelegationService be built and created; it hands out no binder, as nothing here
 * delegates.
 */
public class BaseDelegationService extends Service {

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
