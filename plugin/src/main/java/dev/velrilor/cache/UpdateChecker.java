package dev.velrilor.cache;

import dev.velrilor.libs.gson.JsonObject;
import dev.velrilor.libs.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.Consumer;

/** Asks the dashboard for the newest release and compares dotted version numbers. */
public final class UpdateChecker {

    static final Duration TIMEOUT = Duration.ofSeconds(10);

    /** HTTP/1.1, since a dashboard that also serves websockets may not answer an h2c upgrade. */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();

    /** The dashboard's answer; {@code error} is set instead of the rest when the check failed. */
    public static final class ReleaseInfo {
        public final String error;
        public final String version;
        /** Address of the jar, relative to the dashboard or absolute. */
        public final String url;
        /** Base64 Ed25519 signature of the jar's bytes. */
        public final String signature;

        ReleaseInfo(String error, String version, String url, String signature) {
            this.error = error;
            this.version = version;
            this.url = url;
            this.signature = signature;
        }

        public boolean isNewerThan(String current) {
            return error == null && isNewer(version, current);
        }
    }

    private UpdateChecker() {}

    /** True when candidate is a higher dotted version than current, compared number by number. */
    public static boolean isNewer(String candidate, String current) {
        if (candidate == null || current == null) return false;
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? leadingNumber(a[i]) : 0;
            long y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** The digits a part starts with, so "1-SNAPSHOT" counts as 1. */
    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /** Fetches the newest release; never throws, a failure comes back as {@code error}. */
    public static ReleaseInfo fetchLatest(String dashboardUrl, String currentVersion) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(dashboardUrl.replaceAll("/+$", "") + "/api/releases/latest"))
                    .timeout(TIMEOUT)
                    .header("User-Agent", "VoxelMap/" + currentVersion)
                    .GET().build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return new ReleaseInfo("HTTP " + response.statusCode(), null, null, null);
            }
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            return new ReleaseInfo(null, body.get("version").getAsString(), body.get("url").getAsString(),
                    body.get("signature").getAsString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return new ReleaseInfo("interrupted", null, null, null);
        } catch (Exception ex) {
            return new ReleaseInfo(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName(), null, null, null);
        }
    }

    /** Calls onNewer with the newest version when it is newer than the current one; errors stay quiet. */
    public static void checkForUpdate(String dashboardUrl, String currentVersion, Consumer<String> onNewer) {
        ReleaseInfo release = fetchLatest(dashboardUrl, currentVersion);
        if (release.isNewerThan(currentVersion)) onNewer.accept(release.version);
    }
}
