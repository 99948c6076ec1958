package tracking;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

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
        int end = indexOfAny(rest, "?#");
        int slash = rest.indexOf('/');
        if (slash < 0 || slash > end) {
            return false;
        }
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
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        StringBuilder sb = new StringBuilder(base);
        String sep = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            sb.append(sep).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            sep = "&";
        }
        return sb.append(fragment).toString();
    }

    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return s.length();
    }

    private static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
