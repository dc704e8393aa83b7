// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push whose data is the string extras of
// its bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle bundle;
  public RemoteMessage(Bundle bundle) { this.bundle = bundle == null ? new Bundle() : bundle; }
  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    // Every string extra counts as data here; Firebase's getData leaves out reserved keys such as
    // "from".
    for (String key : bundle.keySet()) if (bundle.get(key) instanceof String) data.put(key, bundle.getString(key));
    return data;
  }
}
