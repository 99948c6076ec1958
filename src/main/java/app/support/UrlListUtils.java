/*
 * Rewrites a list of URL templates, adding a trigger-source parameter to those that TapTriggerUrl
 * recognizes and keeping the rest unchanged and in order.
 */
package app.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tracking.TapTriggerUrl;

public abstract class UrlListUtils {
    public static List processUrls(List urlList) {
        return processUrlsWithTrigger(urlList, 0);
    }

    public static List processUrlsWithTrigger(
            List urlList,
            int adTriggerType
    ) {
        List processedUrlList = new ArrayList();
        // Builds a new list and leaves the input untouched. Each element must be a String, and a
        // null list throws.
        for (int i = 0; i < urlList.size(); i++) {
            String urlTemplate = (String) urlList.get(i);
            if (TapTriggerUrl.isTriggerUrl(urlTemplate)) {
                Map map = new HashMap();
                map.put(
                        "tap_trigger_src",
                        adTriggerType
                );
                urlTemplate =
                        TapTriggerUrl.appendParams(
                                urlTemplate,
                                map
                        );
            }
            processedUrlList.add(urlTemplate);
        }
        return processedUrlList;
    }
}
