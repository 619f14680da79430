// Stand-in for the host's (Minecraft's) class; see README, "stubs/".
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        return setStyle(op.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return withStyle(s -> s.withColor(rgb));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component sibling : siblings) b.append(sibling.getString());
        return b.toString();
    }

    // %s, %d and %n$s / %n$d take the next (or n-th) argument, Components flattened; %% is a percent sign.
    private String format(String pattern) {
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                b.append(c);
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index = -1;
            int end = -1;
            if (pattern.charAt(i + 1) == '%') {
                b.append('%');
                i++;
                continue;
            } else if (j == i + 1 && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                index = next++;
                end = j;
            } else if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$'
                    && (pattern.charAt(j + 1) == 's' || pattern.charAt(j + 1) == 'd')) {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                end = j + 1;
            }
            // Unlike Minecraft, which takes only %s and shows the whole raw pattern on a bad or
            // out-of-range specifier, %d is read too, and here only the bad specifier stays as
            // text while the others are still filled.
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                b.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                i = end;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        // Gives the flat text; Minecraft's toString shows contents, style and siblings instead.
        return getString();
    }
}
