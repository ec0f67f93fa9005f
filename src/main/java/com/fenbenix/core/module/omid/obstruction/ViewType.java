/*
 * Kind given with each view passed to OmidViewCallback.onViewAdded.
 */
package com.fenbenix.core.module.omid.obstruction;

public enum ViewType {
    OTHER, NOT_VISIBLE
}
