// Stand-in for the game engine's native side: what the engine receives through the facades' native
// callbacks, recorded in order (the shadows beside this file feed it).
package gameengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class EngineCallbacks {
    /** One native callback as the engine received it. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static Consumer<Call> listener;

    private EngineCallbacks() {}

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        if (listener != null) {
            listener.accept(call);
        }
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                named.add(call);
            }
        }
        return named;
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** Called with each callback as it arrives (the host example prints them). */
    public static synchronized void setListener(Consumer<Call> l) {
        listener = l;
    }
}
