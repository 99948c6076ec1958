/*
 * Stateless static helper; parameters are appended in the map's iteration order.
 */
package app.parse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Appends query parameters, URL-encoded, to a URL.
 */
public class UrlBuilder {

    public static String buildUrl(String url, Map<String, String> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // Keeps an existing query: "/ads?x=1" with {q: "a b"} gives "/ads?x=1&q=a+b", because
        // URLEncoder writes the space as +.
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                // A null value is sent as an empty value, "key=".
                builder.append(separator)
                    .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this path is not expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
