// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the engine was told: every native callback the shadows take, in order, with its
 * arguments, also logged under the tag "engine".
 */
public final class EngineCalls {
    private static final List<Call> calls = new ArrayList<>();
    private static volatile Consumer<Call> reaction = call -> { };

    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) sb.append(i > 0 ? ", " : "").append(describe(args[i]));
            return sb.append(')').toString();
        }
    }

    private EngineCalls() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (calls) {
            calls.add(call);
        }
        Log.i("engine", call.toString());
        reaction.accept(call);
    }

    /** What the engine does when told something, such as calling back into Java; cleared by clear(). */
    public static void onCall(Consumer<Call> engineReaction) {
        reaction = engineReaction;
    }

    public static List<Call> all() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls to one native method, oldest first. */
    public static List<Call> of(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : all()) if (call.name.equals(name)) found.add(call);
        return found;
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
        reaction = call -> { };
    }

    /**
     * A value as the engine reads it: arrays element by element, the project's holder objects by
     * their fields (as JNI reads them).
     */
    public static String describe(Object value) {
        if (value == null) return "null";
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) sb.append(i > 0 ? ", " : "").append(describe(Array.get(value, i)));
            return sb.append(']').toString();
        }
        if (value instanceof String) return "\"" + value + "\"";
        if (!value.getClass().getName().startsWith("com.galreto.")) return String.valueOf(value);
        StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
        String sep = "";
        for (Field field : value.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                sb.append(sep).append(field.getName()).append('=').append(describe(field.get(value)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
