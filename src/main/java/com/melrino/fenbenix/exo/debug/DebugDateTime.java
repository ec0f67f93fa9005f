/*
 * Keeps a debug TextView filled with player details and, for HLS streams, the playback wall-clock
 * time plus the date ranges and program date times parsed from playlist tags. Each range is
 * colored by where playback falls: green before it, red inside it, white after it. Refreshes come
 * from a Runnable that posts itself on the TextView every second and also from player state and
 * discontinuity callbacks. start and stop are idempotent through the started flag, and everything
 * must run on the main looper.
 */
package com.melrino.fenbenix.exo.debug;

import android.graphics.Color;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.fenbenix.core.player.FenbenixPlayer;
import com.melrino.fenbenix.exo.util.CustomTagParser;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.Date;
import java.util.List;

class DebugDateTime implements FenbenixPlayer.Listener, Runnable{
    private static final int REFRESH_INTERVAL_MS = 1000;

    private final FenbenixPlayer player;
    private final TextView textView;

    private boolean started;

    public DebugDateTime(FenbenixPlayer player, TextView textView){
        // Throws IllegalArgumentException unless the player's application looper is the main
        // looper, because the TextView is updated directly from these callbacks.
        Assertions.checkArgument(player.getApplicationLooper() == Looper.getMainLooper());
        this.player = player;
        this.textView = textView;
    }

    public final void start() {
        if (started) {
            return;
        }
        started = true;
        player.addListener(this);
        updateAndPost();
    }

    public final void stop() {
        if (!started) {
            return;
        }
        started = false;
        player.removeListener(this);
        // Removing the pending runnable stops any refresh from happening after stop.
        textView.removeCallbacks(this);
    }

    // FenbenixPlayer.Listener implementation.

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updateAndPost();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        updateAndPost();
    }

    // Runnable implementation.

    @Override
    public final void run() {
        updateAndPost();
    }

    // Internal methods.

    protected final void updateAndPost() {
        getDateInformation();
        // Clearing the earlier post keeps just one refresh queued. Otherwise each listener
        // callback would add another pending refresh and speed up the loop.
        textView.removeCallbacks(this);
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }

    protected void getDateInformation() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Object manifest = player.getCurrentManifest();
        SpannableString text = new SpannableString(String.format("Fenbenix version: %s\n", "1.1.1"));
        text.setSpan(new ForegroundColorSpan(Color.CYAN), 0, text.length(), 0);
        builder.append(text);
        text = new SpannableString(String.format("Player: %s, version: %s\n", player.getPlayerType(), player.getPlayerVersion()));
        text.setSpan(new ForegroundColorSpan(Color.CYAN), 0, text.length(), 0);
        builder.append(text);
        // Shows how far the buffer runs ahead of playback: a buffered position of 12,500 ms minus
        // a position of 4,000 ms is 8,500 ms, which integer division turns into 8 s.
        long bufferedPosition = player.getContentBufferedPosition() - player.getContentPosition();
        text = new SpannableString(String.format("Buffer Time (Sec): %s\n", bufferedPosition/1000));
        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), 0);
        builder.append(text);

        Date startDate = new Date();
        // When there is no HLS manifest, playbackTime stays -1 and no date section is shown.
        long playbackTime = -1;
        HlsManifest hlsManifest = null;
        if (manifest instanceof HlsManifest){
            hlsManifest = (HlsManifest) manifest;
            // Playlist start time in milliseconds plus the position in milliseconds gives the
            // epoch milliseconds that Date expects.
            playbackTime = hlsManifest.mediaPlaylist.startTimeUs/1000 + player.getCurrentPosition();
            startDate = new Date(playbackTime);
        }

        if (hlsManifest != null){
            SpannableString hlsProgramDate = new SpannableString(startDate.toString());
            hlsProgramDate.setSpan(new ForegroundColorSpan(Color.WHITE), 0, hlsProgramDate.length(), 0);
            builder.append(hlsProgramDate);

            // The same parser instance is used on every refresh, and every tag is fed to it each
            // time.
            CustomTagParser tagParser = CustomTagParser.getInstance();
            List<String> hlsTags = hlsManifest.mediaPlaylist.tags;
            try {
                // An IOException ends the loop early and is ignored. The lists read below come
                // from the parser in whatever state it was left.
                for(int i=0; i<hlsTags.size(); i++){
                    tagParser.ParseCustomTags(hlsTags.get(i));
                }
            } catch (IOException e) {

            }
            List<CustomTagParser.DateRanges> dateRanges = tagParser.getDateRanges();
            for(int i=0; i<dateRanges.size(); i++) {

                CustomTagParser.DateRanges dateRange = dateRanges.get(i);
                // startDate is in microseconds, so it is divided by 1000 for Date. fenbenixDuration
                // is added as milliseconds.
                SpannableString rangesSpan = new SpannableString(String.format("\nDate Range : ID: %s Starts at: %s, Ends at: %s, Duration(Sec): %s",
                        dateRange.id, new Date(dateRange.startDate / 1000),
                        new Date(dateRange.startDate / 1000 + dateRange.fenbenixDuration), dateRange.duration));

                // For a range starting at 10,000 ms with a fenbenixDuration of 5,000, playback at
                // 8,000 is green, 12,000 is red and 16,000 is white. Both boundaries count as red.
                if (playbackTime < dateRange.startDate / 1000) {
                    rangesSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 0, rangesSpan.length(), 0);
                }else if (playbackTime > dateRange.startDate/1000 + dateRange.fenbenixDuration){
                    rangesSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, rangesSpan.length(), 0);
                }
                else {
                    rangesSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, rangesSpan.length(), 0);
                }
                builder.append(rangesSpan);
            }

            List<CustomTagParser.ProgramDateTime> programDateTimes = tagParser.getProgramDateTimes();
            for (int i = 0; i<programDateTimes.size(); i++) {
                CustomTagParser.ProgramDateTime programDateTime = programDateTimes.get(i);
                SpannableString programDateSpan = new SpannableString(String.format("\nProgramDateTimes : Starts at: %s, Ends at: %s, Duration(Sec): %s",
                        new Date(programDateTime.startDate / 1000), new Date(programDateTime.endDate / 1000), Double.toString(programDateTime.duration)));
                // The same three-way coloring applies, except the end comes from endDate converted
                // from microseconds rather than from an added duration.
                if (playbackTime < programDateTime.startDate / 1000) {
                    programDateSpan.setSpan(new ForegroundColorSpan(Color.GREEN), 0, programDateSpan.length(), 0);
                }else if (playbackTime > programDateTime.endDate/1000){
                    programDateSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, programDateSpan.length(), 0);
                }
                else {
                    programDateSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, programDateSpan.length(), 0);
                }
                builder.append(programDateSpan);
            }

        }

        if (builder.length() != 0) {
            textView.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            textView.setText("");
        }
    }

}
