// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
