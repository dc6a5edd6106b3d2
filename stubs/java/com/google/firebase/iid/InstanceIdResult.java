// Stand-in for Firebase Instance ID: the result holding the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
