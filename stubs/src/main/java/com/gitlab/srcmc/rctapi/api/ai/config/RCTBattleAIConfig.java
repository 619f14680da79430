// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.ai.config;

/** Weights of the trainer AI's choices. */
public class RCTBattleAIConfig {
    private final double moveBias;
    private final double statusMoveBias;
    private final double switchBias;
    private final double itemBias;
    private final double maxSelectMargin;

    private RCTBattleAIConfig(Builder builder) {
        this.moveBias = builder.moveBias;
        this.statusMoveBias = builder.statusMoveBias;
        this.switchBias = builder.switchBias;
        this.itemBias = builder.itemBias;
        this.maxSelectMargin = builder.maxSelectMargin;
    }

    public static class Builder {
        private double moveBias = 1.0;
        private double statusMoveBias = 1.0;
        private double switchBias = 1.0;
        private double itemBias = 1.0;
        private double maxSelectMargin = 0.1;

        public Builder withMoveBias(double value) {
            moveBias = value;
            return this;
        }

        public Builder withStatusMoveBias(double value) {
            statusMoveBias = value;
            return this;
        }

        public Builder withSwitchBias(double value) {
            switchBias = value;
            return this;
        }

        public Builder withItemBias(double value) {
            itemBias = value;
            return this;
        }

        public Builder withMaxSelectMargin(double value) {
            maxSelectMargin = value;
            return this;
        }

        public RCTBattleAIConfig build() {
            return new RCTBattleAIConfig(this);
        }
    }
}
