package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id service: this device's advertising id is a
 * random UUID made once per process.
 */
public class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString());

    /**
     * Never throws, even on the main thread, unlike Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE_INFO;
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
