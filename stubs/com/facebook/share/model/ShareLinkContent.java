/* Stand-in for the Facebook SDK's ShareLinkContent: a link with its title, description, quote and hashtag. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Builder builder;

    private ShareLinkContent(Builder builder) {
        // Keeps the builder itself, so later setter calls change this content; the SDK's
        // constructor copies the values.
        this.builder = builder;
    }

    public Uri getContentUrl() {
        return builder.contentUrl;
    }

    public String getQuote() {
        return builder.quote;
    }

    public ShareHashtag getShareHashtag() {
        return builder.shareHashtag;
    }

    public static class Builder {
        /**
         * Title and description have no getters here, unlike in the SDK.
         */
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;
        private String quote;
        private ShareHashtag shareHashtag;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
