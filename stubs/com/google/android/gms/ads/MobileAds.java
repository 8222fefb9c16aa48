/* Stand-in for Google Mobile Ads' MobileAds: there is no ad server to initialise here. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /**
     * Nothing happens here, while the real call starts the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
