package info.cyvilia.mobile_kiosk;

/**
 * Stores project-wide settings for the current build.
 * <p/>
 * Useful for accessing the build type.
 */
public final class BuildConfig {

    public static final boolean DEBUG = true;
}
