import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator starts it, headless, and reaches into its classes,
 * which the emulator's own class loader holds (it also serves their resources).
 */
class Phone {

    static final int up = -1, down = -2, fire = -5;

    static ClassLoader loader;

    static void start(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The MIDlet class name goes last, after any emulator options.
        args[options.length] = "MainMidlet";
        Headless.main(args);
        // Game classes must be loaded through the emulator's loader, because a class loaded
        // through the test's own loader would be a separate copy with its own statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Two frames ensure the game loop runs before a test reads any state.
        waitFrames(2);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // Superclasses are searched too, since getDeclaredFields lists only a class's own fields.
        // The first match wins, so a subclass field hides an inherited one of the same name.
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(loader.loadClass(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int[] stats(String cls, String array, int index) throws Exception {
        return (int[]) get(((Object[]) get(cls, array))[index], "stats");
    }

    /** Calls a method by its name and count of arguments, on a class name (static) or an object. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A String target always means a class name, so no method of a String object itself can be
        // called.
        Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }

    static Object screen() throws Exception {
        return get("MainMidlet", "gameScreen");
    }

    static int frames() throws Exception {
        return (Integer) get("GameCanvas", "frameCount");
    }

    static void waitFrames(int count) throws Exception {
        int end = frames() + count;
        // After 10 seconds without the awaited frames this fails instead of hanging.
        for (long limit = System.currentTimeMillis() + 10000; frames() < end; Thread.sleep(5))
            if (System.currentTimeMillis() > limit)
                throw new AssertionError("the game loop stopped");
    }

    /** Presses a key for two frames, as a player would. */
    static void press(int keyCode) throws Exception {
        call(screen(), "keyPressed", keyCode);
        waitFrames(2);
        // The key is held for two frames so the game sees it down, and the last frame lets the
        // game handle the release.
        call(screen(), "keyReleased", keyCode);
        waitFrames(1);
    }
}
