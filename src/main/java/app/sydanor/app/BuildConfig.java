package app.sydanor.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.sydanor.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 331;
    public static final String VERSION_NAME = "1.14.49";
}
