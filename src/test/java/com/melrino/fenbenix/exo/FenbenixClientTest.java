/*
 * Robolectric tests of FenbenixClient on a real ExoPlayer against FenbenixAdServer, followed by
 * direct tests of the parts beneath it. events collects listener and player-event callbacks in
 * order, and server.beacons holds each beacon path with its User-Agent; hits, shown, controls and
 * session read them back. A client test builds from builder(), reaches the ad through startToAd
 * and advances the main looper with pump. tearDown then releases the client, the player and the
 * server, in that order. The rule tests skip the client and drive ExoPlayerAdapter,
 * DebugController, CustomTagParser and FenbenixSource directly.
 */
package com.melrino.fenbenix.exo;

import static com.iab.omid.library.fenbenix.adsession.FriendlyObstructionPurpose.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbenix.core.events.FenbenixAdEventModel;
import com.fenbenix.core.events.IPlayerEventHandler;
import com.fenbenix.core.module.omid.obstruction.OmidViewCallback;
import com.fenbenix.core.module.omid.obstruction.ViewType;
import com.fenbenix.core.player.PlayerMode;
import com.fenbenix.core.player.PlayerProviderImpl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.iab.omid.library.fenbenix.adsession.AdSession;
import com.melrino.fenbenix.exo.adapter.ExoPlayerAdapter;
import com.melrino.fenbenix.exo.debug.DebugController;
import com.melrino.fenbenix.exo.debug.OverlayLogger;
import com.melrino.fenbenix.exo.events.GlobalEventCallback;
import com.melrino.fenbenix.exo.player.ExoFenbenixPlayer;
import com.melrino.fenbenix.exo.source.FenbenixSource;
import com.melrino.fenbenix.exo.stub.FenbenixAdServer;
import com.melrino.fenbenix.exo.util.CustomTagParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** F1-F7 as an app runs them, on a real ExoPlayer and the ad server stand-in; then the rules. */
@RunWith(RobolectricTestRunner.class)
public class FenbenixClientTest {
    /**
     * The slash matters twice: the source URL must carry it as %2F, and hits counts only beacons
     * that end with this exact agent.
     */
    private static final String UA = "test-app/1.0";
    private final List<String> events = new ArrayList<>();
    private FenbenixAdServer server;
    private ExoPlayer player;
    private FrameLayout view;
    private FenbenixClient client;
    private FenbenixSource source;

