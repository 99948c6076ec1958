/*
 * Takes the last path segment of a path or URL, after dropping any query or fragment.
 */
package app.support;

public abstract class FileNameUtils {
    /**
     * 截取路径中的文件名（停在第一个 ? 或 # 之前）。
     */
    public static String getFileName(String pathname) {
        int q = pathname.indexOf('?');
        int h = pathname.indexOf('#');
        // A missing marker maps past the end, so min picks whichever marker comes first; e.g.
        // "a/b.apk?x#y" cuts at 7, and the result is "b.apk".
        int cut = Math.min(q == -1 ? pathname.length() + 1 : q,
                h == -1 ? pathname.length() + 1 : h);
        if (cut < pathname.length()) pathname = pathname.substring(0, cut);
        int lastSlash = Math.max(pathname.lastIndexOf('/'), pathname.lastIndexOf('\\'));
        return pathname.substring(lastSlash + 1);
    }
}
