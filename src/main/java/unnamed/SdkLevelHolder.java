/*
 * Reads the platform SDK level once, through reflection so a missing android.os.Build class is
 * caught, and leaves sdkLevel null when the lookup fails or the value is not positive.
 */
package unnamed;

import java.lang.reflect.Field;

public abstract class SdkLevelHolder {
    public static final Integer sdkLevel;

    static {
        Integer level = null;
        try {
            Class<?> version = Class.forName("android.os.Build$VERSION");
            Field sdkIntField = version.getField("SDK_INT");
            Object value = sdkIntField.get(null);
            if (value instanceof Integer) {
                level = (Integer) value;
            }
        } catch (Throwable ignored) {
        }

        sdkLevel = level != null && level > 0 ? level : null;
    }
}
