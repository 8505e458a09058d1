package com.mivorio.dev626263.app618122;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of link a page holds apart and words them for messages.
 */
public final class UriChecks {

    private UriChecks() {
    }

    /**
     * A link to a screen of this app: mivorio://&lt;ScreenClass&gt;/&lt;page path&gt;.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Web pages and the app's own asset pages load in place; any other link leaves the WebView.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || uri.toString().startsWith("file:///android_asset/");
    }

    /**
     * The link as a person reads it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a web or asset link's display text to what follows its scheme.
     */
    public static String formatForDisplay(String text) {
        return text.replaceFirst("^(https?://|file:///android_asset/)", "");
    }

    /**
     * A tel link as the dialer takes it: "tel:+1 (555) 010-0199" or "tel://5550100199" gives the
     * number alone, "tel:+15550100199". What follows a '#' stays with the Uri.
     */
    public static Uri normalizeTel(Uri uri) {
        String number = PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
        String fragment = uri.getEncodedFragment();
        return Uri.parse("tel:" + Uri.encode(number, "+,;") + (fragment == null ? "" : "#" + fragment));
    }
}
