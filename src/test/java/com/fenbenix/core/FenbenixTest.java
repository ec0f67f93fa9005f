/*
 * Robolectric tests of the Fenbenix engine over a reflective proxy player and a MockWebServer. One
 * test resolves against a closed server; the other runs an ad from resolve through its date-range
 * tag, beacons, on-screen controls, picture-in-picture and click to its end. The test thread moves
 * time itself with timeChanged and onPlayerModeChanged, using offsets from T. Server requests and
 * listener callbacks both land in seen, whose final order is asserted, and await polls for the
 * engine's background work.
 */
package com.fenbenix.core;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.*;
import android.widget.*;

import com.fenbenix.core.adapter.IPlayerAdapter;
import com.fenbenix.core.events.*;
import com.fenbenix.core.module.infrastructure.*;
import com.fenbenix.core.player.*;
import com.iab.omid.library.fenbenix.adsession.AdSession;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.*;

import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenbenixTest {
    /**
     * Used as the date-range ID in TAG, as the ts of the expected events request, and as the base
     * of every time passed to the engine.
     */
    private static final long T = 1700000000000L;
    /**
     * DURATION=30.000 gives the 30 s ad that the timer and end checks below measure against.
     * X-SESSION-ID s1 matches the sid in the events path.
     */
    private static final String TAG = "#EXT-X-DATERANGE:ID=\"" + T + "\",CLASS=\"fenbenix-ad\",START-DATE="
            + "\"2023-11-14T22:13:20.000Z\",DURATION=30.000,X-AD-TYPE=\"single\",X-SESSION-ID=\"s1\"";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the dispatcher thread of MockWebServer and read by the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final UrlProviderResponse[] answer = new UrlProviderResponse[1];
    private PlayerProviderImpl provider;

    private Fenbenix fenbenix(FrameLayout view, View obstruction) {
        provider = new PlayerProviderImpl((FenbenixPlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FenbenixPlayer.class}, (p, m, a) -> 1f), view);
        // resolveFailure passes a null obstruction, which still makes a one-element list.
        return new Fenbenix(new Config.Builder().setPlayerProvider(provider).setUserAgent("UA")
                .setFriendlyObstructions(asList(obstruction)).build());
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Checks up to 200 times, 25 ms apart, for about 5 s in all. The last check after the loop
        // turns a timeout into a failed assertion instead of a hang.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue(condition.getAsBoolean());
    }

    private static <V extends View> V add(ViewGroup parent, V v, Object tag) {
        v.setTag(tag);
        parent.addView(v);
        return v;
    }

    @Test
    public void resolveFailure() throws Exception {
        MockWebServer dead = new MockWebServer();
        String url = dead.url("/resolve").toString();
        // url() started the server to obtain a port, so shutting it down leaves a URL that refuses
        // connections.
        dead.shutdown();
        fenbenix(new FrameLayout(app), null).resolveUrl(new UrlProviderRequest(url, r -> answer[0] = r));
        await(() -> answer[0] != null);
        assertEquals(url, answer[0].getUrl());
        // A failed resolve still answers: it echoes the URL and marks its resolve entry
        // unsuccessful.
        assertFalse(answer[0].getData().get("resolve").isSuccess());
    }

    @Test
    public void adInAndOut() throws Exception {
        MockWebServer server = new MockWebServer();
        char[] pw = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/server/localhost.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        String base = server.url("/").toString();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                seen.add(r.getPath() + " " + r.getHeader("User-Agent"));
                // /resolve answers with the session URL. The events request for sid s1 at ts T
                // gets impression and complete beacons, no start beacons and a click-through.
                // Every other path gets an empty object.
                String body = r.getPath().equals("/resolve") ? "{'url':'" + base + "s1'}"
                        : r.getPath().equals("/events?sid=s1&ts=" + T) ? "{'impression':['" + base + "b/i'],'start':[],"
                        + "'complete':['" + base + "b/c'],'clickThrough':'https://click.test/'}" : "{}";
                return new MockResponse().setBody(body.replace('\'', '"'));
            }
        });
        FrameLayout view = new FrameLayout(app);
        View c2a = add(view, new View(app), "c2aStandardContainer"), obstruction = new View(app);
        LinearLayout timer = add(view, new LinearLayout(app), "singleAdTimerControl");
        add(timer, new View(app), null);
        LinearLayout inner = add(timer, new LinearLayout(app), null);
        TextView text = add(inner, new TextView(app), "singleAdTimer");
        ProgressBar bar = add(inner, new ProgressBar(app), "singleAdProgressBar");
        // Both controls start hidden, so any VISIBLE below comes from the engine.
        c2a.setVisibility(GONE);
        timer.setVisibility(GONE);

        Fenbenix engine = fenbenix(view, obstruction);
        // Callbacks go into the same seen list as requests, so the final assertion also checks
        // their order against the beacons.
        engine.getEventPipeline().addGlobalEvents(new IFenbenixEventListener() {
            public void onFenbenixAdIn(FenbenixAdEventModel m) { seen.add("in"); }
            public void onFenbenixAdOut(FenbenixAdEventModel m) { seen.add("out"); }
            public void onFenbenixAdProgress(FenbenixAdEventModel m) {}
            public void update(Observable o, Object arg) {}
        });
        // The adapter reports time 0 and ignores the handler, so the test moves time itself.
        engine.start(new IPlayerAdapter() {
            public void setPlayerEventHandler(IPlayerEventHandler handler) {}
            public long getCurrentTime() { return 0; }
        });
        engine.resolveUrl(new UrlProviderRequest(base + "resolve", r -> answer[0] = r));
        await(() -> answer[0] != null);
        List<AdSession> all = AdSession.SESSIONS;
        int n = all.size();
        engine.onDateMeta(TAG);
        engine.onDateMeta(TAG);
        // The tag fed twice must open exactly one new session, and that session must be started
        // before the checks go on.
        await(() -> all.size() == n + 1 && all.get(n).started);
        AdSession session = all.get(n);
        assertSame(view, session.adView);
        assertTrue(session.obstructions.containsKey(obstruction));

        engine.timeChanged(T + 500);
        assertEquals(asList(VISIBLE, VISIBLE), asList(c2a.getVisibility(), timer.getVisibility()));
        // 0.5 s into the 30 s ad: 29.5 s remain, which shows as 29, and the bar's max is the 30 s
        // duration.
        assertEquals("29 30", text.getText() + " " + bar.getMax());
        await(() -> seen.contains("/b/i UA"));
        assertEquals(asList("impression", "start 30.0 1.0"), session.events);
        provider.setPlayerMode(PlayerMode.Pip);
        engine.onPlayerModeChanged(PlayerMode.Pip, T + 600);
        assertEquals(asList(GONE, GONE), asList(c2a.getVisibility(), timer.getVisibility()));
        provider.setPlayerMode(PlayerMode.Default);
        engine.onPlayerModeChanged(PlayerMode.Default, T + 700);
        assertEquals(asList(VISIBLE, VISIBLE), asList(c2a.getVisibility(), timer.getVisibility()));
        assertEquals("https://click.test/", engine.onClick(T + 800));
        // The click-through also starts an activity with that URI as its data.
        assertEquals("https://click.test/", shadowOf(app).getNextStartedActivity().getDataString());

        engine.timeChanged(T + 31000);
        await(() -> seen.contains("/b/c UA"));
        // At T + 31000 the complete beacon has fired but the ad is not yet over; one millisecond
        // later it ends.
        assertFalse(session.finished);
        engine.timeChanged(T + 31001);
        assertEquals(asList(GONE, GONE), asList(c2a.getVisibility(), timer.getVisibility()));
        assertTrue(session.finished);
        // Replaying the tag and jumping back to T + 600 after the end add nothing. seen must hold
        // exactly one resolve, one events request, one in and one out, and both beacons, in this
        // order.
        engine.onDateMeta(TAG);
        engine.timeChanged(T + 600);
        assertEquals(asList("/resolve UA", "/events?sid=s1&ts=" + T + " UA", "in", "/b/i UA", "/b/c UA", "out"), seen);
        server.shutdown();
    }
}
