// Stand-in for Google Play Services, which needs a phone with Play Services: see README.
package com.google.android.gms.common.api;

/** Why a place search failed. */
public class Status {
    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
