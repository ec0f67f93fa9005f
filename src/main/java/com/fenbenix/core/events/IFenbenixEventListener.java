/*
 * Public ad events: in, out and progress must be implemented, while pause and resume default to
 * no-ops. As a java.util.Observer it also needs update.
 */
package com.fenbenix.core.events;

import java.util.Observer;

public interface IFenbenixEventListener extends Observer {
    void onFenbenixAdIn(FenbenixAdEventModel model);

    void onFenbenixAdOut(FenbenixAdEventModel model);

    void onFenbenixAdProgress(FenbenixAdEventModel model);

    default void onFenbenixAdPause(FenbenixAdEventModel model, long position) {}

    default void onFenbenixAdResume(FenbenixAdEventModel model, long position) {}
}
