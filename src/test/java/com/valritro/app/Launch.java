package com.valritro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, no test: Robolectric plays Android's launcher. Run by README's command
 * (mvn -B -ntp test -Dtest=Launch [-Durl=...]); it saves the launch screen to target/launch.png,
 * lets the splash run out and prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

  @Test
  public void start() throws Exception {
    Intent intent = LauncherActivityTest.launcherIntent();
    if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();

    Thread.sleep(500); // the bar counts on its own thread
    shadowOf(Looper.getMainLooper()).idle();
    View screen = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    File png = new File("target/launch.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Launch screen saved to " + png.getAbsolutePath());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
    System.out.println("Splash removed: " + (LauncherActivityTest.root(activity).getChildCount() == 1));
    System.out.println("WebView loaded: " + LauncherActivityTest.loaded(activity));
  }
}
