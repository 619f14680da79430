// Stand-in for the host's (Minecraft's) enum; see README, "stubs/".
package net.minecraft;

/**
 * Only seven of Minecraft's formatting values exist here; the rest are absent.
 */
public enum ChatFormatting {
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55),
    BOLD('l', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
