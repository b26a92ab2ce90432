/*
 * Collects what one request carries: form fields, files, headers, options keyed by integer and a
 * raw body. Each map keeps insertion order. The getters hand out the live maps, so headers and
 * options are filled by putting into them directly.
 */
package com.android.net;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters. Null values are dropped, since OkHttp rejects them.
 */
public class RequestParams {
    private final Map<String, String> stringParams = new LinkedHashMap<>();
    /**
     * transient only affects Java serialization, which leaves the files out.
     */
    private final transient Map<String, File> fileParams = new LinkedHashMap<>();
    private final Map<String, String> headerParams = new LinkedHashMap<>();
    private final Map<Integer, String> optionParams = new LinkedHashMap<>();
    private String stringBody;

    public void add(String key, String value) {
        // Adding a key twice keeps the last value; a null value leaves any earlier value in place.
        if (value != null) stringParams.put(key, value);
    }

    public void add(String key, File file) {
        if (file != null) fileParams.put(key, file);
    }

    public Map<String, String> getStringParams() {
        return stringParams;
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public Map<Integer, String> getOptionParams() {
        return optionParams;
    }

    public String getStringBody() {
        return stringBody;
    }

    @Override
    public String toString() {
        return "RequestParams{stringParams=" + stringParams + ", fileParams=" + fileParams
                + ", headerParams=" + headerParams + ", optionParams=" + optionParams + ", stringBody=" + stringBody + "}";
    }
}
