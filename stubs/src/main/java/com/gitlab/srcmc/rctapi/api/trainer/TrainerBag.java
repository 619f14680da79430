// Stand-in for the host's (RCT trainer API) class; see README, "stubs/".
package com.gitlab.srcmc.rctapi.api.trainer;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** Items a trainer may use in battle. */
public class TrainerBag {
    private final List<ItemStack> items = new ArrayList<>();

    @Override
    public TrainerBag clone() {
        TrainerBag copy = new TrainerBag();
        items.forEach(stack -> copy.items.add(stack.copy()));
        return copy;
    }
}
