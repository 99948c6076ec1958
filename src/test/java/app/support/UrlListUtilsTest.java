/*
 * Checks that UrlListUtils appends a tap_trigger_src parameter only to trigger URLs, here those
 * with a "/trigger" path segment, and keeps list order and other URLs unchanged. processUrls uses
 * source 0 and processUrlsWithTrigger the given value, for example 2. The parameter follows an
 * existing query with "&", or starts a new "?" query placed before any "#" fragment.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UrlListUtilsTest {

    @Test
    public void onlyTriggerUrlsGetTheTriggerSourceInOrder() {
        List urls = Arrays.asList(
                "https://t.example/track/trigger?id=1",
                "https://t.example/monitor/show?id=2",
                "https://t.example/trigger#top");
        assertEquals(Arrays.asList(
                "https://t.example/track/trigger?id=1&tap_trigger_src=0",
                "https://t.example/monitor/show?id=2",
                "https://t.example/trigger?tap_trigger_src=0#top"), UrlListUtils.processUrls(urls));
        assertEquals(Arrays.asList(
                "https://t.example/track/trigger?id=1&tap_trigger_src=2",
                "https://t.example/monitor/show?id=2",
                "https://t.example/trigger?tap_trigger_src=2#top"), UrlListUtils.processUrlsWithTrigger(urls, 2));
    }

    @Test
    public void triggerInHostOrQueryIsNotATriggerUrl() {
        // None of these is changed: "trigger" as the host, as a bare query, or at the start of a
        // string with no scheme. The result equals the input list.
        List urls = Arrays.asList("https://trigger/x", "https://t.example/x?trigger", "trigger/y");
        assertEquals(urls, UrlListUtils.processUrls(urls));
    }
}
