/*
 * Holds the ad engine's settings, filled through its Builder. Config keeps the builder itself and
 * every getter reads that builder's fields, so nothing is copied at build time. Fenbenix reads the
 * player provider, logger, user agent and dfp, and OmidManager reads the player provider and
 * obstructions.
 */
package com.fenbenix.core;

import android.view.View;

import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.module.dfp.DfpConfig;
import com.fenbenix.core.utility.ILogger;

import java.util.List;

public class Config {
    /**
     * Because the builder is kept and not copied, setting a field on it after build changes what
     * this Config returns.
     */
    private final Builder builder;

    private Config(Builder builder) {
        this.builder = builder;
    }

    public DfpConfig getDfp() {
        return builder.dfp;
    }

    public PlayerProvider getPlayerProvider() {
        return builder.playerProvider;
    }

    public ILogger getLogger() {
        return builder.logger;
    }

    public String getUserAgent() {
        return builder.userAgent;
    }

    public List<View> getFriendlyObstructions() {
        return builder.friendlyObstructions;
    }

    /**
     * Unset fields stay null. Fenbenix skips a null logger, resolveUrl skips a null dfp, and
     * OmidManager skips null obstructions, but Fenbenix's constructor uses the player provider
     * without a check, so it must be set.
     */
    public static class Builder {
        private DfpConfig dfp;
        private PlayerProvider playerProvider;
        private ILogger logger;
        private String userAgent;
        private List<View> friendlyObstructions;

        public Builder setDfp(DfpConfig dfp) { this.dfp = dfp; return this; }
        public Builder setPlayerProvider(PlayerProvider playerProvider) { this.playerProvider = playerProvider; return this; }
        public Builder setLogger(ILogger logger) { this.logger = logger; return this; }
        public Builder setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Builder setFriendlyObstructions(List<View> friendlyObstructions) { this.friendlyObstructions = friendlyObstructions; return this; }

        /**
         * Each call wraps the same builder, so all Configs built from one builder share its
         * values.
         */
        public Config build() {
            return new Config(this);
        }
    }
}
