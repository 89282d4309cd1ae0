/*
 * Wraps an InvocationHandler from the WebView provider as a proxy of a boundary interface, so each
 * call on the interface goes to the handler.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class BoundaryProxies {
    public static Object createProxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(BoundaryProxies.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
