package architectury_inject_cobblemonsecretbasetrainer_common_63b019b363ef4b9d85be49a776bc2179_80d4f8570c1d3dd21a4812afe26023ba6716c84179c6ea0e1946eb6ae5c2c9b5cobblemonsecretbasetrainercommon11228161devjar;

/**
 * Holds no state; the platform name is a fixed string.
 */
public final class PlatformMethods {
    /**
     * Get the current platform the program is running on.
     *
     * @return {@code neoforge}.
     */
    public static String getCurrentTarget() {
        return "neoforge";
    };
}
