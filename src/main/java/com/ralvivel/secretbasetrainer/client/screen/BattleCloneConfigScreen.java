/*
 * Shows a scaled modal where a clone's owner edits its battle rules, identity, skin, music and
 * saved-team pool, then sends them in one BattleConfigPacket. The constructor copies the entity's
 * current values into screen fields. init rebuilds only the active tab's widgets.
 * syncVisibleInputsToState copies the text boxes back into raw string fields before any tab
 * switch, sub-screen or save, so edits survive rebuilds. saveConfiguration clamps the raw numbers
 * and sends everything at once. Skin changes, battles, removal, rewards and team requests go out
 * as separate packets when clicked. Rendering and mouse input share one scale factor, so drawn
 * positions and hit tests line up.
 */
package com.ralvivel.secretbasetrainer.client.screen;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.google.gson.Gson;
import com.ralvivel.secretbasetrainer.CobblemonSecretBaseTrainer;
import com.ralvivel.secretbasetrainer.audio.MusicFileIndex;
import com.ralvivel.secretbasetrainer.client.SavedTeamsManager;
import com.ralvivel.secretbasetrainer.client.skin.CloneSkinManager;
import com.ralvivel.secretbasetrainer.entity.BattleCloneEntity;
import com.ralvivel.secretbasetrainer.network.BattleConfigPacket;
import com.ralvivel.secretbasetrainer.network.OpenRewardsPacket;
import com.ralvivel.secretbasetrainer.network.OwnerBattlePacket;
import com.ralvivel.secretbasetrainer.network.RemoveClonePacket;
import com.ralvivel.secretbasetrainer.network.RequestTeamPacket;
import com.ralvivel.secretbasetrainer.network.UpdateSkinPacket;
import com.ralvivel.secretbasetrainer.network.UploadSkinPacket;
import com.ralvivel.secretbasetrainer.platform.NetworkHelper;
import com.ralvivel.secretbasetrainer.skin.ServerSkinManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
/**
 * Per-clone battle and rule configuration screen.
 *
 * @apiNote This screen is client-only and collects the owner's selected battle rules, rewards, music and skin configuration before sending the values to the server.
 */
public class BattleCloneConfigScreen extends Screen {
    // Shared styling constants used by the custom-drawn modal frame and body regions.
    private static final float CONFIG_UI_SCALE = 0.90f;
    /**
     * Colors are packed once at class load through color(); an alpha of 245 leaves the panel
     * slightly see-through over the dim overlay.
     */
    private static final int PANEL_BG = color(20, 25, 35, 245);
    private static final int HEADER_BG = color(30, 40, 60, 255);
    private static final int SECTION_BG = color(25, 32, 45, 255);
    private static final int BORDER_COLOR = color(50, 70, 110, 255);
    private static final int BORDER_HIGHLIGHT = color(100, 140, 200, 255);
    private static final int ACCENT_COLOR = color(120, 180, 255, 255);
    private static final int ACCENT_SECONDARY = color(255, 180, 100, 255);
    private static final int TEXT_PRIMARY = color(255, 255, 255, 255);
    private static final int TEXT_SECONDARY = color(200, 220, 240, 255);
    private static final int TEXT_DIM = color(140, 160, 180, 255);
    private static final int WINS_COLOR = color(100, 255, 150, 255);
    private static final int LOSSES_COLOR = color(255, 100, 120, 255);

