// Stand-in for the Fenbenix ad server (an ad service, not rebuilt here): MockWebServer over HTTPS on localhost.
//   POST <any path>                 -> new session: {"url":".../session/<sid>/playlist.m3u8","results":{"session":..,"dfp":..}}
//   GET /session/<sid>/playlist.m3u8 -> live media playlist sliding on SystemClock.elapsedRealtime(): 2 s segments with
//        #EXT-X-PROGRAM-DATE-TIME from the session start and a "single" ad #EXT-X-DATERANGE every adEvery s
//   GET /session/<sid>/<n>.ts        -> seg000.ts for every segment
//   GET /events?sid=&ts=             -> the ad's beacon URLs (back to /beacon/<event>), click-through, one verification; {} if unknown
//   GET /beacon/<event>?sid=&ts=     -> 200, recorded in beacons as "<path+query> <User-Agent>"
package com.melrino.fenbenix.exo.stub;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class FenbenixAdServer extends Dispatcher {
    private static final String[] EVENTS = {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "pause", "resume", "mute", "unmute", "volumeChange", "fullscreen", "exitFullscreen", "clickTracking"};
    private static final int SEGMENT_MS = 2000, WINDOW = 6;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public final List<String> beacons = new CopyOnWriteArrayList<>();
    // sid -> {elapsedRealtime at the start, program date of segment 0 in epoch ms}
    private final Map<String, long[]> sessions = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final byte[] segment = Files.readAllBytes(Paths.get("stubs/server/seg000.ts"));
    private final long adEveryMs, adMs;

    public FenbenixAdServer(int adEverySec, int adSec) throws Exception {
        adEveryMs = adEverySec * 1000L;
        adMs = adSec * 1000L;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start();
    }

    public String url(String path) {
        return "https://localhost:" + server.getPort() + path;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> path = url.pathSegments();
            if ("POST".equals(request.getMethod())) return resolve(request);
            if (path.get(0).equals("beacon")) {
                beacons.add(request.getPath() + " " + request.getHeader("User-Agent"));
                return new MockResponse();
            }
            if (path.get(0).equals("events")) return new MockResponse().setBody(events(url.queryParameter("sid"), url.queryParameter("ts")));
            long[] session = path.get(0).equals("session") ? sessions.get(path.get(1)) : null;
            if (session == null) return new MockResponse().setResponseCode(404);
            if (path.get(2).endsWith(".ts")) return new MockResponse().setBody(new Buffer().write(segment));
            return new MockResponse().setBody(playlist(path.get(1), session));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private MockResponse resolve(RecordedRequest request) throws Exception {
        JSONObject dfp = new JSONObject(request.getBody().readUtf8());
        String sid = "s" + (sessions.size() + 1);
        // The newest segment of the first window ends now.
        sessions.put(sid, new long[]{SystemClock.elapsedRealtime(), (System.currentTimeMillis() - WINDOW * SEGMENT_MS) / 1000 * 1000});
        JSONObject results = new JSONObject().put("session", result("session " + sid + " for " + request.getPath()));
        if (dfp.length() > 0) results.put("dfp", result("dfp " + dfp));
        return new MockResponse().setBody(new JSONObject().put("url", url("/session/" + sid + "/playlist.m3u8"))
                .put("results", results).toString());
    }

    private static JSONObject result(String message) throws Exception {
        return new JSONObject().put("success", true).put("message", message);
    }

    private String playlist(String sid, long[] session) {
        long last = (SystemClock.elapsedRealtime() - session[0]) / SEGMENT_MS + WINDOW - 1;
        long first = last - WINDOW + 1;
        long from = session[1] + first * SEGMENT_MS, to = session[1] + (last + 1) * SEGMENT_MS;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:")
                .append(first).append('\n');
        // Ads whose time overlaps the window's segments.
        for (long ts = session[1] + Math.max(1, (from - session[1] - adMs) / adEveryMs) * adEveryMs; ts < to; ts += adEveryMs) {
            if (ts + adMs > from) b.append("#EXT-X-DATERANGE:ID=\"").append(ts).append("\",CLASS=\"fenbenix-ad\",START-DATE=\"")
                    .append(ISO.format(Instant.ofEpochMilli(ts))).append("\",DURATION=").append(adMs / 1000).append(".000,X-AD-TYPE=\"single\",X-SESSION-ID=\"")
                    .append(sid).append("\"\n");
        }
        for (long n = first; n <= last; n++) {
            b.append("#EXT-X-PROGRAM-DATE-TIME:").append(ISO.format(Instant.ofEpochMilli(session[1] + n * SEGMENT_MS)))
                    .append("\n#EXTINF:2.000,\n").append(n).append(".ts\n");
        }
        return b.toString();
    }

    private String events(String sid, String ts) throws Exception {
        long[] session = sessions.get(sid);
        long offset = session == null ? 0 : Long.parseLong(ts) - session[1];
        if (offset <= 0 || offset % adEveryMs != 0) return "{}";
        String query = "?sid=" + sid + "&ts=" + ts;
        JSONObject json = new JSONObject();
        for (String event : EVENTS) json.put(event, new JSONArray().put(url("/beacon/" + event + query)));
        return json.put("clickThrough", url("/click" + query)).put("adVerification", new JSONArray().put(new JSONObject()
                .put("vendor", "fenbenix-stub").put("javascriptResourceUrl", url("/verification.js"))
                .put("verificationParameters", query.substring(1)))).toString();
    }
}
