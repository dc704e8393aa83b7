// The start: does what the phone's launcher does, with Robolectric as the host. It starts the
// community server stand-in, launches MainActivity with the intent of a tap on the app's icon
// (plus push_path where -Dpush_path is given, as a notification's tap gives), lets it run and
// prints what the screen shows. Run it with: mvn -q test -Dtest=Start [-Dpush_path=/?push=society]
package in.brinonia.mdone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launch() throws Exception {
    CommunityServer.start();
    Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    if (System.getProperty("push_path") != null) tap.putExtra("push_path", System.getProperty("push_path"));
    Activity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println(status(activity).getText());
    System.out.println(shadowOf(web(activity)).getLastLoadedUrl());
  }
  /** The status line and the WebView, in the order MainActivity adds them to its root. */
  static TextView status(Activity activity) { return (TextView) screen(activity).getChildAt(0); }
  static WebView web(Activity activity) { return (WebView) screen(activity).getChildAt(1); }
  private static ViewGroup screen(Activity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
}
