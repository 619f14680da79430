// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.api;

/** Declaration order is emission order: HIGHEST handlers run first. */
public enum Priority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
