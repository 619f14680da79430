// Stand-in for the host's (Minecraft's) interface; see README, "stubs/".
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /**
     * Does nothing by default here; Minecraft's holders must implement it.
     */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
