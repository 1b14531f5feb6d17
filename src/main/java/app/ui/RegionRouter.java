package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes server connections through the host of the region chosen in the options. The regions come
 * from the system property dorvabex.regions, e.g. "EU=eu.example.org,US=us.example.org"; AUTO connects
 * to the host as given.
 */
public final class RegionRouter {
    private static final Map<String, String> hosts = new LinkedHashMap<>();

    static {
        for (String entry : System.getProperty("dorvabex.regions", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) hosts.put(entry.substring(0, eq).trim().toUpperCase(), entry.substring(eq + 1).trim());
        }
    }

    /** AUTO first, then the configured regions. */
    public static List<String> listRegions() {
        List<String> all = new ArrayList<>();
        all.add("AUTO");
        all.addAll(hosts.keySet());
        return all;
    }

    /** Unknown or unset regions count as AUTO. */
    public static String normalizeRegion(String region) {
        if (region == null) return "AUTO";
        String r = region.trim().toUpperCase();
        return hosts.containsKey(r) ? r : "AUTO";
    }

    public static String resolveHost(Settings settings, String host) {
        String routed = hosts.get(normalizeRegion(settings.getRegion()));
        return routed != null ? routed : host;
    }

    private RegionRouter() {
    }
}
