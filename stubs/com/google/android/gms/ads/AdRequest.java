/* Stand-in for Google Mobile Ads' AdRequest: no ad server is asked. */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        /**
         * The device id is ignored here, while the real builder records it so that the device gets
         * test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
