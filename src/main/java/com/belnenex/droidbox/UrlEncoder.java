/*
 * Turns paths into the form that Openfile commands and the web server's links use, with each
 * segment percent-encoded and the slashes kept. It also looks up a MIME type in a fixed extension
 * table that the static block loads once.
 */
package com.belnenex.droidbox;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the path field of the box's Openfile command and names a file's MIME type by its
 * extension.
 */
public class UrlEncoder {

    /**
     * Maps a lower-case extension, without its dot, to a MIME type; it is filled once here and
     * only read afterwards.
     */
    private static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        String[] table = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "aac", "audio/aac",
                "m4a", "audio/mp4", "flac", "audio/flac", "wma", "audio/x-ms-wma", "amr", "audio/amr",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
                "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "flv", "video/x-flv", "ts", "video/mp2t",
                "txt", "text/plain", "htm", "text/html", "html", "text/html", "xml", "text/xml",
                "pdf", "application/pdf", "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "apk", "application/vnd.android.package-archive",
        };
        // The table alternates extension and type, so it is read in pairs.
        for (int i = 0; i < table.length; i += 2) {
            TYPES.put(table[i], table[i + 1]);
        }
    }

    /** URL-encodes each part of the path and keeps the slashes, so the path holds no space. */
    public static String encode(String path) {
        // Limit -1 keeps empty segments, so leading, trailing and doubled slashes survive: "/a b/"
        // splits into "", "a b" and "", and comes back as "/a%20b/".
        String[] parts = path.split("/", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            try {
                // URLEncoder writes a space as '+', which a path would keep as a literal plus, so
                // it becomes %20; other reserved characters stay percent-encoded.
                sb.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this raw append is not
                // expected to run.
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** The MIME type for the path's extension; never null. */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // Takes the text after the last dot and lower-cases it, so "A.JPG" gives image/jpeg. A
        // name with no dot, an empty extension such as "a.", or a dot only in a folder name, as in
        // "d.x/f", falls to the default.
        String type = dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }
}
