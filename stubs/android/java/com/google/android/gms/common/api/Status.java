// Stand-in for Google Play services (Status): the outcome of a call; status code 0 is success.
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only 0 counts as success here; the library also counts negative codes such as
        // SUCCESS_CACHE.
        return statusCode == 0;
    }
}
