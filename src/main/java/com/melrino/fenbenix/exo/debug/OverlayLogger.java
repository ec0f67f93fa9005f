/*
 * Implements ILogger by adding each message as a new TextView at the top of the given ViewGroup,
 * so the newest entry comes first. Color depends on the level: default for log, blue for debug,
 * red for error and magenta for warn. Views are built on the main thread through a Handler, so
 * callers may log from any thread. If the layout is null, every message is dropped.
 */
package com.melrino.fenbenix.exo.debug;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import com.fenbenix.core.utility.ILogger;

public class OverlayLogger implements ILogger{

    private final ViewGroup debugLayout;
    private final Handler handlerMainThread;

    public OverlayLogger(ViewGroup debugLayout) {
        this.debugLayout = debugLayout;
        // An async Handler on the main looper runs the posted view work on the UI thread without
        // waiting on synchronous barriers.
        this.handlerMainThread = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    @Override
    public void log(String content) {
        if (debugLayout == null) return;
        handlerMainThread.post(() -> {
            TextView logText = new TextView(debugLayout.getContext());
            logText.setText(content);
            // Inserting at index 0 puts each new message above the earlier ones.
            debugLayout.addView(logText, 0);
        });

    }

    @Override
    public void debug(String content) {
        if (debugLayout == null) return;
        handlerMainThread.post(() -> {
            TextView logText = new TextView(debugLayout.getContext());
            logText.setText(content);
            logText.setTextColor(Color.BLUE);
            debugLayout.addView(logText, 0);
        });
    }

    @Override
    public void error(String content) {
        if (debugLayout == null) return;
        handlerMainThread.post(() -> {
            TextView logText = new TextView(debugLayout.getContext());
            logText.setText(content);
            logText.setTextColor(Color.RED);
            debugLayout.addView(logText, 0);
        });
    }

    @Override
    public void warn(String content) {
        if (debugLayout == null) return;
        handlerMainThread.post(() -> {
            TextView logText = new TextView(debugLayout.getContext());
            logText.setText(content);
            logText.setTextColor(Color.MAGENTA);
            debugLayout.addView(logText, 0);
        });
    }

}
