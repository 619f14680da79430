// Stand-in for the host's (Minecraft) class; see README, "stubs/".
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

// Keeps its text; typing appends at the end. The responder runs whenever the value changes.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height, narration);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void insertText(String text) {
        String next = value + text;
        next = next.length() > maxLength ? next.substring(0, maxLength) : next;
        if (!next.equals(value)) {
            value = next;
            changed();
        }
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || !editable || c < ' ' || c == 127) {
            return false;
        }
        insertText(String.valueOf(c));
        return true;
    }

    /**
     * Backspace is the only key handled, always taking the last character; Minecraft's box also
     * handles delete, cursor movement, selection and clipboard keys, which here return false.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 259 = backspace
        if (keyCode == 259 && visible && isFocused() && editable && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            changed();
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF808080, true);
        } else {
            graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070, true);
        }
    }
}
