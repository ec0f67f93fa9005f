/*
 * The player side the engine drives: it takes the event handler and reports the current time.
 */
package com.fenbenix.core.adapter;

import com.fenbenix.core.events.IPlayerEventHandler;

public interface IPlayerAdapter {
    void setPlayerEventHandler(IPlayerEventHandler handler);

    long getCurrentTime();
}
