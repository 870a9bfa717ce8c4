// Stand-in for Google's mobile ads API (AdRequest): a request carries nothing; no network is used.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
