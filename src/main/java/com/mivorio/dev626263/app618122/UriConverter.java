package com.mivorio.dev626263.app618122;

import android.net.Uri;

/**
 * Turns the links of a page into the Uris other apps take.
 */
public final class UriConverter {

    // What the part after the scheme holds, as the link handlers ask for it.
    public static final int NUMBER = 5432; // a number or id: tel, sms, smsto, market
    public static final int ADDRESS = 5418; // an address and its query: mailto, geo
    public static final int VIDEO = 5383; // a video id: vnd.youtube

    private UriConverter() {
    }

    /**
     * The data Uri of the intent for the link's scheme. A '#' a page leaves unescaped in a number
     * ("tel:*100#") is part of it; after an address or a video id it starts a page anchor, which
     * the other app has no use for. A video id may be written after "//".
     */
    public static Uri convert(Uri uri, int mode) {
        String part = uri.getEncodedSchemeSpecificPart();
        String fragment = uri.getEncodedFragment();
        switch (mode) {
            case NUMBER:
                return fragment == null ? uri : Uri.parse(uri.getScheme() + ":" + part + "%23" + fragment.replace("#", "%23"));
            case ADDRESS:
                return Uri.parse(uri.getScheme() + ":" + part);
            case VIDEO:
                return Uri.parse(uri.getScheme() + ":" + (part.startsWith("//") ? part.substring(2) : part));
            default:
                return uri;
        }
    }

    /**
     * The Uri to open outside the app: intent filters match schemes in lower case only.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
