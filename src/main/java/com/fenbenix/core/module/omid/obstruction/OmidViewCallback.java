/*
 * Notifies a listener when a view is added, with its ViewType, or removed.
 */
package com.fenbenix.core.module.omid.obstruction;

import android.view.View;

public interface OmidViewCallback {
    void onViewAdded(View view, ViewType viewType);

    void onViewRemoved(View view);
}
