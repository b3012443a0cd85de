/*
 * Reads the platform SDK level reflectively once at class initialization. The result is null when
 * the class or field is missing, when the value is not an Integer, or when it is zero or less.
 */
package app.core;

public abstract class SdkIntHolder {

    public static final Integer sdkInt = query();

    private static Integer query() {
        Integer result;

        try {
            Class<?> versionClass = Class.forName("android.os.Build$VERSION");
            Object rawSdkInt = versionClass.getField("SDK_INT").get(null);
            result = (rawSdkInt instanceof Integer) ? (Integer) rawSdkInt : null;
        } catch (Throwable throwable) {
            result = null;
        }

        return (result == null || result <= 0) ? null : result;
    }
}
