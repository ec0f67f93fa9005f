/*
 * Immutable holder of three strings: a player type, a player version and a description URL. All
 * three are set once in the constructor and returned as given, including null.
 */
package com.melrino.fenbenix.exo.models;

public class Dfp {
    private final String playerType;
    private final String playerVersion;
    private final String descriptionUrl;

    public Dfp(String playerType, String playerVersion, String descriptionUrl) {
        this.playerType = playerType;
        this.playerVersion = playerVersion;
        this.descriptionUrl = descriptionUrl;
    }

    public String getPlayerType() {
        return playerType;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }
}
