/*
 * Stand-in for the Facebook SDK's ShareDialog, which signs in to Facebook. This one can show only when
 * an installed Facebook app takes a shared text, and hands the link content to that app.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    private static Intent sendIntent() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana");
    }

    /**
     * Ignores contentType, which the SDK's canShow uses to pick a dialog feature. This one only
     * looks for an app that takes the send intent.
     */
    public static boolean canShow(Class<?> contentType) {
        Context context = FacebookSdk.getApplicationContext();
        return context != null && context.getPackageManager().resolveActivity(sendIntent(), 0) != null;
    }

    public void show(ShareLinkContent content) {
        String hashtag = content.getShareHashtag() == null ? "" : " " + content.getShareHashtag().getHashtag();
        activity.startActivity(sendIntent().putExtra(Intent.EXTRA_TEXT, content.getQuote() + " " + content.getContentUrl() + hashtag));
    }
}
