// Stand-in for Firebase Cloud Messaging's service: the system starts it with a
// com.google.firebase.MESSAGING_EVENT intent whose extras are the push's data, handed on to
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public void onNewToken(String token) { }
  public void onMessageReceived(RemoteMessage message) { }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs onMessageReceived at once on the calling thread; Firebase's own service calls it on a
    // background thread.
    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) onMessageReceived(new RemoteMessage(intent.getExtras()));
    stopSelf(startId);
    return START_NOT_STICKY;
  }
  @Override public IBinder onBind(Intent intent) { return null; }
}
