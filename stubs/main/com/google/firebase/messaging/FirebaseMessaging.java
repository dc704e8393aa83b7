// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// servers to issue a token: getToken issues a random token, kept until deleteToken. Its Tasks are
// the real play-services-tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private String token; private boolean autoInitEnabled = true;
  public static FirebaseMessaging getInstance() { return INSTANCE; }
  public synchronized void setAutoInitEnabled(boolean enabled) { autoInitEnabled = enabled; }
  public synchronized boolean isAutoInitEnabled() { return autoInitEnabled; }
  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString();
    return Tasks.forResult(token);
  }
  public synchronized Task<Void> deleteToken() { token = null; return Tasks.forResult(null); }
}
