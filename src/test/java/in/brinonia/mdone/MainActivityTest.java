/*
 * Drives MainActivity under Robolectric and checks several behaviours: the launch status and
 * colours, push_path handling, and link routing through its WebViewClient. It also covers load
 * status and retry, JavaScript dialogs and the file chooser through its WebChromeClient, and the
 * back key. Each test gets a fresh activity from the field initialisers. The WebView and status
 * line are read through Start, and both clients come from the WebView's shadow.
 */
package in.brinonia.mdone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://community.example/";
  /**
   * JUnit makes a new instance for each test, so each test launches its own activity, and setup
   * runs it through to resumed.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity = controller.get();
  /**
   * Start finds the status line and WebView by their child positions under the activity's content
   * root.
   */
  private final WebView web = Start.web(activity);
  private final TextView status = Start.status(activity);
  private final WebViewClient client = shadowOf(web).getWebViewClient();
  private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

  /**
   * A minimal request in which only the URL and the main-frame flag vary; the rest are fixed GET
   * values.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void launchShowsConnectingAndLoadsHomeInNightModeColours() {
    assertEquals("Connecting to MD One…", status.getText().toString());
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertEquals(Color.rgb(247, 246, 242), shadowOf(web).getBackgroundColor());
    // The qualifier only reaches activities built afterwards, so a second activity is launched to
    // read the night colour.
    RuntimeEnvironment.setQualifiers("+night");
    assertEquals(Color.rgb(17, 17, 20), shadowOf(Start.web(Robolectric.buildActivity(MainActivity.class).setup().get())).getBackgroundColor());
  }

  @Test public void pushPathOpensItsDestinationOnLaunchAndOnNewIntent() {
    String friend = "/?push=friend&member=0123abcd-0123-abcd-0123-0123456789ab";
    Activity launched = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("push_path", friend)).setup().get();
    assertEquals("https://community.example" + friend, shadowOf(Start.web(launched)).getLastLoadedUrl());
    controller.newIntent(new Intent().putExtra("push_path", "/?push=announcement"));
    assertEquals(HOME + "?push=announcement", shadowOf(web).getLastLoadedUrl());
    // A full URL is not one of the known paths, so the activity falls back to the home page.
    controller.newIntent(new Intent().putExtra("push_path", "https://evil.example/"));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void navigationKeepsTheOriginInsideOpensSafeLinksOutsideAndBlocksTheRest() {
    assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "feed", true)));
    // Each of these counts as outside the origin: another host, the same host on port 8443, a URL
    // with user info, and mail and phone links. Each must be handed to ACTION_VIEW unchanged.
    for (String outside : new String[] {"https://other.example/", "https://community.example:8443/", "https://user@community.example/", "mailto:help@community.example", "tel:+1 (555) 010-9999"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(outside, true)));
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(outside, view.getDataString());
    }
    // These must be refused without opening anything: plain http on the same host, a phone link
    // with parameters, and javascript: and intent: URLs.
    for (String blocked : new String[] {"http://community.example/", "tel:555;ext=1", "javascript:alert(1)", "intent://scan#Intent;end"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(blocked, true)));
    }
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", false)));
    // The first loop took each outside link's intent off the queue, so this one check covers both
    // the blocked links and the subframe request.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void loadStatusHidesOnTrustedFinishShowsRetryOnMainFrameErrorsAndRetries() {
    // A finish on another port and an error on a subresource must both leave the connecting status
    // shown.
    client.onPageFinished(web, "https://community.example:8443/");
    client.onReceivedError(web, request(HOME + "app.js", false), null);
    assertEquals(View.VISIBLE, status.getVisibility());
    client.onPageFinished(web, HOME);
    assertEquals(View.GONE, status.getVisibility());
    // A fresh start, then a 503 for the main frame: the error text must outlast the finish that
    // follows.
    client.onPageStarted(web, HOME, null);
    client.onReceivedHttpError(web, request(HOME, true), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    client.onPageFinished(web, HOME);
    assertEquals(View.VISIBLE, status.getVisibility());
    assertTrue(status.getText().toString().startsWith("MD One returned an error (503)."));
    client.onReceivedError(web, request(HOME, true), null);
    assertTrue(status.getText().toString().startsWith("Cannot connect."));
    // Loading another URL first proves that the tap on the status reloads the home page rather
    // than the last URL.
    web.loadUrl("about:blank");
    status.performClick();
    assertEquals("Connecting to MD One…", status.getText().toString());
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void pageDialogsAnswerTheTrustedPageAndAreCancelledUnseenElsewhere() {
    // The receiver does nothing; the shadow records whether the result was confirmed or cancelled.
    JsResult confirm = new JsResult(r -> { });
    assertTrue(chrome.onJsConfirm(web, HOME, "Leave the society?", confirm));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    JsPromptResult prompt = new JsPromptResult(r -> { });
    assertTrue(chrome.onJsPrompt(web, HOME, "Your name", "Ann", prompt));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // AlertDialog delivers button clicks to its listeners through a main-thread Handler, so the
    // looper must run before the results are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(confirm).wasCancelled());
    assertEquals("Ann", prompt.getStringResult());
    int shown = ShadowDialog.getShownDialogs().size();
    JsResult foreign = new JsResult(r -> { });
    JsPromptResult foreignPrompt = new JsPromptResult(r -> { });
    // Dialogs asked for by another host, or by plain http on the same host, must be cancelled
    // without showing anything.
    assertTrue(chrome.onJsConfirm(web, "https://evil.example/", "Pay?", foreign));
    assertTrue(chrome.onJsPrompt(web, "http://community.example/", "Password", "", foreignPrompt));
    assertTrue(shadowOf(foreign).wasCancelled() && shadowOf(foreignPrompt).wasCancelled());
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
  }

  @Test public void fileChooserOpensDocumentsAndAnswersPickCancelReplaceAndDestroy() {
    List<Uri[]> answers = new ArrayList<>();
    // No FileChooserParams are passed, yet the chooser must still open a document picker limited
    // to the four listed types.
    assertTrue(chrome.onShowFileChooser(web, answers::add, null));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    assertArrayEquals(new String[] {"image/jpeg", "image/png", "image/webp", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
    assertArrayEquals(new Uri[] {Uri.parse("content://docs/1")}, answers.get(0));
    chrome.onShowFileChooser(web, answers::add, null);
    // A cancelled pick must answer the callback with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // Two requests are left open and then the activity is destroyed. Both must be answered with
    // null, which makes four answers together with the pick and the cancel.
    chrome.onShowFileChooser(web, answers::add, null);
    chrome.onShowFileChooser(web, answers::add, null);
    controller.destroy();
    assertEquals(4, answers.size());
    for (int i = 1; i < 4; i++) assertNull(answers.get(i));
    // Once the WebView is on another origin, the chooser request is refused and returns false.
    web.loadUrl("https://evil.example/");
    assertFalse(chrome.onShowFileChooser(web, answers::add, null));
  }

  @Test public void backGoesBackInHistoryElseLeaves() {
    // setCanGoBack fixes the shadow's answer, so back must go back once and keep the activity
    // open.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
