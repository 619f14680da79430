// Stand-in for the host's (NeoForge) class; see README, "stubs/".
package net.neoforged.fml;

/**
 * Empty here; the real container carries the mod's id, its info and its event bus.
 */
public abstract class ModContainer {
}
