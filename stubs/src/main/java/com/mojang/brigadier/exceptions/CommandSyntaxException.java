// Stand-in for the host's (Mojang's brigadier) class; see README, "stubs/".
package com.mojang.brigadier.exceptions;


public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
