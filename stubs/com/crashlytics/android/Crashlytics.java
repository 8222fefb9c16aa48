/* Stand-in for the Crashlytics kit of Fabric (a crash-report server). */
package com.crashlytics.android;

/**
 * Empty here, while the real kit class offers static calls such as logException.
 */
public class Crashlytics {
}
