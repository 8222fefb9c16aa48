/* Stand-in for the Answers kit of Fabric (an analytics server). */
package com.crashlytics.android.answers;

/**
 * Empty here, while the real Answers offers getInstance and logging methods.
 */
public class Answers {
}
