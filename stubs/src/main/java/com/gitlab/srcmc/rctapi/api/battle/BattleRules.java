// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.battle;

public class BattleRules {
    private final int maxItemUses;

    private BattleRules(int maxItemUses) {
        this.maxItemUses = maxItemUses;
    }

    public static class Builder {
        private int maxItemUses = -1;

        public Builder withMaxItemUses(int maxItemUses) {
            this.maxItemUses = maxItemUses;
            return this;
        }

        public BattleRules build() {
            return new BattleRules(maxItemUses);
        }
    }
}
