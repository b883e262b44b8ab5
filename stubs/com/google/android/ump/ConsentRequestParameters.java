// Stand-in for the Google User Messaging Platform (com.google.android.ump:user-messaging-platform), which no
// registry serves here: the parameters of a consent update (the AdMob app id), only kept.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final String mAdMobAppId;

    private ConsentRequestParameters(String adMobAppId) {
        mAdMobAppId = adMobAppId;
    }

    public static class Builder {
        private String mAdMobAppId;

        public Builder setAdMobAppId(String adMobAppId) {
            mAdMobAppId = adMobAppId;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mAdMobAppId);
        }
    }
}