    // Packs RGBA components into the shared 32-bit ARGB render format.
    private static int color(int r, int g, int b, int a) {
        // Each channel is expected in 0-255, since a larger value would spill into the next
        // channel. Example: color(120, 180, 255, 255) gives 0xFF78B4FF. That is negative as a Java
        // int because the alpha byte sets the sign bit, but the render calls read it as ARGB.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Tabs group the many per-clone settings into readable sections.
    private enum ConfigTab {
        /**
         * Each constant carries the translation key for its tab button label; activeTab chooses
         * which build method init calls.
         */
        GENERAL("gui.cobblemon-secret-base-trainer.config.tab.general"),
        BATTLE("gui.cobblemon-secret-base-trainer.config.tab.battle"),
        EXTRAS("gui.cobblemon-secret-base-trainer.config.tab.extras");

        private final String translationKey;

        ConfigTab(String translationKey) {
            this.translationKey = translationKey;
        }

        private Component getLabel() {
            return Component.translatable(translationKey);
        }
    }

    // The selected format defaults to the clone's current battle format.
    private BattleFormat selectedFormat = null;
    // Displayed values and rules that are sent to the server when the player saves.
    private final BattleCloneEntity entity;
    private static final String CUSTOM_RULES_KEY = "custom_rules";
    /**
     * Sent as the rule-set name in every BattleConfigPacket; the screen offers no other name.
     */
    private static final String CUSTOM_RULES_NAME = "Custom Rules";
    /**
     * Layout offsets in unscaled panel units. The content box starts 56 below panelY. The action
     * block is two 16-high rows plus a 3 gap, 35 high, sitting 12 above the panel bottom with a 5
     * gap above it. With panelHeight 248, the content box therefore ends at panelY + 196.
     */
    private static final int CONTENT_TOP_OFFSET = 56;
    private static final int ACTION_BLOCK_HEIGHT = 35;
    private static final int CONTENT_TO_ACTION_GAP = 5;
    private static final int ACTION_BOTTOM_MARGIN = 12;

    // Runtime config state kept locally until the player saves the screen.
    private String battleFormatCustom = CUSTOM_RULES_KEY;
    /**
     * The numeric fields hold parsed values, while the matching Raw strings hold the text box
     * contents. The strings are only converted and clamped in saveConfiguration.
     */
    private int levelLimit = 50;
    private boolean levelLimitEnabled = false;
    private boolean teamSizeEnabled = false;
    private int teamSizeLimit = 6;
    private boolean monotype = false;
    private boolean noBagItems = false;
    private boolean noHeldItems = false;
    private boolean noLegendary = false;
    /**
     * After the constructor this is always one of AI_KEYS, because convertToKey falls back to
     * "medium".
     */
    private String aiDifficulty = "medium";

    /**
     * Array order defines the click cycle: easy, medium, hard, extreme, then back to easy.
     */
    private static final String[] AI_KEYS = {"easy", "medium", "hard", "extreme"};

    private int battleCooldownMinutes = 0;
    private boolean lineOfSightBattleEnabled = false;
    private int lineOfSightBattleRange = 6;
    private boolean requireRewards = false;
    private boolean noTera = false;
    private boolean noDynamax = false;
    private boolean teraSlotRestrictionEnabled = false;
    private boolean dynamaxSlotRestrictionEnabled = false;
    /**
     * Slot numbers are 1-based team positions, and applyGimmickSlotSelections keeps only 1 to
     * teamSize. LinkedHashSet keeps insertion order, so the lists built for the packet follow it.
     */
    private final Set<Integer> allowedTeraSlots = new LinkedHashSet<>();
    private final Set<Integer> allowedDynamaxSlots = new LinkedHashSet<>();
    private String customName = "";
    private String selectedSkin = "";
    private boolean infiniteRewards = false;
    private boolean randomSavedTeamsOnChallenge = false;
    private boolean randomWalkingEnabled = false;
    private boolean coopBattleEnabled = false;
    /**
     * Names of saved teams chosen for the random pool. An empty set means every saved team with
     * data is eligible at save time.
     */
    private final Set<String> selectedRandomSavedTeams = new LinkedHashSet<>();
    /**
     * Holds a music file name while the screen is open. The entity may supply a namespaced sound
     * ID, which syncMusicIndexFromCurrent maps back to a file name when a match exists.
     */
    private String battleMusic = "";
    private String linkId = "";
    /**
     * Comma-separated link IDs exactly as typed; parseRequiredDefeatIdsForSave splits them into a
     * list only when saving.
     */
    private String requiredDefeatsRaw = "";
    private String requiredDefeatsLockedMessage = "";
    private String levelLimitRaw = "50";
    private String teamSizeRaw = "6";
    private String forcedLevelRaw = "0";
    private String cooldownRaw = "0";
    private String lineOfSightRangeRaw = "6";
    private String randomWalkingRadiusRaw = "4";
    /**
     * Set in init by checking permission level 2; it gates the Infinite Rewards toggle.
     */
    private boolean canEditInfiniteRewards = false;

    /**
     * Skin choices: index 0 means the owner's own skin, and index i means availableSkins.get(i -
     * 1), so the cycle has size + 1 options.
     */
    private List<String> availableSkins;
    private int skinIndex = 0;

    /**
     * Zero means forcing is off and any positive value means on. The toggle sets 50 only as an
     * on-marker; the real level is read from forcedLevelRaw at save.
     */
    private int forcedBattleLevel = 0;

    /**
     * Uses the same scheme as skinIndex: 0 means no custom music and i means availableMusic.get(i
     * - 1).
     */
    private int musicIndex = 0;
    private List<String> availableMusic;
    /**
     * getMusicFiles fills this with file name to namespaced sound ID pairs. It is used only to
     * translate a stored sound ID back into a file name.
     */
    private final Map<String, String> musicFileNameToSoundId = new HashMap<>();

    // Custom button tooltips keyed by widget reference.
    private final Map<AbstractWidget, List<Component>> widgetTooltips = new HashMap<>();
    /**
     * Keeps tooltips in registration order. renderHoveredWidgetTooltip walks it backward, so the
     * last registered widget under the cursor wins. Both tooltip collections are cleared whenever
     * widgets are rebuilt.
     */
    private final List<AbstractWidget> tooltipWidgets = new ArrayList<>();

    // UI helpers that mirror the rest of the mod's modal style.
    private ConfigTab activeTab = ConfigTab.GENERAL;
    /**
     * These references point at the current tab's widgets only. Fields the active tab does not
     * build stay null after resetWidgetReferences, and every use checks for null.
     */
    private CobblemonStyledButton singlesButton;
    private CobblemonStyledButton doublesButton;
    private CobblemonStyledButton triplesButton;
    private EditBox levelLimitField;
    private EditBox customNameField;
    private EditBox linkIdField;
    private EditBox requiredDefeatsField;
    private EditBox requiredDefeatsLockedMessageField;
    private EditBox teamSizeField;
    private EditBox cooldownField;
    private EditBox lineOfSightRangeField;
    private EditBox forcedLevelField;
    private EditBox randomWalkingRadiusField;
    private Button saveConfigButton;
    private Button battleButton;
    private Button removeCloneButton;
    private Button musicButton;
    /**
     * Panel geometry is kept in virtual, unscaled units; the on-screen pixels are these values
     * multiplied by uiScale.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private float uiScale = 1.0f;

    // Creates the config screen and pulls the current clone settings into local fields.
    public BattleCloneConfigScreen(BattleCloneEntity entity) {
        // A blank or unknown stored format string leaves selectedFormat null, which disables Save
        // and Battle until a format button is clicked.
        super(Component.translatable("gui.cobblemon-secret-base-trainer.config.title"));
        this.entity = entity;
        String currentFormat = entity.getBattleFormat();
        if (currentFormat != null && !currentFormat.isBlank()) {
            try {
                this.selectedFormat = BattleFormat.valueOf(currentFormat);
            } catch (IllegalArgumentException e) {
                this.selectedFormat = null;
            }
        }
        this.levelLimitEnabled = entity.isLevelLimitEnabled();
        this.noBagItems = entity.isNoBagItems();
        this.noHeldItems = entity.isNoHeldItems();
        this.monotype = entity.isMonotype();
        this.noLegendary = entity.isNoLegendary();
        // A stored "Hard" lowercases to "hard" and matches; null or unrecognized text becomes
        // "medium".
        this.aiDifficulty = convertToKey(entity.getAIDifficulty(), AI_KEYS, "medium");
        this.battleFormatCustom = CUSTOM_RULES_KEY;
        this.levelLimit = entity.getLevelLimit();
        this.battleCooldownMinutes = entity.getBattleCooldownMinutes();
        this.lineOfSightBattleEnabled = entity.isLineOfSightBattleEnabled();
        this.lineOfSightBattleRange = entity.getLineOfSightBattleRange();
        this.teamSizeEnabled = entity.isTeamSizeEnabled();
        this.teamSizeLimit = entity.getTeamSizeLimit();
        this.requireRewards = entity.isRequireRewards();
        this.noTera = entity.isNoTera();
        this.noDynamax = entity.isNoDynamax();
        this.teraSlotRestrictionEnabled = entity.isTeraSlotRestrictionEnabled();
        this.dynamaxSlotRestrictionEnabled = entity.isDynamaxSlotRestrictionEnabled();
        // addAll copies the entity's slot numbers into this screen's own sets, so later edits here
        // leave the entity's collections untouched until the packet is sent.
        this.allowedTeraSlots.clear();
        this.allowedTeraSlots.addAll(entity.getAllowedTeraSlots());
        this.allowedDynamaxSlots.clear();
        this.allowedDynamaxSlots.addAll(entity.getAllowedDynamaxSlots());
        this.forcedBattleLevel = entity.getForcedBattleLevel();
        this.customName = entity.getCloneCustomName() != null ? entity.getCloneCustomName() : "";
        this.infiniteRewards = entity.isInfiniteRewards();
        this.randomSavedTeamsOnChallenge = entity.isRandomSavedTeamsOnChallenge();
        this.randomWalkingEnabled = entity.isRandomWalkingEnabled();
        this.coopBattleEnabled = entity.isCoopBattleEnabled();
        this.selectedRandomSavedTeams.addAll(entity.getRandomSavedTeamPoolNames());
        this.battleMusic = entity.getBattleMusic() != null ? entity.getBattleMusic() : "";
        this.linkId = entity.getLinkId() != null ? entity.getLinkId() : "";
        // Joined with ", " so the text box shows the list in the same form
        // parseRequiredDefeatIdsForSave accepts back.
        this.requiredDefeatsRaw = String.join(", ", entity.getRequiredDefeatLinkIds());
        this.requiredDefeatsLockedMessage = entity.getRequiredDefeatsLockedMessage() != null ? entity.getRequiredDefeatsLockedMessage() : "";

        CloneSkinManager.refreshSkinList();
        this.availableSkins = CloneSkinManager.getAvailableSkins();
        this.selectedSkin = entity.getSelectedSkin() != null ? entity.getSelectedSkin() : "";
        // A stored skin that is not in the list leaves skinIndex at 0 while selectedSkin keeps its
        // name. The button then shows the owner label, but Save still sends that name unless the
        // skin is cycled.
        this.skinIndex = 0;
        if (!this.selectedSkin.isEmpty()) {
            for (int i = 0; i < this.availableSkins.size(); i++) {
                if (this.availableSkins.get(i).equals(this.selectedSkin)) {
                    this.skinIndex = i + 1;
                    break;
                }
            }
        }

        // Music must be listed before syncMusicIndexFromCurrent runs, because that method needs
        // both the name-to-ID map and the list filled.
        this.availableMusic = getMusicFiles();
        this.syncMusicIndexFromCurrent();
        // Runs after coopBattleEnabled is loaded, so a co-op clone opens with doubles selected
        // even if its stored format was missing or different.
        this.syncCoopFormatSelection();
        this.levelLimitRaw = String.valueOf(this.levelLimit);
        this.teamSizeRaw = String.valueOf(this.teamSizeLimit);
        // Raw strings are seeded from the parsed values so the text boxes open showing the current
        // settings; a non-positive forced level shows as "0".
        this.forcedLevelRaw = this.forcedBattleLevel > 0 ? String.valueOf(this.forcedBattleLevel) : "0";
        this.cooldownRaw = String.valueOf(this.battleCooldownMinutes);
        this.lineOfSightRangeRaw = String.valueOf(this.lineOfSightBattleRange);
        this.randomWalkingRadiusRaw = String.valueOf(entity.getRandomWalkingRadius());
    }

    // Discovers custom music files in the mod's config directory.
    private List<String> getMusicFiles() {
        List<String> musicFiles = new ArrayList<>();
        musicFileNameToSoundId.clear();

        try {
            // When getConfigDir returns null, a relative path under the working directory is used
            // instead. createDirectories succeeds quietly when the folder already exists.
            Path configDir = CobblemonSecretBaseTrainer.getConfigDir();
            Path musicDir = configDir != null
                ? configDir.resolve("cobblemon_secret_base_trainer").resolve("music")
                : Path.of("config/cobblemon_secret_base_trainer/music");
            Files.createDirectories(musicDir);

            MusicFileIndex index = new MusicFileIndex(musicDir);
            index.rebuild();

            for (MusicFileIndex.Entry entry : index.getEntries().values()) {
                // Only entries whose extension equals "ogg" are offered. Each gets a sound ID made
                // of the mod namespace plus its sound path.
                if (!"ogg".equals(entry.extension())) continue;
                String soundId = "cobblemon_secret_base_trainer:" + entry.soundPath();
                musicFiles.add(entry.fileName());
                musicFileNameToSoundId.put(entry.fileName(), soundId);
            }
        } catch (Exception e) {
            // Any failure is logged and the entries gathered so far are returned, possibly none,
            // so the screen still opens with at least the "none" option.
            CobblemonSecretBaseTrainer.LOGGER.error("Failed to load music files: {}", e.getMessage());
        }
        return musicFiles;
    }

    // Normalizes the saved battle music value back to the displayed file name.
    private void syncMusicIndexFromCurrent() {
        musicIndex = 0;
        // A stored value containing a colon is treated as a sound ID and looked up by value in the
        // map; a match replaces it with the file name. The file name's list position + 1 then
        // becomes musicIndex. A value found in neither step leaves musicIndex 0 and battleMusic
        // unchanged.
        if (!battleMusic.isEmpty() && battleMusic.contains(":")) {
            for (Map.Entry<String, String> entry : musicFileNameToSoundId.entrySet()) {
                if (entry.getValue().equals(battleMusic)) {
                    battleMusic = entry.getKey();
                    break;
                }
            }
        }
        if (!battleMusic.isEmpty()) {
            for (int i = 0; i < availableMusic.size(); i++) {
                if (availableMusic.get(i).equals(battleMusic)) {
                    musicIndex = i + 1;
                    break;
                }
            }
        }
    }

    // Converts stored AI identifiers into the fixed option keys used by the UI.
    private String convertToKey(String displayName, String[] keys, String defaultKey) {
        // Matching is case-insensitive through toLowerCase, and a key also matches when its
        // underscores are read as spaces.
        if (displayName == null) return defaultKey;
        String lower = displayName.toLowerCase();
        for (String key : keys) {
            if (key.equals(lower) || key.replace("_", " ").equals(lower)) {
                return key;
            }
        }
        return defaultKey;
    }

    // Builds the colored translatable label shown for each AI difficulty option.
    private Component getAIDisplayName(String key) {
        // Only the difficulty word is colored; the surrounding text comes from the ai_prefix
        // translation, with the colored word as its argument.
        final int difficultyColor = switch (key) {
            case "easy" -> WINS_COLOR;
            case "medium" -> 0xFFFF55;
            case "hard" -> LOSSES_COLOR;
            case "extreme" -> color(170, 35, 35, 255);
            default -> TEXT_PRIMARY;
        };

        return Component.translatable(
            "gui.cobblemon-secret-base-trainer.config.ai_prefix",
            Component.translatable("gui.cobblemon-secret-base-trainer.config.ai." + key)
                .withStyle(style -> style.withColor(difficultyColor))
        );
    }

    // Builds the "Label: ON/OFF" text shown on toggle buttons.
    private Component getToggleButtonLabel(Component label, boolean enabled) {
        // Flattens the label to plain text so a trailing colon from the translation can be
        // dropped. Example: "Monotype:" with true yields "Monotype: ON", with ON in WINS_COLOR.
        // Any styling on the original label is lost.
        String labelText = label.getString();
        if (labelText.endsWith(":")) {
            labelText = labelText.substring(0, labelText.length() - 1);
        }

        return Component.empty()
            .append(Component.literal(labelText))
            .append(Component.literal(": "))
            .append(Component.literal(enabled ? "ON" : "OFF")
                .withStyle(style -> style.withColor(enabled ? WINS_COLOR : LOSSES_COLOR)));
    }

    // Adds a toggle button that flips its own state and calls back into the owning field.
    private Button addToggleButton(int x, int y, int width, int height, Component label, boolean initialValue, Consumer<Boolean> onToggle) {
        return addToggleButton(x, y, width, height, label, initialValue, true, onToggle);
    }

    // Adds a toggle button that flips its own state and calls back into the owning field.
    private Button addToggleButton(int x, int y, int width, int height, Component label, boolean initialValue, boolean active, Consumer<Boolean> onToggle) {
        // A one-element array lets the press lambda reach the button it is passed to, because a
        // local variable cannot be read inside its own initializer. The callback runs before the
        // button flips, so onToggle sees the new value while the button still shows the old one.
        final RuleToggleButton[] buttonRef = new RuleToggleButton[1];
        buttonRef[0] = new RuleToggleButton(
            x,
            y,
            width,
            height,
            getToggleButtonLabel(label, initialValue),
            initialValue,
            button -> {
                boolean nextValue = !buttonRef[0].isToggled();
                onToggle.accept(nextValue);
                buttonRef[0].setToggled(nextValue);
                buttonRef[0].setMessage(getToggleButtonLabel(label, nextValue));
            }
        );
        // An inactive button ignores clicks in the base widget and renders with the disabled
        // colors of RuleToggleButton.
        buttonRef[0].active = active;
        addRenderableWidget(buttonRef[0]);
        return buttonRef[0];
    }

    // Stores one widget tooltip defined by translation key.
    private void registerWidgetTooltip(AbstractWidget widget, String translationKey) {
        if (widget == null) {
            return;
        }

        // Component.translatable returns the key itself as text when no translation exists, which
        // is how a missing entry is detected and replaced by the built-in fallback. Blank text,
        // from an unknown key with no fallback, registers nothing.
        String tooltipText = Component.translatable(translationKey).getString();
        if (translationKey.equals(tooltipText)) {
            tooltipText = getFallbackTooltipText(translationKey);
        }
        if (tooltipText.isBlank()) {
            return;
        }

        List<Component> tooltipLines = new ArrayList<>();
        // Splits on newline characters and drops blank lines, so "A\n\nB" gives two tooltip lines.
        for (String line : tooltipText.split("\\n")) {
            if (line.isBlank()) {
                continue;
            }
            tooltipLines.add(Component.literal(line));
        }

        if (tooltipLines.isEmpty()) {
            return;
        }

        this.widgetTooltips.put(widget, tooltipLines);
        this.tooltipWidgets.add(widget);
    }

    // Holds hard fallback strings so tooltip copy never renders as raw translation keys.
    private String getFallbackTooltipText(String translationKey) {
        // Keys missing from this switch return an empty string, which makes registerWidgetTooltip
        // skip the widget.
        return switch (translationKey) {
            case "gui.cobblemon-secret-base-trainer.config.tooltip.limit_level" ->
                "Caps the battle level at the value in the box.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.limit_level_value" ->
                "Maximum level allowed when Limit Level is ON.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.team_size" ->
                "Limits how many Pokemon the challenger may bring.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.team_size_value" ->
                "Maximum number of Pokemon allowed when Team Size is ON.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.force_level" ->
                "Sets all Pokemon in the battle to the exact level in the box.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.force_level_value" ->
                "Exact battle level used when Force Level is ON.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.monotype" ->
                "Requires the challenger's team to share one type.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.no_bag_items" ->
                "Prevents players from using bag items during the battle.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.coop_battle" ->
                "Lets two players challenge this clone together in co-op.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.cooldown" ->
                "Minutes a player must wait before challenging this clone again.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.no_legendary" ->
                "Prevents challengers from using Legendary Pokemon.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.no_held_items" ->
                "Prevents held items from being used in this battle.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.no_tera" ->
                "Disables Terastallization for this clone battle.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.gimmick_slots" ->
                "Choose which pokemon can terastallize or dynamax.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.no_dynamax" ->
                "Disables Dynamax for this clone battle.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.line_of_sight_battle" ->
                "Starts the encounter automatically when a player enters the clone's line of sight.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.line_of_sight_range" ->
                "How many blocks away the clone can detect players when LoS Battle is ON.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.require_rewards" ->
                "Only allows the battle if this clone has rewards configured.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.infinite_rewards" ->
                "Rewards do not get consumed, they last indefinitely.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.random_saved_teams" ->
                "Uses a random team from the selected saved team pool each challenge.";
            case "gui.cobblemon-secret-base-trainer.config.tooltip.random_walking_radius" ->
                "Block distance NPC walks within, anchored at placed location.";
            default -> "";
        };
    }

    // Renders the tooltip for whichever tracked widget currently owns the mouse cursor.
    private void renderHoveredWidgetTooltip(GuiGraphics graphics, int scaledMouseX, int scaledMouseY, int mouseX, int mouseY) {
        // Widgets are checked newest first against the scaled cursor. The tooltip is drawn at the
        // raw cursor because render calls this after the scale is popped. The first visible
        // hovered widget ends the search, even if it has no lines.
        for (int i = tooltipWidgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = tooltipWidgets.get(i);
            if (!widget.visible || !widget.isMouseOver(scaledMouseX, scaledMouseY)) {
                continue;
            }

            List<Component> tooltip = widgetTooltips.get(widget);
            if (tooltip != null && !tooltip.isEmpty()) {
                graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            }
            return;
        }
    }

    // Builds the tabbed battle configuration UI around the selected clone entity.
    @Override
    protected void init() {
        super.init();

        // Permission level 2 is checked again on every rebuild, so the Infinite Rewards toggle
        // follows the player's current level.
        this.canEditInfiniteRewards = minecraft != null
                && minecraft.player != null
                && minecraft.player.hasPermissions(2);

        // References are nulled before building, so syncVisibleInputsToState and
        // updateButtonStates never read widgets removed by the previous rebuild. The current
        // values live in the raw fields.
        resetWidgetReferences();
        updatePanelMetrics();

        // The content column is inset 10 on the left and 11 on the right; with panelWidth 290 it
        // is 269 wide.
        int contentX = panelX + 10;
        int contentRight = panelX + panelWidth - 11;
        int contentWidth = contentRight - contentX;
        int rowHeight = 16;

        // Placed in the header's right corner, 84 wide and ending 10 inside the panel edge.
        Button dialoguesHeaderButton = new CobblemonStyledButton(
            panelX + panelWidth - 94,
            panelY + 5,
            84,
            14,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.dialogues"),
            button -> {
                // Typed values are stored before the dialogue editor replaces this screen; the
                // editor receives this screen as its parent.
                syncVisibleInputsToState();
                if (minecraft != null) {
                    minecraft.setScreen(new BattleCloneDialogueEditorScreen(this, entity));
                }
            }
        );
        addRenderableWidget(dialoguesHeaderButton);

        // Tabs sit at panelY + 38, just below the header divider at +34, and tab content starts at
        // +59.
        buildTabButtons(contentX, contentRight, contentWidth, panelY + 38, rowHeight);

        switch (activeTab) {
            case GENERAL -> buildGeneralTab(contentX, contentRight, contentWidth, panelY + 59, rowHeight);
            case BATTLE -> buildBattleTab(contentX, contentRight, contentWidth, panelY + 59, rowHeight);
            case EXTRAS -> buildExtrasTab(contentX, contentRight, contentWidth, panelY + 59, rowHeight);
        }

        // The bottom action row sits at panelY + 248 - 12 - 16 = panelY + 220; buildActionButtons
        // places the top row 19 above it.
        buildActionButtons(contentX, contentRight, contentWidth, panelY + panelHeight - ACTION_BOTTOM_MARGIN - rowHeight, rowHeight);
        // Runs last so the format highlight and the Save/Battle enablement reflect state after all
        // widgets exist.
        updateButtonStates();
    }

    /**
     * Fixes the panel at 290 by 248 virtual units and centers it in the screen size divided by
     * uiScale. Example: a 427 by 240 screen gives uiScale 0.90, a virtual area of 474 by 267,
     * panelX 92 and panelY 9. Math.max keeps the panel origin at 0 or more when the virtual area
     * is smaller than the panel.
     */
    private void updatePanelMetrics() {
        panelWidth = 290;
        panelHeight = 248;
        uiScale = computeUiScale(panelWidth, panelHeight);

        int virtualWidth = Math.max(panelWidth, Math.round(width / uiScale));
        int virtualHeight = Math.max(panelHeight, Math.round(height / uiScale));
        panelX = (virtualWidth - panelWidth) / 2;
        panelY = (virtualHeight - panelHeight) / 2;
    }

    /**
     * Must run before a tab is built, since each tab assigns only its own fields and the others
     * must read as absent.
     */
    private void resetWidgetReferences() {
        widgetTooltips.clear();
        tooltipWidgets.clear();
        singlesButton = null;
        doublesButton = null;
        triplesButton = null;
        levelLimitField = null;
        customNameField = null;
        linkIdField = null;
        requiredDefeatsField = null;
        requiredDefeatsLockedMessageField = null;
        teamSizeField = null;
        cooldownField = null;
        lineOfSightRangeField = null;
        forcedLevelField = null;
        saveConfigButton = null;
        battleButton = null;
        removeCloneButton = null;
        musicButton = null;
        randomWalkingRadiusField = null;
    }

    /**
     * Builds three equal tabs with 4-unit gaps, and the last tab takes the leftover width. With
     * 269 content width each tab is (269 - 8) / 3 = 87, and the third is 269 - 182 = 87. The
     * trailing argument is true only for the active tab's button.
     */
    private void buildTabButtons(int contentX, int contentRight, int contentWidth, int y, int rowHeight) {
        int tabGap = 4;
        int tabWidth = (contentWidth - tabGap * 2) / 3;
        int secondTabX = contentX + tabWidth + tabGap;
        int thirdTabX = secondTabX + tabWidth + tabGap;
        int thirdTabWidth = contentRight - thirdTabX;

        addRenderableWidget(new CobblemonStyledButton(contentX, y, tabWidth, rowHeight, ConfigTab.GENERAL.getLabel(), button -> switchTab(ConfigTab.GENERAL), activeTab == ConfigTab.GENERAL));
        addRenderableWidget(new CobblemonStyledButton(secondTabX, y, tabWidth, rowHeight, ConfigTab.BATTLE.getLabel(), button -> switchTab(ConfigTab.BATTLE), activeTab == ConfigTab.BATTLE));
        addRenderableWidget(new CobblemonStyledButton(thirdTabX, y, thirdTabWidth, rowHeight, ConfigTab.EXTRAS.getLabel(), button -> switchTab(ConfigTab.EXTRAS), activeTab == ConfigTab.EXTRAS));
    }

    /**
     * Boxes are filled from the stored strings rather than from the entity, so text entered
     * earlier survives a tab switch.
     */
    private void buildGeneralTab(int contentX, int contentRight, int contentWidth, int y, int rowHeight) {
        customNameField = new EditBox(font, contentX, y, contentWidth, 14, Component.translatable("gui.cobblemon-secret-base-trainer.config.name"));
        customNameField.setValue(customName);
        customNameField.setMaxLength(32);
        customNameField.setHint(Component.translatable("gui.cobblemon-secret-base-trainer.config.name_hint").withStyle(style -> style.withColor(TEXT_DIM)));
        addRenderableWidget(customNameField);
        y += 18;

        linkIdField = new EditBox(font, contentX, y, contentWidth, 14, Component.translatable("gui.cobblemon-secret-base-trainer.config.link_id"));
        linkIdField.setValue(linkId);
        linkIdField.setMaxLength(64);
        linkIdField.setHint(Component.translatable("gui.cobblemon-secret-base-trainer.config.link_id_hint").withStyle(style -> style.withColor(TEXT_DIM)));
        addRenderableWidget(linkIdField);
        y += 18;

        requiredDefeatsField = new EditBox(font, contentX, y, contentWidth, 14, Component.translatable("gui.cobblemon-secret-base-trainer.config.required_defeats"));
        requiredDefeatsField.setValue(requiredDefeatsRaw);
        requiredDefeatsField.setMaxLength(256);
        requiredDefeatsField.setHint(Component.translatable("gui.cobblemon-secret-base-trainer.config.required_defeats_hint").withStyle(style -> style.withColor(TEXT_DIM)));
        addRenderableWidget(requiredDefeatsField);
        y += 18;

        requiredDefeatsLockedMessageField = new EditBox(font, contentX, y, contentWidth, 14, Component.translatable("gui.cobblemon-secret-base-trainer.config.locked_message"));
        requiredDefeatsLockedMessageField.setValue(requiredDefeatsLockedMessage);
        requiredDefeatsLockedMessageField.setMaxLength(256);
        requiredDefeatsLockedMessageField.setHint(Component.translatable("gui.cobblemon-secret-base-trainer.config.locked_message_hint").withStyle(style -> style.withColor(TEXT_DIM)));
        addRenderableWidget(requiredDefeatsLockedMessageField);
        y += 22;

        // The format and AI rows are pushed down to sit just above the content box bottom. With
        // contentBottom at panelY + 196 and 35 units needed for two rows plus a gap, y becomes
        // max(panelY + 135, panelY + 157) = panelY + 157.
        int contentBottom = panelY + panelHeight - ACTION_BLOCK_HEIGHT - CONTENT_TO_ACTION_GAP - ACTION_BOTTOM_MARGIN;
        int battleControlsHeight = rowHeight * 2 + 3;
        y = Math.max(y, contentBottom - battleControlsHeight - 4);

        int buttonGap = 1;
        // Three buttons with 1-unit gaps: (269 - 2) / 3 = 89 each, with the third taking what
        // remains up to contentRight.
        int buttonWidth = (contentWidth - buttonGap * 2) / 3;
        int thirdBattleButtonX = contentX + (buttonWidth + buttonGap) * 2;
        int thirdBattleButtonWidth = contentRight - thirdBattleButtonX;

        singlesButton = new CobblemonStyledButton(contentX, y, buttonWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.single_battle"),
            button -> selectFormat(BattleFormat.GEN_9_SINGLES));
        doublesButton = new CobblemonStyledButton(contentX + buttonWidth + buttonGap, y, buttonWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.double_battle"),
            button -> selectFormat(BattleFormat.GEN_9_DOUBLES));
        triplesButton = new CobblemonStyledButton(thirdBattleButtonX, y, thirdBattleButtonWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.triple_battle"),
            button -> selectFormat(BattleFormat.GEN_9_TRIPLES));

        addRenderableWidget(singlesButton);
        addRenderableWidget(doublesButton);
        addRenderableWidget(triplesButton);

        y += rowHeight + 3;
        // A click cycles aiDifficulty in place and relabels this same button.
        addRenderableWidget(new CobblemonStyledButton(contentX, y, contentWidth, rowHeight, getAIDisplayName(aiDifficulty), button -> cycleAIDifficulty(button)));
    }

    /**
     * Lays out two columns split by a 5-unit gap near the panel middle. Each toggle that owns a
     * number box is narrowed so the box fits at its column's right. With 269 content width each
     * half is 132 wide, the left box starts 99 after contentX, and the right column starts 141
     * after contentX.
     */
    private void buildBattleTab(int contentX, int contentRight, int contentWidth, int y, int rowHeight) {
        int rowSpacing = 1;
        int columnGap = 5;
        int halfWidth = (contentWidth - columnGap) / 2;
        int rightHalfX = contentX + halfWidth + columnGap;
        int rightHalfWidth = contentRight - rightHalfX;
        int col2X = rightHalfX + 4;

        int fieldWidth = 35;
        int leftFieldX = rightHalfX - fieldWidth - 3;
        int leftToggleWidth = leftFieldX - contentX - 4;

        int rightFieldWidth = 28;
        int rightFieldX = col2X + rightHalfWidth - rightFieldWidth - 5;
        int rightToggleWidth = rightHalfWidth - 4;
        int rightToggleWithFieldWidth = rightFieldX - col2X - 4;
        int gimmickButtonWidth = 36;
        int gimmickButtonX = col2X + rightHalfWidth - gimmickButtonWidth - 4;
        int rightToggleWithGimmickWidth = gimmickButtonX - col2X - 4;

        int rightY = y;

        // The level box's editability follows the toggle, both at build time and in the callback.
        // Its text is still parsed and clamped at save even while the toggle is off.
        Button limitLevelButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.limit_level"), levelLimitEnabled,
            enabled -> {
                levelLimitEnabled = enabled;
                if (levelLimitField != null) levelLimitField.setEditable(enabled);
            });
        registerWidgetTooltip(limitLevelButton, "gui.cobblemon-secret-base-trainer.config.tooltip.limit_level");

        levelLimitField = new EditBox(font, leftFieldX, y + 1, fieldWidth, 12, Component.literal("Level"));
        levelLimitField.setValue(levelLimitRaw);
        levelLimitField.setMaxLength(3);
        levelLimitField.setEditable(levelLimitEnabled);
        addRenderableWidget(levelLimitField);
        y += rowHeight + rowSpacing;

        Button teamSizeButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.team_size"), teamSizeEnabled,
            enabled -> {
                teamSizeEnabled = enabled;
                if (teamSizeField != null) teamSizeField.setEditable(enabled);
            });
        registerWidgetTooltip(teamSizeButton, "gui.cobblemon-secret-base-trainer.config.tooltip.team_size");

