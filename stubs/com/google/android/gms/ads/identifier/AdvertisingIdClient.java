/*
 * Stand-in for AdvertisingIdClient of Google Play services (the real one only asks Google Play
 * services, which can't run here). It makes an advertising id once and keeps it; the limit-ad-
 * tracking flag is false. Without a context it fails as when the service can't be reached.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static String id;

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        if (context == null) throw new IOException("no context to reach the service from");
        if (id == null) id = UUID.randomUUID().toString();
        return new Info(id, false);
    }
}
