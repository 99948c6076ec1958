/*
 * Expects FileNameUtils.getFileName to cut at the first ? or #, keep what follows the last / or
 * backslash, and return empty when the path ends in a separator.
 */
package app.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileNameUtilsTest {

    @Test
    public void fileNameStopsAtQueryOrFragmentAndFollowsTheLastSeparator() {
        assertEquals("c.apk", FileNameUtils.getFileName("a/b/c.apk?x=1#f"));
        // Here # comes before ?, so the cut falls at #.
        assertEquals("v.mp4", FileNameUtils.getFileName("https://h/v.mp4#t?x"));
        assertEquals("b.txt", FileNameUtils.getFileName("a\\b.txt"));
        assertEquals("plain.mp4", FileNameUtils.getFileName("plain.mp4"));
        assertEquals("", FileNameUtils.getFileName("https://h/dir/"));
    }
}
