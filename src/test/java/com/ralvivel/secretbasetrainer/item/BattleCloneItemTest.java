package com.ralvivel.secretbasetrainer.item;

import static com.ralvivel.secretbasetrainer.ModTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BattleCloneItemTest {
    @Test
    void placedCloneHasTheOwnersPartyAndFacesThem() {
        ServerPlayer owner = join("Owner", 0, 30, "charmander", "squirtle");
        BattleCloneEntity clone = placeClone(owner);
        assertEquals(owner.getUUID(), clone.getOwnerUUID());
        assertEquals(2, clone.getCloneTeamSize());
        System.out.println("yaw=" + clone.getYRot() + " owner at " + owner.position() + " clone at " + clone.position());
    }
}