    @Before
    public void setUp() throws Exception {
        server = new FenbenixAdServer(10, 4);
        player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        view = new FrameLayout(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // client stays null in tests that never build one; it is released before the player it
        // drives.
        if (client != null) client.release();
        player.release();
        server.stop();
    }

    private FenbenixClient.Builder builder() {
        return new FenbenixClient.Builder().setPlayer(player).setPlayerSurface(view).setUserAgent(UA)
                .setSourceUrl(server.url("/live/one")).setEventListener(new GlobalEventCallback() {
                    public void onAdIn(FenbenixAdEventModel e) { events.add("in"); }
                    public void onAdProgress(FenbenixAdEventModel e) { events.add("progress"); }
                    public void onAdOut(FenbenixAdEventModel e) { events.add("out"); }
                    public void onAdPause(FenbenixAdEventModel e, long p) { events.add("pause"); }
                    public void onAdResume(FenbenixAdEventModel e, long p) { events.add("resume"); }
                });
    }

    // Starts as an app does and plays until the first ad is in.
    private void startToAd(FenbenixClient.Builder builder) throws Exception {
        client = builder.build();
        // The callback receives the resolved source, and the test plays it as an app would.
        // Resolving is asynchronous, so the ad is awaited by pumping.
        client.start(s -> {
            source = s;
            player.setMediaItem(MediaItem.fromUri(s.getSourceUri()));
            player.prepare();
            player.play();
        });
        assertTrue(pump(() -> events.contains("in")));
    }

    private static boolean pump(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            // Each round moves the main looper's clock 100 ms and sleeps 5 ms so other threads,
            // such as the server's, can answer. 300 rounds allow about 30 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // The last check is returned rather than asserted, so callers wrap pump in assertTrue.
        return until.getAsBoolean();
    }

    private long hits(String event) {
        // Matches both path and agent: /beacon/start?… test-app/1.0 counts for start, while the
        // same path under another agent does not.
        return server.beacons.stream().filter(b -> b.startsWith("/beacon/" + event + "?") && b.endsWith(" " + UA)).count();
    }

    private int shown(String tag) {
        // findViewWithTag searches the view and all its descendants; a missing tag makes this
        // throw NullPointerException.
        return view.findViewWithTag(tag).getVisibility();
    }

    // Visibility of the call-to-action and the timer: "0 0" shown, "8 8" gone.
    private String controls() {
        return shown("c2aStandardContainer") + " " + shown("singleAdTimerControl");
    }

    private AdSession session() {
        // Matching on adView skips sessions opened for other views in the static SESSIONS list;
        // the result is null when none matches.
        for (AdSession s : AdSession.SESSIONS) if (s.adView == view) return s;
        return null;
    }

    @Test
    public void f1StartResolvesTheSourceAndJoins() throws Exception {
        startToAd(builder());
        // Play services can't answer here: no advertising id.
        assertEquals(server.url("/session/s1/playlist.m3u8?isLAT=false&userAgent=test-app%2F1.0"), source.getSourceUri().toString());
    }

    @Test
    public void f2AdBeaconsAndGlobalEvents() throws Exception {
        startToAd(builder());
        // Pausing, resuming, muting and unmuting during the ad must each send its own beacon
        // exactly once, alongside the quartile beacons of the whole ad.
        player.pause();
        player.play();
        player.setVolume(0f);
        player.setVolume(1f);
        assertTrue(pump(() -> events.contains("out")));
        for (String e : Arrays.asList("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "pause", "resume", "mute", "unmute")) assertEquals(e, 1, hits(e));
        // The listener must also have seen progress and the pause and resume callbacks.
        assertTrue(events.containsAll(Arrays.asList("progress", "pause", "resume")));
    }

    @Test
    public void f3ControlsShowInTheAdAndClickOpensTheClickThrough() throws Exception {
        startToAd(builder());
        // The controls are already shown once the ad is in.
        assertEquals("0 0", controls());
        assertTrue(pump(() -> ((TextView) view.findViewWithTag("singleAdTimer")).length() > 0));
        // Clicking the call-to-action opens the server's click URL with a sid query. Then one
        // clickTracking beacon follows, the ad ends with out, and both controls are hidden again.
        view.findViewWithTag("c2aStandardContainer").performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString()
                .startsWith(server.url("/click?sid=")));
        assertTrue(pump(() -> hits("clickTracking") == 1 && events.contains("out")));
        assertEquals("8 8", controls());
    }

    @Test
    public void f4PipHidesTheControls() throws Exception {
        startToAd(builder());
        client.pipMode(true);
        // Waits for at least three more callbacks, so the ad runs on in picture-in-picture before
        // the hidden controls are checked.
        int seen = events.size();
        assertTrue(pump(() -> events.size() > seen + 2));
        assertEquals("8 8", controls());
        client.pipMode(false);
        // Leaving picture-in-picture shows the controls again at once, without pumping.
        assertEquals("0 0", controls());
    }

    @Test
    public void f5ObstructionsReachTheOmidSession() throws Exception {
        View friendly = new View(view.getContext()), runtime = new View(view.getContext());
        runtime.setVisibility(View.INVISIBLE);
        startToAd(builder().setDebugMode(true).setFriendlyObstructions(new ArrayList<>(Arrays.asList(friendly))));
        client.registerObstructionRuntime(runtime);
        AdSession session = session();
        // The builder's friendly view is registered as OTHER, and the invisible runtime view as
        // NOT_VISIBLE.
        assertEquals(OTHER, session.obstructions.get(friendly));
        assertEquals(NOT_VISIBLE, session.obstructions.get(runtime));
        // In debug mode the last child added to view is registered too, as NOT_VISIBLE.
        assertEquals(NOT_VISIBLE, session.obstructions.get(view.getChildAt(view.getChildCount() - 1)));
        client.unregisterObstructionRuntime(runtime);
        // Unregistering removes the view from the session's obstruction map.
        assertFalse(session.obstructions.containsKey(runtime));
    }

    @Test
    public void f6DebugLayoutAndOverlayLogger() throws Exception {
        LinearLayout log = new LinearLayout(view.getContext());
        startToAd(builder().setDebugMode(true).setOverlayLogger(new OverlayLogger(log)));
        // Five taps on the last child open the debug layout, the same count that the rule test
        // below pins.
        for (int i = 0; i < 5; i++) view.getChildAt(view.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, shown("fenbenixTopDebugLayout"));
        TextView text = (TextView) ((LinearLayout) view.findViewWithTag("fenbenixTopDebugLayout")).getChildAt(0);
        // The date-range line appears only after a tag has been parsed, so the test pumps for it;
        // the player line is already there.
        assertTrue(pump(() -> text.getText().toString().contains("Date Range : ID: ")));
        assertTrue(text.getText().toString().contains("Player: ExoPlayer, version: 2.19.1"));
        // The overlay logger's newest line is the init message.
        assertEquals("Fenbenix: init starting - v:1.1.1", ((TextView) log.getChildAt(log.getChildCount() - 1)).getText());
    }

    @Test
    public void f7ReleaseStopsPollingDebugViewsAndSessions() throws Exception {
        startToAd(builder().setDebugMode(true));
        client.release();
        player.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing is left on the main looper: the adapter's 500 ms polling has stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Release also removed the debug layout and finished the ad session.
        assertNull(view.findViewWithTag("fenbenixTopDebugLayout"));
        assertTrue(session().finished);
    }

    @Test
    public void releaseBeforeTheResolveAnswerKeepsThePlayerReleased() throws Exception {
        client = builder().build();
        client.start(s -> source = s);
        // Waits only until the main looper has work queued, then releases before any of that work
        // runs.
        assertTrue(pump(() -> !shadowOf(Looper.getMainLooper()).isIdle()));
        client.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The start callback never ran and no view was added, so the resolve answer changed
        // nothing after release.
        assertNull(source);
        assertEquals(0, view.getChildCount());
    }

    // The rules: an adapter over the real player, no engine.
    private PlayerProviderImpl provider;

    private ExoPlayerAdapter adapter() {
        // The adapter gets a provider around the real player and ignores its source callback;
        // events then records the handler's calls.
        provider = new PlayerProviderImpl(new ExoFenbenixPlayer.Factory(player).create(), view);
        ExoPlayerAdapter adapter = new ExoPlayerAdapter(provider, s -> { }, "source");
        adapter.setPlayerEventHandler(new IPlayerEventHandler() {
            public void onFullScreen(long t) { events.add("full"); }
            public void onExitFullScreen(long t) { events.add("exit"); }
            public void onMute(long t) { events.add("mute"); }
            public void onUnMute(long t) { events.add("unmute"); }
            public void onVolumeChanged(long t) { events.add("volume"); }
        });
        return adapter;
    }

    @Test
    public void fullscreenIsASurfaceCoveringTheDisplayOutsidePip() {
        ExoPlayerAdapter adapter = adapter();
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        int w = display.widthPixels, h = display.heightPixels;
        // Full screen means covering the display in either orientation, and it is reported only on
        // change. With the display w wide and h high, h×w gives full, h+10×w adds nothing and
        // h×(w−1) gives exit. Then w×h gives full, h×h adds nothing, w×w gives exit, and w×h in
        // picture-in-picture adds nothing.
        for (int[] size : new int[][]{{h, w}, {h + 10, w}, {h, w - 1}, {w, h}, {h, h}, {w, w}}) adapter.onSurfaceSizeChanged(size[0], size[1]);
        provider.setPlayerMode(PlayerMode.Pip);
        adapter.onSurfaceSizeChanged(w, h);
        assertEquals(Arrays.asList("full", "exit", "full", "exit"), events);
    }

    @Test
    public void volumeZeroMutesAndTheNextVolumeUnmutes() {
        adapter();
        // 0.5 is a plain volume change and 0 mutes. The next nonzero value, 0.3, reports unmute
        // instead of a volume change, and 0.6 is a volume change again.
        for (float volume : new float[]{0.5f, 0f, 0.3f, 0.6f}) player.setVolume(volume);
        assertEquals(Arrays.asList("volume", "mute", "unmute", "volume"), events);
    }

    @Test
    public void debugLayoutShowsOnTheFifthTap() {
        adapter();
        provider.setOmidViewCallback(new OmidViewCallback() {
            public void onViewAdded(View v, ViewType type) { events.add("added " + type); }
            public void onViewRemoved(View v) { events.add("removed"); }
        });
        new DebugController(provider);
        // Child 1 of view takes the taps.
        View tap = view.getChildAt(1);
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 4; i++) tap.performClick();
            assertEquals(View.GONE, shown("fenbenixTopDebugLayout"));
            tap.performClick();
            assertEquals(View.VISIBLE, shown("fenbenixTopDebugLayout"));
            tap.performClick();
        }
        // Construction registers one NOT_VISIBLE view. Each fifth tap shows the layout and
        // registers an OTHER view, and the sixth hides it and removes that view. The count then
        // starts over, which is why four taps in the second round still leave the layout hidden.
        assertEquals(Arrays.asList("added NOT_VISIBLE", "added OTHER", "removed", "added OTHER", "removed"), events);
    }

