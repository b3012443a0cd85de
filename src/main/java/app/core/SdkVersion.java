/*
 * Reads Build.VERSION.SDK_INT reflectively once, at class load, and caches it in sdkInt; the value
 * is null when the class or field cannot be read or the value is not a positive Integer.
 */
package app.core;

import java.lang.reflect.Field;

public abstract class SdkVersion {
    public static final Integer sdkInt = getSdkInt();

    private static Integer getSdkInt() {
        Object obj;

        Class clazz;
        try {
            clazz = Class.forName("android.os.Build$VERSION");

            Field field = clazz.getField("SDK_INT");
            obj = field.get(null);

        } catch (Throwable err) {

            return null;
        }

        if (obj instanceof Integer) {
            Integer value = (Integer)obj;

            if (value > 0) {
                return value;
            }
        }
        return null;
    }
}
