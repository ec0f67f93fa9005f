/*
 * FenbenixWrapper implements onReady and starts its engine when it is called.
 */
package com.melrino.fenbenix.exo.player;

public interface IPlayerEvent {
    void onReady(String source);
}
