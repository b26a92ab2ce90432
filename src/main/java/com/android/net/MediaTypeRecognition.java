/*
 * Maps a file name's extension to a MIME type through a small fixed table.
 */
package com.android.net;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type by file extension; application/octet-stream when unknown. */
public class MediaTypeRecognition {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Entries alternate between extension and type, and are read two at a time.
        String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png"};
        for (int i = 0; i < pairs.length; i += 2) TYPES.put(pairs[i], pairs[i + 1]);
    }

    public static String identifyMediaType(File file) {
        return identifyMediaType(file == null ? null : file.getName());
    }

    public static String identifyMediaType(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // Only the text after the last dot counts, lowercased, so photo.Backup.PNG gives
        // image/png; a name without a dot gets the default.
        String type = dot < 0 ? null : TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return type == null ? "application/octet-stream" : type;
    }
}
