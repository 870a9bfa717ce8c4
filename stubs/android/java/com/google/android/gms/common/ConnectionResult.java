// Stand-in for Google Play services (ConnectionResult): the type of onConnectionFailed's argument.
// The stand-in client never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {

    private ConnectionResult() {
    }
}
