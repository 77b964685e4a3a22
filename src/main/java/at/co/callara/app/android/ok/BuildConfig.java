package at.co.callara.app.android.ok;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "at.co.callara.app.android.ok";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.22";
    public static final String SERVER_URL = "https://ecard-server.example";
}
