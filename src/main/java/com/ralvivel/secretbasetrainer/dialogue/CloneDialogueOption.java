package com.ralvivel.secretbasetrainer.dialogue;

/**
 * One answer to a dialogue line. The command (may be blank) runs when the answer is picked.
 * jumpToLine is 1-based: 0 ends the dialogue, a positive value jumps to that line and a negative
 * value moves on to the next line.
 */
public record CloneDialogueOption(String text, String command, boolean startBattleOnSelect, int jumpToLine) {
}
