package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one Gson used for the REST JSON. Dates use an explicit pattern, which Gson formats and
 * parses in Locale.US, so the wire format does not change with the device locale.
 */
public class JsonHelper {
    /**
     * Built once and shared. A built Gson is thread-safe, so every caller can use this instance.
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .create();

    public static Gson getGson() {
        return GSON;
    }
}
