// Stand-in for the host's (Mojang's brigadier) class; see README, "stubs/".
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final CommandNode<S> node;

    public CommandContext(S source, String input, Map<String, Object> arguments, CommandNode<S> node) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.node = node;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        // Only int and boolean are boxed; brigadier maps every primitive class to its wrapper, so
        // double.class is rejected here.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == boolean.class ? Boolean.class : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }
}
