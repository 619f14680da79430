// Stand-in for the host's (Cobblemon) class; see README, "stubs/".
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.HeldItemEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.activestate.InactivePokemonState;
import com.cobblemon.mod.common.pokemon.activestate.PokemonState;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.Set;
import java.util.UUID;

/**
 * A Pokémon. Saved fields (NBT and JSON alike): uuid, species, level, nickname, ability, held item,
 * current health, tethering id and persistent data. State, entity and store coordinates are runtime only.
 */
public class Pokemon {
    public static final Companion Companion = new Companion();
    private static final FormData NO_FORM = new FormData(Set.of());

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private MutableComponent nickname;
    private Ability ability;
    private ItemStack heldItem = ItemStack.EMPTY;
    private int currentHealth;
    private UUID tetheringId;
    private CompoundTag persistentData = new CompoundTag();
    private PokemonState state = new InactivePokemonState();
    private final SettableObservable<StoreCoordinates<?>> storeCoordinates = new SettableObservable<>(null);

    public Pokemon() {
        currentHealth = getMaxHealth();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    /** Changes the species; the ability follows the species unless one was set, and HP follows the new maximum. */
    public void setSpecies(Species species) {
        boolean wasFull = currentHealth >= getMaxHealth();
        this.species = species;
        if (ability == null && species != null) {
            ability = new Ability(Abilities.INSTANCE.get(species.getDefaultAbility()));
        }
        refitHealth(wasFull);
    }

    public int getLevel() {
        return level;
    }

    /** Level 1..100; the maximum HP is recomputed (a Pokémon at full HP stays full, otherwise HP is capped). */
    public void setLevel(int level) {
        boolean wasFull = currentHealth >= getMaxHealth();
        // The upper bound is a fixed 100 in this stub, while Cobblemon takes the maximum level
        // from its configuration; loading from NBT or JSON clamps the same way.
        this.level = Math.max(1, Math.min(100, level));
        refitHealth(wasFull);
    }

    private void refitHealth(boolean wasFull) {
        currentHealth = wasFull ? getMaxHealth() : Math.min(currentHealth, getMaxHealth());
    }

    /** The usual HP formula with no IVs/EVs: 2 * base * level / 100 + level + 10. */
    public int getMaxHealth() {
        int base = species != null ? species.getBaseHp() : 50;
        // Cobblemon also adds the Pokémon's IV and a quarter of its EV to the doubled base before
        // scaling by level; here both count as zero, so base 50 at level 50 gives 2 * 50 * 50 /
        // 100 + 50 + 10 = 110.
        return 2 * base * level / 100 + level + 10;
    }

    /** Restores full HP. */
    public void heal() {
        currentHealth = getMaxHealth();
    }

    public boolean isFainted() {
        return currentHealth <= 0;
    }

    public boolean isLegendary() {
        return species != null && species.isLegendary();
    }

    public ElementalType getPrimaryType() {
        return species.getPrimaryType();
    }

    public ElementalType getSecondaryType() {
        return species.getSecondaryType();
    }

    public FormData getForm() {
        return species != null ? species.getStandardForm() : NO_FORM;
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    /**
     * Gives the Pokémon {@code stack} (one of it when {@code decrement}, which also shrinks the given stack) and
     * returns the item it held before. HELD_ITEM_PRE is posted first; if cancelled nothing changes and EMPTY is returned.
     */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement) {
        ItemStack receiving = stack.copy();
        if (decrement && !receiving.isEmpty()) {
            receiving.setCount(1);
        }
        HeldItemEvent.Pre event = new HeldItemEvent.Pre(this, receiving, heldItem);
        CobblemonEvents.HELD_ITEM_PRE.emit(event);
        if (event.isCanceled()) {
            return ItemStack.EMPTY;
        }
        ItemStack returning = heldItem;
        heldItem = receiving;
        if (decrement && !stack.isEmpty()) {
            stack.shrink(1);
        }
        return returning;
    }

    public MutableComponent getNickname() {
        return nickname;
    }

    public void setNickname(MutableComponent nickname) {
        this.nickname = nickname;
    }

    public Ability getAbility() {
        return ability != null ? ability : new Ability(Abilities.INSTANCE.get("none"));
    }

    public PokemonEntity getEntity() {
        return state instanceof SentOutState sentOut ? sentOut.getEntity() : null;
    }

    public void setState(PokemonState state) {
        this.state = state;
    }

    public SettableObservable<StoreCoordinates<?>> getStoreCoordinates() {
        return storeCoordinates;
    }

    public void setTetheringId(UUID tetheringId) {
        this.tetheringId = tetheringId;
    }

    /** Free-form data kept with the Pokémon (flag properties live here). */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** An independent copy of every saved field; a fresh UUID when {@code newUUID}. */
    public Pokemon clone(boolean newUUID, RegistryAccess registryAccess) {
        Pokemon copy = new Pokemon().loadFromNBT(registryAccess, saveToNBT(registryAccess, new CompoundTag()));
        if (newUUID) {
            copy.uuid = UUID.randomUUID();
        }
        return copy;
    }

    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (species != null) {
            tag.putString("Species", species.getResourceIdentifier().toString());
        }
        tag.putInt("Level", level);
        if (nickname != null) {
            tag.putString("Nickname", nickname.getString());
        }
        if (ability != null) {
            tag.putString("Ability", ability.getName());
        }
        if (!heldItem.isEmpty()) {
            tag.put("HeldItem", heldItem.save(registryAccess));
        }
        tag.putInt("Health", currentHealth);
        if (tetheringId != null) {
            tag.putUUID("TetheringId", tetheringId);
        }
        tag.put("PersistentData", persistentData.copy());
        return tag;
    }

    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag tag) {
        uuid = tag.hasUUID("UUID") ? tag.getUUID("UUID") : UUID.randomUUID();
        species = tag.contains("Species") ? speciesOf(tag.getString("Species")) : null;
        level = Math.max(1, Math.min(100, tag.contains("Level") ? tag.getInt("Level") : 1));
        nickname = tag.contains("Nickname") ? Component.literal(tag.getString("Nickname")) : null;
        ability = tag.contains("Ability") ? new Ability(Abilities.INSTANCE.get(tag.getString("Ability"))) : null;
        heldItem = tag.contains("HeldItem") ? ItemStack.parseOptional(registryAccess, tag.getCompound("HeldItem")) : ItemStack.EMPTY;
        currentHealth = tag.contains("Health") ? Math.min(tag.getInt("Health"), getMaxHealth()) : getMaxHealth();
        tetheringId = tag.hasUUID("TetheringId") ? tag.getUUID("TetheringId") : null;
        persistentData = tag.getCompound("PersistentData").copy();
        return this;
    }

    public JsonObject saveToJSON(RegistryAccess registryAccess, JsonObject json) {
        json.addProperty("uuid", uuid.toString());
        if (species != null) {
            json.addProperty("species", species.getResourceIdentifier().toString());
        }
        json.addProperty("level", level);
        if (nickname != null) {
            json.addProperty("nickname", nickname.getString());
        }
        if (ability != null) {
            json.addProperty("ability", ability.getName());
        }
        if (!heldItem.isEmpty()) {
            json.addProperty("heldItem", heldItem.save(registryAccess).toString());
        }
        json.addProperty("currentHealth", currentHealth);
        if (tetheringId != null) {
            json.addProperty("tetheringId", tetheringId.toString());
        }
        json.addProperty("persistentData", persistentData.toString());
        return json;
    }

    /** Fills this Pokémon from {@link #saveToJSON} output; throws IllegalArgumentException for bad data. */
    public Pokemon loadFromJSON(RegistryAccess registryAccess, JsonObject json) {
        try {
            uuid = json.has("uuid") ? UUID.fromString(json.get("uuid").getAsString()) : UUID.randomUUID();
            species = json.has("species") ? speciesOf(json.get("species").getAsString()) : null;
            level = Math.max(1, Math.min(100, json.has("level") ? json.get("level").getAsInt() : 1));
            nickname = json.has("nickname") ? Component.literal(json.get("nickname").getAsString()) : null;
            ability = json.has("ability") ? new Ability(Abilities.INSTANCE.get(json.get("ability").getAsString())) : null;
            heldItem = json.has("heldItem")
                    ? ItemStack.parseOptional(registryAccess, TagParser.parseTag(json.get("heldItem").getAsString()))
                    : ItemStack.EMPTY;
            currentHealth = json.has("currentHealth") ? Math.min(json.get("currentHealth").getAsInt(), getMaxHealth()) : getMaxHealth();
            tetheringId = json.has("tetheringId") ? UUID.fromString(json.get("tetheringId").getAsString()) : null;
            persistentData = json.has("persistentData") ? TagParser.parseTag(json.get("persistentData").getAsString()) : new CompoundTag();
            return this;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Pokémon JSON: " + e.getMessage(), e);
        }
    }

    private static Species speciesOf(String id) {
        Species found = PokemonSpecies.INSTANCE.getByIdentifier(ResourceLocation.parse(id));
        if (found == null) {
            throw new IllegalArgumentException("Unknown species " + id);
        }
        return found;
    }

    @Override
    public String toString() {
        return (species != null ? species.getName() : "?") + " Lv." + level + " " + uuid;
    }

    /** Kotlin companion: {@code Pokemon.Companion.loadFromJSON(..)}. */
    public static final class Companion {
        private Companion() {
        }

        /** A new Pokémon from {@link Pokemon#saveToJSON} output, or null when the JSON cannot be read. */
        public Pokemon loadFromJSON(RegistryAccess registryAccess, JsonObject json) {
            try {
                return new Pokemon().loadFromJSON(registryAccess, json);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
