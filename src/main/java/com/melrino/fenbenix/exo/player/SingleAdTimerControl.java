package com.melrino.fenbenix.exo.player;

/**
 * Whether the wrapper puts the standard single-ad timer into the player view.
 */
public class SingleAdTimerControl {
    private final boolean standard;

    private SingleAdTimerControl(boolean standard) {
        this.standard = standard;
    }

    public boolean isStandard() {
        return standard;
    }

    public static class Builder {
        private final boolean standard;

        public Builder(boolean standard) {
            this.standard = standard;
        }

        public SingleAdTimerControl build() {
            return new SingleAdTimerControl(standard);
        }
    }
}
