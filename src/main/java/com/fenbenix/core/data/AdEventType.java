/*
 * Lists the ad events the engine tracks, each with a fixed camel-case name looked up by fromName.
 */
package com.fenbenix.core.data;

public enum AdEventType {
    IMPRESSION("impression"), START("start"), FIRST_QUARTILE("firstQuartile"), MID_POINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"), COMPLETED("complete"), CLICK("clickTracking"), CLICK_URL("clickUrl"),
    CLICK_THROUGH("clickThrough"), PAUSE("pause"), RESUME("resume"), VOLUME_CHANGED("volumeChange"),
    MUTE("mute"), UNMUTE("unmute"), FULLSCREEN("fullscreen"), EXIT_FULLSCREEN("exitFullscreen");

    private final String name;

    AdEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * This is an exact, case-sensitive linear scan; for example, "midpoint" gives MID_POINT, and
     * an unknown or differently cased name gives null.
     */
    public static AdEventType fromName(String name) {
        for (AdEventType type : values()) if (type.name.equals(name)) return type;
        return null;
    }
}