        teamSizeField = new EditBox(font, leftFieldX, y + 1, fieldWidth, 12, Component.literal("Size"));
        teamSizeField.setValue(teamSizeRaw);
        // One character limits typing to a single digit; saveConfiguration still clamps the value
        // to 1-6.
        teamSizeField.setMaxLength(1);
        teamSizeField.setEditable(teamSizeEnabled);
        addRenderableWidget(teamSizeField);
        y += rowHeight + rowSpacing;

        // The toggle starts ON when a forced level is stored. Turning it OFF zeroes both the level
        // and the box. Turning it ON sets forcedBattleLevel to 50 as the on-marker and fills the
        // box with 50 when the raw text was "0".
        Button forceLevelButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.force_level"), forcedBattleLevel > 0,
            enabled -> {
                if (!enabled) {
                    forcedBattleLevel = 0;
                    forcedLevelRaw = "0";
                    if (forcedLevelField != null) {
                        forcedLevelField.setValue("0");
                        forcedLevelField.setEditable(false);
                    }
                } else {
                    forcedBattleLevel = 50;
                    if (forcedLevelRaw.equals("0")) {
                        forcedLevelRaw = "50";
                    }
                    if (forcedLevelField != null) {
                        forcedLevelField.setValue(forcedLevelRaw);
                        forcedLevelField.setEditable(true);
                    }
                }
            });
        registerWidgetTooltip(forceLevelButton, "gui.cobblemon-secret-base-trainer.config.tooltip.force_level");

        forcedLevelField = new EditBox(font, leftFieldX, y + 1, fieldWidth, 12, Component.literal("Level"));
        forcedLevelField.setValue(forcedLevelRaw);
        forcedLevelField.setMaxLength(3);
        forcedLevelField.setEditable(forcedBattleLevel > 0);
        addRenderableWidget(forcedLevelField);
        y += rowHeight + rowSpacing;

        Button monotypeButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.monotype"), monotype,
            enabled -> monotype = enabled);
        registerWidgetTooltip(monotypeButton, "gui.cobblemon-secret-base-trainer.config.tooltip.monotype");
        y += rowHeight + rowSpacing;

        Button noBagItemsButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.no_bag_items"), noBagItems,
            enabled -> noBagItems = enabled);
        registerWidgetTooltip(noBagItemsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.no_bag_items");
        y += rowHeight + rowSpacing;

        // Turning co-op on forces doubles and disables the format buttons through
        // updateButtonStates. At save it also forces the doubles format and sends line-of-sight
        // battles as off.
        Button coopBattleButton = addToggleButton(contentX, y, leftToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.coop_battle"), coopBattleEnabled,
            enabled -> {
                coopBattleEnabled = enabled;
                updateButtonStates();
            });
        registerWidgetTooltip(coopBattleButton, "gui.cobblemon-secret-base-trainer.config.tooltip.coop_battle");
        // A larger 5-unit gap separates the cooldown row. Its label is not a widget; render draws
        // it to the box's left.
        y += rowHeight + 5;

        // The cooldown box has no toggle and is always editable. Four characters allow up to 9999,
        // which save clamps to 1440 minutes.
        cooldownField = new EditBox(font, leftFieldX, y + 1, fieldWidth, 12, Component.literal("Cooldown"));
        cooldownField.setValue(cooldownRaw);
        cooldownField.setMaxLength(4);
        addRenderableWidget(cooldownField);
        registerWidgetTooltip(cooldownField, "gui.cobblemon-secret-base-trainer.config.tooltip.cooldown");

        // The right column restarts from the tab's top y, tracked separately in rightY.
        Button noLegendaryButton = addToggleButton(col2X, rightY, rightToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.no_legendary"), noLegendary,
            enabled -> noLegendary = enabled);
        registerWidgetTooltip(noLegendaryButton, "gui.cobblemon-secret-base-trainer.config.tooltip.no_legendary");
        rightY += rowHeight + rowSpacing;

        Button noHeldItemsButton = addToggleButton(col2X, rightY, rightToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.no_held_items"), noHeldItems,
            enabled -> noHeldItems = enabled);
        registerWidgetTooltip(noHeldItemsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.no_held_items");
        rightY += rowHeight + rowSpacing;

        Button noTeraButton = addToggleButton(col2X, rightY, rightToggleWithGimmickWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.no_tera"), noTera,
            enabled -> noTera = enabled);
        registerWidgetTooltip(noTeraButton, "gui.cobblemon-secret-base-trainer.config.tooltip.no_tera");
        int noTeraRowY = rightY;
        rightY += rowHeight + rowSpacing;

        Button noDynamaxButton = addToggleButton(col2X, rightY, rightToggleWithGimmickWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.no_dynamax"), noDynamax,
            enabled -> noDynamax = enabled);
        registerWidgetTooltip(noDynamaxButton, "gui.cobblemon-secret-base-trainer.config.tooltip.no_dynamax");
        rightY += rowHeight + rowSpacing;

        // Spans both the No Tera and No Dynamax rows, with height 16 * 2 + 1 = 33. Those two
        // toggles are narrowed to leave 36 units plus a gap for it.
        CobblemonStyledButton gimmickSlotsButton = new CobblemonStyledButton(
            gimmickButtonX,
            noTeraRowY,
            gimmickButtonWidth,
            rowHeight * 2 + rowSpacing,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.gimmick_slots"),
            button -> {
                // Typed values are stored before the gimmick slot flow starts, so they are kept if
                // this screen is rebuilt or replaced.
                syncVisibleInputsToState();
                openGimmickSlotConfig();
            }
        );
        addRenderableWidget(gimmickSlotsButton);
        registerWidgetTooltip(gimmickSlotsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.gimmick_slots");

        Button lineOfSightBattleButton = addToggleButton(col2X, rightY, rightToggleWithFieldWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.line_of_sight_battle"), lineOfSightBattleEnabled,
            enabled -> {
                lineOfSightBattleEnabled = enabled;
                if (lineOfSightRangeField != null) {
                    lineOfSightRangeField.setEditable(enabled);
                }
            });
        registerWidgetTooltip(lineOfSightBattleButton, "gui.cobblemon-secret-base-trainer.config.tooltip.line_of_sight_battle");

        lineOfSightRangeField = new EditBox(font, rightFieldX, rightY + 1, rightFieldWidth, 12, Component.literal("LOS"));
        lineOfSightRangeField.setValue(lineOfSightRangeRaw);
        lineOfSightRangeField.setMaxLength(2);
        lineOfSightRangeField.setEditable(lineOfSightBattleEnabled);
        addRenderableWidget(lineOfSightRangeField);
        rightY += rowHeight + rowSpacing;

        Button requireRewardsButton = addToggleButton(col2X, rightY, rightToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.require_rewards"), requireRewards,
            enabled -> requireRewards = enabled);
        registerWidgetTooltip(requireRewardsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.require_rewards");
        rightY += rowHeight + rowSpacing;

        // Shown to everyone but inactive without permission level 2. The callback checks the same
        // flag, so such players keep the entity's infiniteRewards value.
        Button infiniteRewardsButton = addToggleButton(col2X, rightY, rightToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.infinite_rewards"), infiniteRewards,
            canEditInfiniteRewards,
            enabled -> {
                if (canEditInfiniteRewards) {
                    infiniteRewards = enabled;
                }
            });
        registerWidgetTooltip(infiniteRewardsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.infinite_rewards");
        rightY += rowHeight + rowSpacing;

        // When ON at save time, the chosen saved teams are encoded into the packet; the pool
        // itself is edited on the Extras tab.
        Button randomSavedTeamsButton = addToggleButton(col2X, rightY, rightToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.random_saved_teams"), randomSavedTeamsOnChallenge,
            enabled -> randomSavedTeamsOnChallenge = enabled);
        registerWidgetTooltip(randomSavedTeamsButton, "gui.cobblemon-secret-base-trainer.config.tooltip.random_saved_teams");
    }

    /**
     * Anchors its four rows to the bottom, just above the action block. The block is 16 * 4 + 4 *
     * 2 + 3 = 75 high, so y becomes max(panelY + 59, panelY + 196 - 75 - 3) = panelY + 118.
     */
    private void buildExtrasTab(int contentX, int contentRight, int contentWidth, int y, int rowHeight) {
        int fieldGap = 5;
        int radiusFieldWidth = 40;
        int topRowGap = 4;
        int musicRowGap = 3;
        int extrasBlockHeight = rowHeight * 4 + topRowGap * 2 + musicRowGap;

        int contentBottom = panelY + panelHeight - ACTION_BLOCK_HEIGHT - CONTENT_TO_ACTION_GAP - ACTION_BOTTOM_MARGIN;
        y = Math.max(y, contentBottom - extrasBlockHeight - 3);

        // The toggle takes the full row minus the 40-unit radius box and a 5 gap: 269 - 45 = 224.
        int randomWalkingToggleWidth = contentWidth - radiusFieldWidth - fieldGap;
        addToggleButton(contentX, y, randomWalkingToggleWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.random_walking"), randomWalkingEnabled,
            enabled -> {
                randomWalkingEnabled = enabled;
                if (randomWalkingRadiusField != null) {
                    randomWalkingRadiusField.setEditable(enabled);
                }
            });

        randomWalkingRadiusField = new EditBox(font, contentX + randomWalkingToggleWidth + fieldGap, y + 1, radiusFieldWidth, 14,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.random_walking_radius"));
        randomWalkingRadiusField.setValue(randomWalkingRadiusRaw);
        randomWalkingRadiusField.setMaxLength(2);
        randomWalkingRadiusField.setHint(Component.literal("4"));
        randomWalkingRadiusField.setEditable(randomWalkingEnabled);
        // The responder keeps randomWalkingRadiusRaw current on every keystroke, in addition to
        // the copy made by syncVisibleInputsToState.
        randomWalkingRadiusField.setResponder(value -> randomWalkingRadiusRaw = value);
        addRenderableWidget(randomWalkingRadiusField);
        registerWidgetTooltip(randomWalkingRadiusField, "gui.cobblemon-secret-base-trainer.config.tooltip.random_walking_radius");
        y += rowHeight + topRowGap;

        // The label takes the pool size as its argument. The pool screen receives this screen, the
        // current set and a callback. The callback replaces the set's contents and relabels this
        // button with the new count.
        CobblemonStyledButton manageRandomPoolButton = new CobblemonStyledButton(contentX, y, contentWidth, rowHeight,
            Component.translatable("gui.cobblemon-secret-base-trainer.config.manage_pool", selectedRandomSavedTeams.size()),
            button -> {
                syncVisibleInputsToState();
                if (minecraft != null) {
                    minecraft.setScreen(new CloneTeamPoolScreen(this, selectedRandomSavedTeams, selected -> {
                        selectedRandomSavedTeams.clear();
                        selectedRandomSavedTeams.addAll(selected);
                        button.setMessage(Component.translatable("gui.cobblemon-secret-base-trainer.config.manage_pool", selectedRandomSavedTeams.size()));
                    }));
                }
            });
        addRenderableWidget(manageRandomPoolButton);
        y += rowHeight + topRowGap;

        int halfGap = 5;
        int halfWidth = (contentWidth - halfGap) / 2;
        int rightHalfX = contentX + halfWidth + halfGap;
        int rightHalfWidth = contentRight - rightHalfX;

        // Half-width button. Clicking cycles the skin and sends it to the server immediately
        // rather than at save.
        addRenderableWidget(new CobblemonStyledButton(contentX, y, halfWidth, rowHeight, getSkinDisplayName(), button -> cycleSkin(button)));
        y += rowHeight + musicRowGap;

        // Cycling music changes only the local field; the choice reaches the server with the next
        // save.
        musicButton = new CobblemonStyledButton(contentX, y, contentWidth, rowHeight, getMusicDisplayName(), button -> cycleBattleMusic(button));
        addRenderableWidget(musicButton);
    }

    /**
     * Lays out two rows of three buttons with 5-unit gaps, the last column taking the remainder.
     * With 269 width the columns are 86, 86 and 87 wide, and the top row sits rowHeight + 3 above
     * the bottom one.
     */
    private void buildActionButtons(int contentX, int contentRight, int contentWidth, int bottomRowY, int rowHeight) {
        int actionGap = 5;
        int actionButtonWidth = (contentWidth - actionGap * 2) / 3;
        int secondActionX = contentX + actionButtonWidth + actionGap;
        int thirdActionX = secondActionX + actionButtonWidth + actionGap;
        int thirdActionWidth = contentRight - thirdActionX;
        int topRowY = bottomRowY - rowHeight - 3;

        saveConfigButton = new CobblemonStyledButton(contentX, topRowY, actionButtonWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.save"), button -> saveConfiguration());
        battleButton = new CobblemonStyledButton(secondActionX, topRowY, actionButtonWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.battle"), button -> battleClone());
        Button rewardsButton = new CobblemonStyledButton(thirdActionX, topRowY, thirdActionWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.rewards"), button -> openRewards());

        removeCloneButton = new CobblemonStyledButton(contentX, bottomRowY, actionButtonWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.remove"), button -> removeClone());
        Button viewTeamButton = new CobblemonStyledButton(secondActionX, bottomRowY, actionButtonWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.view_team"), button -> viewTeam());
        Button closeButton = new CobblemonStyledButton(thirdActionX, bottomRowY, thirdActionWidth, rowHeight, Component.translatable("gui.cobblemon-secret-base-trainer.config.close"), button -> onClose());

        addRenderableWidget(saveConfigButton);
        addRenderableWidget(battleButton);
        addRenderableWidget(rewardsButton);
        addRenderableWidget(removeCloneButton);
        addRenderableWidget(viewTeamButton);
        addRenderableWidget(closeButton);
    }

    /**
     * Clicking the already active tab does nothing. Otherwise inputs are stored first, because
     * init(minecraft, width, height) discards the current widgets and rebuilds only the new tab's.
     */
    private void switchTab(ConfigTab tab) {
        if (activeTab == tab) {
            return;
        }

        syncVisibleInputsToState();
        activeTab = tab;
        if (minecraft != null) {
            init(minecraft, width, height);
        }
    }

    // Mirrors editable text boxes back into fields before saving or switching views.
    private void syncVisibleInputsToState() {
        // Values are trimmed as they are stored, so surrounding spaces never reach the packet.
        // Boxes from other tabs are null, and their stored values stay untouched.
        if (customNameField != null) {
            customName = customNameField.getValue().trim();
        }
        if (linkIdField != null) {
            linkId = linkIdField.getValue().trim();
        }
        if (requiredDefeatsField != null) {
            requiredDefeatsRaw = requiredDefeatsField.getValue().trim();
        }
        if (requiredDefeatsLockedMessageField != null) {
            requiredDefeatsLockedMessage = requiredDefeatsLockedMessageField.getValue().trim();
        }
        if (levelLimitField != null) {
            levelLimitRaw = levelLimitField.getValue().trim();
        }
        if (teamSizeField != null) {
            teamSizeRaw = teamSizeField.getValue().trim();
        }
        if (forcedLevelField != null) {
            forcedLevelRaw = forcedLevelField.getValue().trim();
        }
        if (cooldownField != null) {
            cooldownRaw = cooldownField.getValue().trim();
        }
        if (lineOfSightRangeField != null) {
            lineOfSightRangeRaw = lineOfSightRangeField.getValue().trim();
        }
        if (randomWalkingRadiusField != null) {
            randomWalkingRadiusRaw = randomWalkingRadiusField.getValue().trim();
        }
    }

    // Cycles the AI preset when the AI difficulty button is clicked.
    private void cycleAIDifficulty(Button button) {
        // An unrecognized value leaves currentIndex at 0, so the next click selects "medium".
        // Example: "extreme" is index 3, and (3 + 1) % 4 = 0 gives "easy".
        int currentIndex = 0;
        for (int i = 0; i < AI_KEYS.length; i++) {
            if (AI_KEYS[i].equals(aiDifficulty)) {
                currentIndex = i;
                break;
            }
        }
        currentIndex = (currentIndex + 1) % AI_KEYS.length;
        aiDifficulty = AI_KEYS[currentIndex];
        button.setMessage(getAIDisplayName(aiDifficulty));
    }

    // Cycles through the clone skin catalog and pushes the update server-side.
    private void cycleSkin(Button button) {
        // With two skins there are three options, and clicks go 0, 1, 2, 0. Index 0 clears the
        // name, meaning the owner's skin.
        int totalOptions = availableSkins.size() + 1;
        skinIndex = (skinIndex + 1) % totalOptions;

        if (skinIndex == 0) {
            selectedSkin = "";
        } else {
            selectedSkin = availableSkins.get(skinIndex - 1);
        }

        button.setMessage(getSkinDisplayName());

        // Unlike the other settings, the skin is sent at click time with UpdateSkinPacket, and the
        // file bytes follow for a custom skin. Without a connection only the local label changes.
        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new UpdateSkinPacket(entity.getId(), selectedSkin));

            if (!selectedSkin.isEmpty()) {
                uploadSkinToServer(selectedSkin);
            }
        }
    }

    // Sends the custom skin texture to the server if it fits the size limit.
    private void uploadSkinToServer(String skinName) {
        byte[] skinData = CloneSkinManager.getSkinBytes(skinName);
        // Null bytes or a file larger than ServerSkinManager.MAX_SKIN_BYTES means no upload, while
        // the name update from cycleSkin has already been sent.
        if (skinData != null && skinData.length <= ServerSkinManager.MAX_SKIN_BYTES) {
            NetworkHelper.sendToServer(new UploadSkinPacket(entity.getId(), skinName, skinData));
        }
    }

    // Formats the current skin selection for the Skin button.
    private Component getSkinDisplayName() {
        // Index 0 or an empty name shows the owner label. Otherwise a ".png" suffix in any case is
        // cut, so "Red.PNG" displays as "Red".
        if (skinIndex == 0 || selectedSkin.isEmpty()) {
            return Component.translatable("gui.cobblemon-secret-base-trainer.config.skin_owner");
        }

        String displayName = selectedSkin;
        if (displayName.toLowerCase().endsWith(".png")) {
            displayName = displayName.substring(0, displayName.length() - 4);
        }

        return Component.translatable("gui.cobblemon-secret-base-trainer.config.skin_custom", displayName);
    }

    // Cycles the battle music selection when the music button is clicked.
    private void cycleBattleMusic(Button button) {
        // Uses the same cycle as skins, with availableMusic.size() + 1 options; index 0 clears
        // battleMusic, meaning no custom music.
        int totalOptions = availableMusic.size() + 1;
        musicIndex = (musicIndex + 1) % totalOptions;

        if (musicIndex == 0) {
            battleMusic = "";
        } else {
            battleMusic = availableMusic.get(musicIndex - 1);
        }

        button.setMessage(getMusicDisplayName());
    }

    // Formats the current battle music selection for the button label.
    private Component getMusicDisplayName() {
        if (musicIndex == 0 || battleMusic.isEmpty()) {
            return Component.translatable("gui.cobblemon-secret-base-trainer.config.music_none");
        }

        // Example: "battle_theme.ogg" displays as "battle theme".
        String displayName = battleMusic;
        if (displayName.toLowerCase().endsWith(".ogg")) {
            displayName = displayName.substring(0, displayName.length() - 4);
        }

        displayName = displayName.replace('_', ' ');
        return Component.translatable("gui.cobblemon-secret-base-trainer.config.music_selected", displayName);
    }

    // Shows a message to the local player, either in chat or above the hotbar.
    private void showMessage(Component message, boolean actionBar) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(message, actionBar);
        }
    }

    // Marshals a message back to the client thread before touching player APIs.
    private void showMessageOnMainThread(Component message) {
        if (minecraft != null) {
            minecraft.execute(() -> showMessage(message, true));
        }
    }

    // Co-op battles are always doubles, so the format is forced immediately.
    private void syncCoopFormatSelection() {
        // Called from the constructor, updateButtonStates and saveConfiguration. Turning co-op off
        // later leaves doubles selected rather than restoring the earlier choice.
        if (coopBattleEnabled) {
            selectedFormat = BattleFormat.GEN_9_DOUBLES;
        }
    }

    private void selectFormat(BattleFormat format) {
        // Co-op allows only doubles; any other format is ignored even if a click arrives.
        if (coopBattleEnabled && format != BattleFormat.GEN_9_DOUBLES) {
            return;
        }

        selectedFormat = format;
        updateButtonStates();
    }

    /**
     * In co-op all three format buttons are inactive and none is highlighted, even though
     * selectedFormat is doubles. Save and Battle become active only once a format exists, which
     * co-op always guarantees.
     */
    private void updateButtonStates() {
        syncCoopFormatSelection();

        if (coopBattleEnabled) {
            if (singlesButton != null) {
                singlesButton.active = false;
                singlesButton.setSelected(false);
            }
            if (doublesButton != null) {
                doublesButton.active = false;
                doublesButton.setSelected(false);
            }
            if (triplesButton != null) {
                triplesButton.active = false;
                triplesButton.setSelected(false);
            }
        } else {
            if (singlesButton != null) {
                singlesButton.active = true;
                singlesButton.setSelected(selectedFormat == BattleFormat.GEN_9_SINGLES);
            }
            if (doublesButton != null) {
                doublesButton.active = true;
                doublesButton.setSelected(selectedFormat == BattleFormat.GEN_9_DOUBLES);
            }
            if (triplesButton != null) {
                triplesButton.active = true;
                triplesButton.setSelected(selectedFormat == BattleFormat.GEN_9_TRIPLES);
            }
        }

        boolean hasSelection = selectedFormat != null;
        if (saveConfigButton != null) {
            saveConfigButton.active = hasSelection;
        }
        if (battleButton != null) {
            battleButton.active = hasSelection;
        }
    }

    // Converts internal keys into the display strings expected by the server update packet.
    private String getAIDisplayNameForSave(String key) {
        // Reverses the lowercasing done by convertToKey: "hard" is sent as "Hard", and anything
        // else becomes "Medium".
        return switch (key) {
            case "easy" -> "Easy";
            case "medium" -> "Medium";
            case "hard" -> "Hard";
            case "extreme" -> "Extreme";
            default -> "Medium";
        };
    }

    // Converts the comma-separated link ID field into a clean server-side list.
    private List<String> parseRequiredDefeatIdsForSave(String raw) {
        // Example: " gym1, ,gym2 " gives ["gym1", "gym2"]. Empty pieces are dropped, but
        // duplicates are kept in order.
        List<String> ids = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return ids;
        }

        for (String piece : raw.split(",")) {
            String trimmed = piece.trim();
            if (!trimmed.isEmpty()) {
                ids.add(trimmed);
            }
        }
        return ids;
    }

    // Normalizes numeric inputs, gathers all menu settings, and sends them to the server.
    private void saveConfiguration() {
        // Inputs are stored and the co-op format enforced before the null check, so a co-op clone
        // always passes it.
        syncVisibleInputsToState();
        syncCoopFormatSelection();

        // With no format, a warning appears above the hotbar and nothing is sent.
        if (selectedFormat == null) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("gui.cobblemon-secret-base-trainer.config.select_format_warning")
                    .withStyle(style -> style.withColor(0xFFFF55)), true);
            }
            return;
        }

        // Every numeric field below is parsed the same way: unparseable text falls back to a
        // default, and numbers are clamped to a range. Both the int and its raw text are replaced,
        // so the boxes show the normalized value the next time they are built. Without a
        // connection nothing is parsed or sent.
        if (minecraft != null && minecraft.getConnection() != null) {
            int parsedLevel = 50;
            try {
                // Example: "150" becomes 100 and "0" becomes 1, while "" or "abc" throw and become
                // 50. This is parsed even while the level limit is OFF.
                parsedLevel = Integer.parseInt(levelLimitRaw);
                parsedLevel = Math.max(1, Math.min(100, parsedLevel));
            } catch (NumberFormatException e) {
                parsedLevel = 50;
            }
            this.levelLimit = parsedLevel;
            this.levelLimitRaw = String.valueOf(parsedLevel);

            int parsedCooldown = 0;
            try {
                // Clamped to 0-1440 minutes: "2000" becomes 1440, and unparseable text becomes 0.
                parsedCooldown = Integer.parseInt(cooldownRaw);
                parsedCooldown = Math.max(0, Math.min(1440, parsedCooldown));
            } catch (NumberFormatException e) {
                parsedCooldown = 0;
            }
            this.battleCooldownMinutes = parsedCooldown;
            this.cooldownRaw = String.valueOf(parsedCooldown);

            int parsedLineOfSightRange = 6;
            try {
                // Clamped to 1-32, with 6 for unparseable text.
                parsedLineOfSightRange = Integer.parseInt(lineOfSightRangeRaw);
                parsedLineOfSightRange = Math.max(1, Math.min(32, parsedLineOfSightRange));
            } catch (NumberFormatException e) {
                parsedLineOfSightRange = 6;
            }
            this.lineOfSightBattleRange = parsedLineOfSightRange;
            this.lineOfSightRangeRaw = String.valueOf(parsedLineOfSightRange);

            int parsedRandomWalkingRadius = 4;
            try {
                // Clamped to 1-32, with 4 for unparseable text. Only the raw text is stored back;
                // the number goes straight into the packet.
                parsedRandomWalkingRadius = Integer.parseInt(randomWalkingRadiusRaw);
                parsedRandomWalkingRadius = Math.max(1, Math.min(32, parsedRandomWalkingRadius));
            } catch (NumberFormatException e) {
                parsedRandomWalkingRadius = 4;
            }
            this.randomWalkingRadiusRaw = String.valueOf(parsedRandomWalkingRadius);

            int parsedTeamSize = 6;
            try {
                // Clamped to 1-6, with 6 for unparseable text.
                parsedTeamSize = Integer.parseInt(teamSizeRaw);
                parsedTeamSize = Math.max(1, Math.min(6, parsedTeamSize));
            } catch (NumberFormatException e) {
                parsedTeamSize = 6;
            }
            this.teamSizeLimit = parsedTeamSize;
            this.teamSizeRaw = String.valueOf(parsedTeamSize);

            int parsedForcedLevel = 0;
            // Parsed only while forcing is ON, where bad text becomes 50; an OFF toggle always
            // yields 0.
            if (forcedBattleLevel > 0) {
                try {
                    parsedForcedLevel = Integer.parseInt(forcedLevelRaw);
                    parsedForcedLevel = Math.max(1, Math.min(100, parsedForcedLevel));
                } catch (NumberFormatException e) {
                    parsedForcedLevel = 50;
                }
            }
            this.forcedBattleLevel = parsedForcedLevel;
            this.forcedLevelRaw = String.valueOf(parsedForcedLevel);

            List<String> requiredDefeatLinkIds = parseRequiredDefeatIdsForSave(requiredDefeatsRaw);
            this.battleFormatCustom = CUSTOM_RULES_KEY;

            // Co-op replaces the chosen format with doubles and turns line-of-sight battles off in
            // the packet only; the local toggle value is kept.
            BattleFormat formatToSave = coopBattleEnabled ? BattleFormat.GEN_9_DOUBLES : selectedFormat;
            boolean effectiveLineOfSightBattleEnabled = lineOfSightBattleEnabled && !coopBattleEnabled;

            List<String> savedTeamPoolNames = new ArrayList<>();
            List<String> savedTeamPoolEncoded = new ArrayList<>();
            // The pool is built only when random teams are ON. A team is included when it has
            // non-empty pokemonJson and either no teams are selected or its name is selected. The
            // loop stops after 30 encoded teams, and the name and JSON lists stay index-aligned.
            if (randomSavedTeamsOnChallenge) {
                Gson gson = new Gson();
                List<SavedTeamsManager.SavedTeam> savedTeams = SavedTeamsManager.getSavedTeams();
                for (SavedTeamsManager.SavedTeam savedTeam : savedTeams) {
                    if (savedTeam == null || savedTeam.pokemonJson == null || savedTeam.pokemonJson.isEmpty()) {
                        continue;
                    }

                    boolean includeTeam = selectedRandomSavedTeams.isEmpty() || selectedRandomSavedTeams.contains(savedTeam.name);
                    if (!includeTeam) {
                        continue;
                    }

                    savedTeamPoolNames.add(savedTeam.name);
                    // Gson serializes each team's pokemonJson into one JSON string.
                    savedTeamPoolEncoded.add(gson.toJson(savedTeam.pokemonJson));
                    if (savedTeamPoolEncoded.size() >= 30) {
                        break;
                    }
                }
            }

            // All settings travel in this one packet and are passed by position, so a new setting
            // must go at the position BattleConfigPacket's constructor expects. The slot sets are
            // copied into new lists in their insertion order.
            NetworkHelper.sendToServer(new BattleConfigPacket(
                entity.getId(),
                entity.getUUID(),
                formatToSave,
                levelLimitEnabled,
                noBagItems,
                noHeldItems,
                monotype,
                noLegendary,
                CUSTOM_RULES_NAME,
                levelLimit,
                getAIDisplayNameForSave(aiDifficulty),
                battleCooldownMinutes,
                teamSizeEnabled,
                teamSizeLimit,
                requireRewards,
                customName,
                selectedSkin,
                forcedBattleLevel,
                noTera,
                noDynamax,
                teraSlotRestrictionEnabled,
                new ArrayList<>(allowedTeraSlots),
                dynamaxSlotRestrictionEnabled,
                new ArrayList<>(allowedDynamaxSlots),
                infiniteRewards,
                randomSavedTeamsOnChallenge,
                coopBattleEnabled,
                savedTeamPoolNames,
                savedTeamPoolEncoded,
                battleMusic,
                linkId,
                requiredDefeatLinkIds,
                requiredDefeatsLockedMessage,
                effectiveLineOfSightBattleEnabled,
                lineOfSightBattleRange,
                randomWalkingEnabled,
                parsedRandomWalkingRadius
            ));

            // The green confirmation appears above the hotbar as soon as the packet is sent,
            // without waiting for a server reply.
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("gui.cobblemon-secret-base-trainer.config.saved")
                    .withStyle(style -> style.withColor(0x55FF55)), true);
            }
        }
    }

    // Asks the server to start an owner battle against the clone, then closes the menu.
    private void battleClone() {
        // Uses the same format check as save. Only the clone ID is sent, so edits not yet saved
        // are not part of the request. The screen closes even without a connection.
        if (selectedFormat == null) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.translatable("gui.cobblemon-secret-base-trainer.config.select_format_warning")
                    .withStyle(style -> style.withColor(0xFFFF55)), true);
            }
            return;
        }

        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new OwnerBattlePacket(entity.getId()));
        }
        onClose();
    }

    // Asks the server to remove the clone then closes the current menu.
    private void removeClone() {
        // Sends only the clone ID, then closes whether or not a connection existed.
        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new RemoveClonePacket(entity.getId()));
        }
        onClose();
    }

    // Opens the reward editor for this clone.
    private void openRewards() {
        // The rewards editor is requested from the server, and this screen closes right away.
        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new OpenRewardsPacket(entity.getId()));
        }
        onClose();
    }

    // Requests the clone's current team from the server.
    private void viewTeam() {
        // Unlike the other action buttons, this leaves the screen open.
        if (minecraft != null && minecraft.getConnection() != null) {
            NetworkHelper.sendToServer(new RequestTeamPacket(entity.getId()));
        }
    }

    /**
     * Requires a connection. GimmickSelectionScreenHandler.prepare receives this screen and the
     * clone ID, and then the same RequestTeamPacket used by viewTeam is sent.
     */
    private void openGimmickSlotConfig() {
        if (minecraft == null || minecraft.getConnection() == null) {
            return;
        }

        GimmickSelectionScreenHandler.prepare(this, entity.getId());
        NetworkHelper.sendToServer(new RequestTeamPacket(entity.getId()));
    }

    /**
     * Reflects the entity's stored flag until applyGimmickSlotSelections recomputes it.
     */
    public boolean isTeraSlotRestrictionEnabled() {
        return teraSlotRestrictionEnabled;
    }

    public boolean isDynamaxSlotRestrictionEnabled() {
        return dynamaxSlotRestrictionEnabled;
    }

    /**
     * Returns copies, so callers cannot change this screen's sets.
     */
    public Set<Integer> getAllowedTeraSlots() {
        return new LinkedHashSet<>(allowedTeraSlots);
    }

    public Set<Integer> getAllowedDynamaxSlots() {
        return new LinkedHashSet<>(allowedDynamaxSlots);
    }

    /**
     * Keeps only non-null slots from 1 to teamSize. Each restriction flag then means fewer slots
     * are allowed than the team has. Example: teamSize 6 with tera {1, 3, 9} keeps {1, 3} and
     * turns the Tera restriction on, while all six slots would turn it off. A teamSize of 0
     * rejects every slot and turns both flags off.
     */
    public void applyGimmickSlotSelections(Set<Integer> teraSlots, Set<Integer> dynamaxSlots, int teamSize) {
        allowedTeraSlots.clear();
        allowedDynamaxSlots.clear();

        if (teraSlots != null) {
            for (Integer slot : teraSlots) {
                if (slot == null || slot < 1 || slot > teamSize) {
                    continue;
                }
                allowedTeraSlots.add(slot);
            }
        }

        if (dynamaxSlots != null) {
            for (Integer slot : dynamaxSlots) {
                if (slot == null || slot < 1 || slot > teamSize) {
                    continue;
                }
                allowedDynamaxSlots.add(slot);
            }
        }

        teraSlotRestrictionEnabled = teamSize > 0 && allowedTeraSlots.size() < teamSize;
        dynamaxSlotRestrictionEnabled = teamSize > 0 && allowedDynamaxSlots.size() < teamSize;
    }

    // Draws the configuration framing before delegating to the tab-specific widgets.
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The mouse is converted to virtual units for widget hover, while the dim overlay is drawn
        // unscaled so it covers the whole screen.
        int scaledMouseX = scaleMouseCoordinate(mouseX);
        int scaledMouseY = scaleMouseCoordinate(mouseY);
        graphics.fill(0, 0, this.width, this.height, color(0, 0, 0, 160));
        graphics.pose().pushPose();
        // Everything until popPose is drawn in virtual units; the z axis keeps a scale of 1.
        graphics.pose().scale(uiScale, uiScale, 1.0f);
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        drawHeader(graphics, panelX, panelY, panelWidth);
        // The content box spans panelY + 56 to panelY + 196 and is 274 units wide; every tab lays
        // out its rows inside it.
        drawContentArea(graphics, panelX + 8, panelY + CONTENT_TOP_OFFSET, panelWidth - 16, panelHeight - CONTENT_TOP_OFFSET - ACTION_BLOCK_HEIGHT - CONTENT_TO_ACTION_GAP - ACTION_BOTTOM_MARGIN);

        if (activeTab == ConfigTab.BATTLE) {
            // The divider between the Battle tab's columns is two units wide at panelX + 145: a
            // dark line with a light line beside it.
            int dividerX = panelX + panelWidth / 2;
            int dividerTop = panelY + CONTENT_TOP_OFFSET + 8;
            int dividerBottom = panelY + panelHeight - ACTION_BLOCK_HEIGHT - ACTION_BOTTOM_MARGIN - 6;
            graphics.fill(dividerX, dividerTop, dividerX + 1, dividerBottom, BORDER_COLOR);
            graphics.fill(dividerX + 1, dividerTop, dividerX + 2, dividerBottom, BORDER_HIGHLIGHT);
        }

        // cooldownField is non-null only on the Battle tab, so the label appears only there. The
        // label is right-aligned to end 24 units left of the box.
        if (cooldownField != null) {
            Component cooldownLabel = Component.translatable("gui.cobblemon-secret-base-trainer.config.cooldown");
            int cooldownLabelX = cooldownField.getX() - font.width(cooldownLabel) - 24;
            int cooldownLabelY = cooldownField.getY() + 2;
            graphics.drawString(font, cooldownLabel, cooldownLabelX, cooldownLabelY, TEXT_SECONDARY, false);
        }

        // Widgets render inside the scaled pose and receive scaled mouse coordinates, so their
        // hover states match their drawn positions.
        super.render(graphics, scaledMouseX, scaledMouseY, partialTick);
        graphics.pose().popPose();

        // Tooltips are drawn after the pose is popped, so they appear at normal size at the real
        // cursor; the General tab registers none.
        if (activeTab == ConfigTab.BATTLE || activeTab == ConfigTab.EXTRAS) {
            renderHoveredWidgetTooltip(graphics, scaledMouseX, scaledMouseY, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Dividing by uiScale makes clicks hit widgets at their virtual positions; a click at 300
        // with scale 0.9 tests 333.
        return super.mouseClicked(scaleMouseCoordinate(mouseX), scaleMouseCoordinate(mouseY), button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(scaleMouseCoordinate(mouseX), scaleMouseCoordinate(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are scaled as well as the position.
        return super.mouseDragged(scaleMouseCoordinate(mouseX), scaleMouseCoordinate(mouseY), button, dragX / uiScale, dragY / uiScale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the position is scaled; scroll amounts pass through unchanged.
        return super.mouseScrolled(scaleMouseCoordinate(mouseX), scaleMouseCoordinate(mouseY), horizontalAmount, verticalAmount);
    }

    private float computeUiScale(int panelWidth, int panelHeight) {
        // Fits the panel into the screen minus an 8-unit margin on each side, never enlarges past
        // 1.0 and never exceeds 0.90. Example: width 427 gives 411 / 290 ≈ 1.42 and height 240
        // gives 224 / 248 ≈ 0.90, so the result is 0.90.
        float fitScaleX = (width - 16.0f) / panelWidth;
        float fitScaleY = (height - 16.0f) / panelHeight;
        return Math.min(CONFIG_UI_SCALE, Math.min(1.0f, Math.min(fitScaleX, fitScaleY)));
    }

    private int scaleMouseCoordinate(double coordinate) {
        // Rounds to the nearest virtual unit: 300 / 0.9 = 333.3 gives 333.
        return (int) Math.round(coordinate / uiScale);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Draws a 2-unit dark border with a 1-unit highlight along the inner top and left edges.
        graphics.fill(x, y, x + width, y + height, PANEL_BG);
        graphics.fill(x, y, x + width, y + 2, BORDER_COLOR);
        graphics.fill(x, y + height - 2, x + width, y + height, BORDER_COLOR);
        graphics.fill(x, y, x + 2, y + height, BORDER_COLOR);
        graphics.fill(x + width - 2, y, x + width, y + height, BORDER_COLOR);
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, BORDER_HIGHLIGHT);
        graphics.fill(x + 2, y + 2, x + 3, y + height - 2, BORDER_HIGHLIGHT);
    }

    private void drawHeader(GuiGraphics graphics, int x, int y, int width) {
        // The header band covers y + 2 to y + 34 inside the border, behind the accent bar, the
        // title, the owner line and the win/loss record.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 34, HEADER_BG);
        graphics.fill(x + 8, y + 8, x + 10, y + 30, ACCENT_COLOR);
        graphics.drawString(font, title.getString(), x + 16, y + 10, TEXT_PRIMARY, true);
        graphics.drawString(font, Component.translatable("gui.cobblemon-secret-base-trainer.config.owner_clone", entity.getOwnerName()), x + 16, y + 22, TEXT_SECONDARY, false);

        String winsText = "W: " + entity.getWins();
        String lossesText = "L: " + entity.getLosses();
        // The record is right-aligned: the losses text ends 14 units from the panel edge, and the
        // wins text ends 10 units left of it.
        int recordX = x + width - 14;
        graphics.drawString(font, lossesText, recordX - font.width(lossesText), y + 22, LOSSES_COLOR, false);
        graphics.drawString(font, winsText, recordX - font.width(lossesText) - font.width(winsText) - 10, y + 22, WINS_COLOR, false);
        graphics.fill(x + 8, y + 34, x + width - 8, y + 35, BORDER_COLOR);
    }

    private void drawContentArea(GuiGraphics graphics, int x, int y, int width, int height) {
        // Same framing pattern as drawPanel, at 1-unit thickness.
        graphics.fill(x, y, x + width, y + height, SECTION_BG);
        graphics.fill(x, y, x + width, y + 1, BORDER_COLOR);
        graphics.fill(x, y, x + 1, y + height, BORDER_COLOR);
        graphics.fill(x + width - 1, y, x + width, y + height, BORDER_COLOR);
        graphics.fill(x, y + height - 1, x + width, y + height, BORDER_COLOR);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, BORDER_HIGHLIGHT);
        graphics.fill(x + 1, y + 1, x + 2, y + height - 1, BORDER_HIGHLIGHT);
    }

    // Green/red rule toggle used throughout the clone configuration menu.
    private static class RuleToggleButton extends Button {
        /**
         * Tracks the displayed ON/OFF state separately from the screen's field; addToggleButton
         * updates both on each press.
         */
        private boolean toggled;

        protected RuleToggleButton(int x, int y, int width, int height, Component message, boolean toggled, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.toggled = toggled;
        }

        public boolean isToggled() {
            return toggled;
        }

        public void setToggled(boolean toggled) {
            this.toggled = toggled;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.active && this.isHovered();
            // Colors are picked as green or red by toggle state, then the fill is chosen by
            // inactive, hovered or idle.
            int baseColor = toggled ? color(30, 90, 48, 255) : color(105, 35, 35, 255);
            int hoverColor = toggled ? color(45, 125, 65, 255) : color(135, 48, 48, 255);
            int disabledColor = toggled ? color(28, 45, 34, 255) : color(50, 30, 30, 255);
            int borderColor = toggled ? color(110, 215, 140, 255) : color(225, 110, 110, 255);
            int borderDark = toggled ? color(40, 80, 52, 255) : color(95, 42, 42, 255);
            int textColor = this.active ? TEXT_PRIMARY : color(155, 155, 155, 255);
            int fillColor = !this.active ? disabledColor : hovered ? hoverColor : baseColor;

            graphics.fill(getX() + 1, getY() + 1, getX() + width + 1, getY() + height + 1, color(10, 12, 18, 160));
            graphics.fill(getX(), getY(), getX() + width, getY() + height, fillColor);
            // The top half gets a highlight 18 lighter per channel, capped at 255; the toggled
            // base (30, 90, 48) becomes (48, 108, 66).
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height / 2,
                    color(
                            Math.min(255, ((fillColor >> 16) & 0xFF) + 18),
                            Math.min(255, ((fillColor >> 8) & 0xFF) + 18),
                            Math.min(255, (fillColor & 0xFF) + 18),
                            255
                    ));
            // Light borders on the top and left and dark ones on the bottom and right give a
            // raised look.
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, borderColor);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, borderColor);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, borderDark);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, borderDark);

            if (hovered && this.active) {
                graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY(), color(255, 255, 255, 35));
                graphics.fill(getX() - 1, getY() + height, getX() + width + 1, getY() + height + 1, color(255, 255, 255, 20));
            }

            // Text is centered horizontally and placed (height - 8) / 2 down, which is 4 for a
            // 16-high button.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, textColor);
        }
    }

    /**
     * Left empty so no default background is drawn; render supplies its own translucent overlay.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while this screen is open.
        return false;
    }
}
