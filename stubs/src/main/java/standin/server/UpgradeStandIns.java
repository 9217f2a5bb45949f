// Stand-in: the upgrade server the app reads: the earphone firmware manifest, the firmware package it
// names, the app's software-upgrade config and its download page, and the four legal pages of
// Settings. Own code written from the app's calls (manifest {"version","url","mandatory"}; config
// {"ios":{"version"},"android":{"version","marketUrl","fallbackUrl"}}). Every answer is computed from
// the settings below and the request.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class UpgradeStandIns {
    private UpgradeStandIns() {}

    /**
     * GET: the firmware on offer. Version: standin.ota.version, else standin.jieli.otaVersion (what
     * the stand-in earphone becomes after an upgrade), else 1.0.1; standin.ota.mandatory (false).
     */
    static StandInServer.Response manifest(StandInServer.Request request) {
        String version = offeredFirmwareVersion();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("version", version);
        reply.put("url", base(request) + "/ota/firmware.bin?version=" + URLEncoder.encode(version, StandardCharsets.UTF_8));
        reply.put("mandatory", Boolean.parseBoolean(System.getProperty("standin.ota.mandatory", "false")));
        return StandInServer.Response.json(200, reply);
    }

    /** GET ?version=v: a package of standin.ota.packageBytes (4096) bytes: "JLFW v\n" then a counting pattern. */
    static StandInServer.Response firmware(StandInServer.Request request) {
        String version = query(request, "version");
        if (version == null || version.isBlank()) {
            return StandInServer.Response.json(404, Map.of("error", Map.of("message", "version is required")));
        }
        int size = Integer.parseInt(System.getProperty("standin.ota.packageBytes", "4096"));
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        byte[] header = ("JLFW " + version + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(header, 0, Math.min(header.length, size));
        for (int i = out.size(); i < size; i++) out.write(i & 0xFF);
        return new StandInServer.Response(200, "application/octet-stream", out.toByteArray());
    }

    /** GET: the app version on offer, standin.app.version (1.0.0), for both platforms. */
    static StandInServer.Response softwareConfig(StandInServer.Request request) {
        String version = System.getProperty("standin.app.version", "1.0.0");
        Map<String, Object> android = new LinkedHashMap<>();
        android.put("version", version);
        android.put("marketUrl", "market://details?id=com.zalvoza.translator");
        android.put("fallbackUrl", base(request) + "/app/download?version=" + URLEncoder.encode(version, StandardCharsets.UTF_8));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ios", Map.of("version", version));
        reply.put("android", android);
        return StandInServer.Response.json(200, reply);
    }

    /** GET /legal/<name>.html or /app/download: a plain page titled after the name (user-agreement -> User agreement). */
    static StandInServer.Response legalPage(StandInServer.Request request) {
        String name = request.path().substring(request.path().lastIndexOf('/') + 1).replace(".html", "").replace('-', ' ');
        String title = name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>Stand-in page served by " + base(request) + "</p></body></html>";
        return new StandInServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String offeredFirmwareVersion() {
        String version = System.getProperty("standin.ota.version");
        if (version == null) version = System.getProperty("standin.jieli.otaVersion", "1.0.1");
        return version;
    }

    private static String base(StandInServer.Request request) {
        return "http://" + request.header("Host");
    }

    private static String query(StandInServer.Request request, String name) {
        if (request.query() == null) return null;
        for (String pair : request.query().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
