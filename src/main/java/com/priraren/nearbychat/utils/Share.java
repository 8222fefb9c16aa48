/*
 * Shares the caller's text with a store link through an ACTION_SEND chooser. useAmazonStore picks
 * which store prefix gets the package name appended.
 */
package com.priraren.nearbychat.utils;

import android.app.Activity;
import android.content.Intent;

import com.priraren.nearbychat.R;

public class Share {

    /**
     * Opens the system chooser to share the text followed by this app's store link.
     */
    public static void share(Activity activity, String text, boolean useAmazonStore) {
        String url = useAmazonStore ? "http://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // Empty text leaves a leading space that trim removes, so only the link is sent. A null
        // text would be sent as the word null.
        intent.putExtra(Intent.EXTRA_TEXT, (text + " " + url + activity.getPackageName()).trim());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share_other)));
    }
}
