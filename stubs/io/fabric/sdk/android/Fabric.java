/* Stand-in for Fabric, which starts kits that report to a crash-report server: nothing is started here. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    /**
     * No kits are started here, while the real call initialises each kit it is given.
     */
    public static void with(Context context, Object... kits) {
    }
}
