/*
 * Holds small reflection and error helpers: an equality test that tolerates a null value, a loader
 * that finds the WebView provider's class loader and asks its glue class for a provider factory
 * handler, and a thrower that reports an uninitialized late-initialized property with this class's
 * own stack frames removed.
 */
package unnamed;

import android.os.Build;
import android.webkit.WebView;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public abstract class ReflectUtilsKt {
    /**
     * Returns false for a null value instead of throwing, so callers can compare a possibly null
     * scheme or host directly.
     */
    public static boolean safeEquals(Object value, Serializable other) {
        return value != null && value.equals(other);
    }

    public static InvocationHandler loadProviderFactory()
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        ClassLoader loader;
        // From API 28 the platform exposes the WebView class loader directly. Earlier releases
        // need the provider factory object, reached through the hidden static getFactory method,
        // and its class loader is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                factory = getFactory.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            loader = factory.getClass().getClassLoader();
        }

        // Passing initialize false defers the glue class's static initialization until the invoke
        // call. The result is cast, so a method that returns another type fails with
        // ClassCastException.
        Method createFactory = Class.forName(
                        "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                        false, loader)
                .getDeclaredMethod("createWebViewProviderFactory");

        return (InvocationHandler) createFactory.invoke(null);
    }

    public static void throwUninitialized(String name) {
        CommandException e = new CommandException("lateinit property " + name + " has not been initialized");

        // Drop this helper's frames from the reported stack trace
        String className = ReflectUtilsKt.class.getName();
        StackTraceElement[] stackTrace = e.getStackTrace();
        int length = stackTrace.length;
        int last = -1;
        // Finds the last frame that belongs to this class, and every frame up to and including it
        // is cut: a trace [helper, helper, caller] keeps only [caller]. If no frame matches, last
        // stays -1 and the whole trace is kept.
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                last = i;
            }
        }
        e.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, length));
        throw e;
    }
}
