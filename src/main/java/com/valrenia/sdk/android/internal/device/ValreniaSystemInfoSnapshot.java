/*
 * Immutable holder of one device-and-app snapshot that renders itself as a flat JSON object. The
 * constructor replaces every null string with an empty string, so toJson never has to check for
 * null.
 */
package com.valrenia.sdk.android.internal.device;

import com.valrenia.sdk.android.internal.util.JsonEscaper;

public final class ValreniaSystemInfoSnapshot {

    private final String androidId;
    private final String deviceId;
    private final String packageName;
    private final String versionName;
    /**
     * A long, so the long version codes from API 28 and later fit.
     */
    private final long versionCode;
    private final int width;
    private final int height;
    private final int densityDpi;
    /**
     * Written with Java's float-to-string conversion, so 2.75f appears as 2.75 and 3f as 3.0.
     */
    private final float density;
    private final String language;
    private final String country;
    private final String osVersion;
    private final String deviceModel;
    private final String deviceBrand;
    /**
     * One of the reader's labels (wifi, mobile, ethernet, bluetooth or unknow), though the
     * constructor accepts any string.
     */
    private final String network;
    private final boolean usesVpn;

    public ValreniaSystemInfoSnapshot(
            String androidId,
            String deviceId,
            String packageName,
            String versionName,
            long versionCode,
            int width,
            int height,
            int densityDpi,
            float density,
            String language,
            String country,
            String osVersion,
            String deviceModel,
            String deviceBrand,
            String network,
            boolean usesVpn) {
        // Only the String parameters get a default; the numbers and the boolean are stored as
        // given.
        this.androidId = androidId == null ? "" : androidId;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.packageName = packageName == null ? "" : packageName;
        this.versionName = versionName == null ? "" : versionName;
        this.versionCode = versionCode;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.density = density;
        this.language = language == null ? "" : language;
        this.country = country == null ? "" : country;
        this.osVersion = osVersion == null ? "" : osVersion;
        this.deviceModel = deviceModel == null ? "" : deviceModel;
        this.deviceBrand = deviceBrand == null ? "" : deviceBrand;
        this.network = network == null ? "" : network;
        this.usesVpn = usesVpn;
    }

    public String toJson() {
        // Keys come out in a fixed order. String fields go through JsonEscaper.escape and are
        // quoted. versionCode, width, height, densityDpi, density and usesVpn are appended bare,
        // so width 1080 and usesVpn false give "width":1080 and "usesVpn":false.
        return "{"
                + "\"androidId\":\"" + JsonEscaper.escape(androidId) + "\","
                + "\"deviceId\":\"" + JsonEscaper.escape(deviceId) + "\","
                + "\"packageName\":\"" + JsonEscaper.escape(packageName) + "\","
                + "\"versionName\":\"" + JsonEscaper.escape(versionName) + "\","
                + "\"versionCode\":" + versionCode + ","
                + "\"width\":" + width + ","
                + "\"height\":" + height + ","
                + "\"densityDpi\":" + densityDpi + ","
                + "\"density\":" + density + ","
                + "\"language\":\"" + JsonEscaper.escape(language) + "\","
                + "\"country\":\"" + JsonEscaper.escape(country) + "\","
                + "\"osVersion\":\"" + JsonEscaper.escape(osVersion) + "\","
                + "\"deviceModel\":\"" + JsonEscaper.escape(deviceModel) + "\","
                + "\"deviceBrand\":\"" + JsonEscaper.escape(deviceBrand) + "\","
                + "\"network\":\"" + JsonEscaper.escape(network) + "\","
                + "\"usesVpn\":" + usesVpn
                + "}";
    }
}
