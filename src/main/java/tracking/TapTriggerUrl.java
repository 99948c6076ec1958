/*
 * Recognises trigger tracking URLs by scanning only the path part of an http or https URL. It also
 * adds query parameters to a URL while keeping any fragment at the end.
 */
package tracking;

import java.util.LinkedHashMap;
import java.util.Map;

import app.parse.UrlBuilder;

/**
 * Trigger URLs are the tracking URLs whose path has a "trigger" segment, e.g.
 * "https://host/track/trigger?id=1"; they carry extra query parameters.
 */
public abstract class TapTriggerUrl {

    public static boolean isTriggerUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }
        String rest = url.substring(url.indexOf("//") + 2);
        // The path ends at the first '?' or '#', or at the string length; in that example it ends
        // at 18.
        int end = indexOfAny(rest, "?#");
        int slash = rest.indexOf('/');
        if (slash < 0 || slash > end) {
            return false;
        }
        // "/track/trigger" splits into "", "track" and "trigger"; only a whole segment matches, so
        // "/triggers" does not.
        for (String segment : rest.substring(slash, end).split("/")) {
            if ("trigger".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends each entry as an encoded query parameter, before any fragment.
     */
    public static String appendParams(String url, Map params) {
        Map<String, String> query = new LinkedHashMap<>();
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // String.valueOf turns null keys or values into "null". Keys that become equal after
            // conversion keep the first one's position and the last one's value.
            query.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        int hash = url.indexOf('#');
        return hash < 0 ? UrlBuilder.buildUrl(url, query) : UrlBuilder.buildUrl(url.substring(0, hash), query) + url.substring(hash);
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        // Returns the length when no character is found, so the caller's substring runs to the
        // end.
        return s.length();
    }
}