    @Test
    public void debugOverlayShowsAStreamThatIsNotHls() {
        new DebugController(new PlayerProviderImpl(new ExoFenbenixPlayer.Factory(new ForwardingPlayer(player) {
            // The manifest is not an HLS one, yet the overlay, read right after construction,
            // still starts with the version line.
            @Override public Object getCurrentManifest() { return "a DASH manifest"; }
        }).create(), view));
        TextView text = (TextView) ((LinearLayout) view.findViewWithTag("fenbenixTopDebugLayout")).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Fenbenix version: 1.1.1"));
    }

    @Test
    public void customTagParserKeepsEachRangeAndDateOnce() throws Exception {
        CustomTagParser parser = CustomTagParser.getInstance();
        // The parser is a singleton that keeps earlier entries, so the counts are taken first and
        // the new items are read at those indexes.
        int ranges = parser.getDateRanges().size(), dates = parser.getProgramDateTimes().size();
        for (int i = 0; i < 2; i++) {
            for (String tag : new String[]{"#EXT-X-DATERANGE:ID=\"r,1\",START-DATE=\"2030-01-01T00:00:10.000Z\",DURATION=30.5",
                    "#EXT-X-PROGRAM-DATE-TIME:2030-01-01T00:00:08.000+00:00", "#EXTINF:2.000,"}) {
                // Each tag goes in twice, and the repeats must not add a second range or date.
                parser.ParseCustomTags(tag);
            }
        }
        CustomTagParser.DateRanges range = parser.getDateRanges().get(ranges);
        assertEquals(ranges + 1, parser.getDateRanges().size());
        // The ID keeps its quoted comma, fenbenixDuration is DURATION in ms (30.5 gives 30500),
        // and duration keeps the raw seconds. The 2 s between the program date and the range start
        // appears below as a difference of 2000000, so these dates count microseconds.
        assertEquals("r,1 1893456010000000 30500 30.5", range.id + " " + range.startDate + " " + range.fenbenixDuration + " " + range.duration);
        CustomTagParser.ProgramDateTime date = parser.getProgramDateTimes().get(dates);
        assertEquals(dates + 1, parser.getProgramDateTimes().size());
        // endDate is the program date plus the following EXTINF of 2.000 s, which here equals the
        // range's start; duration keeps that 2.0.
        assertEquals("1893456008000000 1893456010000000 2.0", date.startDate + " " + date.endDate + " " + date.duration);
        // A program date that does not parse throws IOException.
        assertThrows(IOException.class, () -> parser.ParseCustomTags("#EXT-X-PROGRAM-DATE-TIME:yesterday"));
    }

    @Test
    public void sourceCarriesTheUserAgentOrTheApp() {
        // With an ad id, the existing query t=1 stays first, followed by advertisingId, isLAT and
        // the agent, whose space is encoded as %20. Without one, isLAT=false and the app id and
        // version are appended instead.
        assertEquals("https://h/p.m3u8?t=1&advertisingId=ad-id&isLAT=true&userAgent=agent%201",
                new FenbenixSource("https://h/p.m3u8?t=1", "ad-id", true, "agent 1").getSourceUri().toString());
        assertEquals("https://h/p.m3u8?isLAT=false&applicationId=com.app&appVersion=2.0",
                new FenbenixSource("https://h/p.m3u8", null, false, "com.app", "2.0").getSourceUri().toString());
    }
}
