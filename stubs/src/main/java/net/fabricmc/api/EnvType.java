// Stand-in for the host's (Fabric Loader) class; see README, "stubs/".
package net.fabricmc.api;

public enum EnvType {
    /**
     * Fabric also defines SERVER.
     */
    CLIENT
}
