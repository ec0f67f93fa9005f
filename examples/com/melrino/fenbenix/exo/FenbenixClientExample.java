/*
 * Plays a stream through FenbenixClient in a Robolectric test and prints what the ad layer reports
 * over sixteen simulated seconds. The client is given the player, a view to host the ad controls,
 * an app config, a source URL from the local server, and a listener that prints each ad entry,
 * exit, pause and resume. Only when start hands back the resolved source is the player loaded and
 * started. The loop then advances time one second at a time and prints whether the two tagged
 * control views are visible. At second nine it pauses and resumes the player and toggles
 * picture-in-picture. At the end it releases the client, then the player, and lists the beacons
 * the server recorded.
 */
package com.melrino.fenbenix.exo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbenix.core.events.FenbenixAdEventModel;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.melrino.fenbenix.exo.events.GlobalEventCallback;
import com.melrino.fenbenix.exo.models.AppConfig;
import com.melrino.fenbenix.exo.models.Dfp;
import com.melrino.fenbenix.exo.stub.FenbenixAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * An app's part: a real ExoPlayer and a player view, a FenbenixClient against the ad server
 * stand-in, the received source played, then picture-in-picture and release.
 */
@RunWith(RobolectricTestRunner.class)
public class FenbenixClientExample {

    @Test
    public void run() throws Exception {
        FenbenixAdServer server = new FenbenixAdServer(10, 6);
        Context context = RuntimeEnvironment.getApplication();
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        FrameLayout playerView = new FrameLayout(context);
        FenbenixClient client = new FenbenixClient.Builder()
                .setAppConfig(new AppConfig("com.example.app", "1.0"))
                .setPlayer(player)
                .setPlayerSurface(playerView)
                .setSourceUrl(server.url("/live/channel1"))
                .setDfp(new Dfp("ExoPlayer", "2.19.1", "https://example.com/watch/channel1"))
                .setEventListener(new GlobalEventCallback() {
                    @Override public void onAdIn(FenbenixAdEventModel e) { print("ad in", e, 0); }
                    @Override public void onAdProgress(FenbenixAdEventModel e) { }
                    @Override public void onAdOut(FenbenixAdEventModel e) { print("ad out", e, 0); }
                    @Override public void onAdPause(FenbenixAdEventModel e, long position) { print("ad pause", e, position); }
                    @Override public void onAdResume(FenbenixAdEventModel e, long position) { print("ad resume", e, position); }
                })
                .build();
        // The callback receives the resolved source, and the player gets its media item only here,
        // so nothing plays until resolution has answered.
        client.start(source -> {
            System.out.println("source: " + source.getSourceUri());
            player.setMediaItem(MediaItem.fromUri(source.getSourceUri()));
            player.prepare();
            player.play();
        });
        // Each pass advances about one simulated second through pump(1000) and then samples the
        // controls, so the printed second count matches the main looper's clock.
        for (int second = 1; second <= 16; second++) {
            pump(1000);
            System.out.println(second + " s: " + controls(playerView));
            // The 500 ms pause before play gives the pause and resume listener methods a chance to
            // print; the two prints that follow show the controls' visibility with
            // picture-in-picture on and then off.
            if (second == 9) {
                player.pause();
                pump(500);
                player.play();
                client.pipMode(true);
                System.out.println("pip: " + controls(playerView));
                client.pipMode(false);
                System.out.println("pip off: " + controls(playerView));
            }
        }
        client.release();
        player.release();
        // A last pump lets work queued by the two release calls run on the main looper and the
        // other threads before the server stops.
        pump(500);
        server.stop();
        System.out.println("released; beacons recorded:");
        // The beacon list is read after stop, so it holds every request the server took during the
        // run.
        for (String beacon : server.beacons) System.out.println("  " + beacon);
    }

    /**
     * The position is appended only when above zero, and onAdIn and onAdOut pass 0, so only pause
     * and resume lines can show it.
     */
    private static void print(String what, FenbenixAdEventModel e, long position) {
        System.out.println(what + ": ad " + e.getAd().getTimestamp() + " (" + e.getAd().getType() + ", "
                + e.getAd().getDuration() + " ms) at " + e.getProgramDate() + (position > 0 ? ", position " + position : ""));
    }

    /**
     * Views are found by tag anywhere under the player view; a tag that is not found yields null,
     * which visible reports as false.
     */
    private static String controls(View playerView) {
        return "call-to-action " + visible(playerView.findViewWithTag("c2aStandardContainer"))
                + ", timer " + visible(playerView.findViewWithTag("singleAdTimerControl"));
    }

    private static boolean visible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    // The paused main looper runs on Robolectric's clock; the player's and HTTP threads need real time.
    private static void pump(long ms) throws InterruptedException {
        // The time is advanced in 100 ms steps, each followed by 5 ms of real sleep; for example,
        // pump(1000) makes ten idleFor calls and sleeps about 50 ms in all.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
