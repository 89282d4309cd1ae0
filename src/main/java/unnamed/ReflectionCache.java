/*
 * Looks up Throwable.addSuppressed once by reflection, for releases whose callers cannot call it
 * directly, and leaves addSuppressed null where the method is absent.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ReflectionCache {
    public static final Method addSuppressed;

    static {
        Method method = null;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException ignored) {
        }
        addSuppressed = method;
    }
}
