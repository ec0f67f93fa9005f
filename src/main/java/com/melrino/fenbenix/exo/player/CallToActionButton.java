package com.melrino.fenbenix.exo.player;

/**
 * Whether the wrapper puts the standard call-to-action container into the player view.
 */
public class CallToActionButton {
    private final boolean standard;

    private CallToActionButton(boolean standard) {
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

        public CallToActionButton build() {
            return new CallToActionButton(standard);
        }
    }
}
