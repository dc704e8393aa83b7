// Stand-in for androidx.webkit's JavaScriptReplyProxy: the page's side of a message channel, which
// receives the app's replies.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
