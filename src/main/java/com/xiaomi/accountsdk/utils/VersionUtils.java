/*
 * Builds the SDK version string from a process-wide code-branch setting, which starts as Alpha.
 * Alpha uses its own number set, while Dev and MiuiStable share the other set.
 */
package com.xiaomi.accountsdk.utils;

public class VersionUtils {
    public enum CodeBranch {
        Alpha,
        Dev,
        MiuiStable
    }

    /**
     * Static and shared by all callers; only setToMiuiStableVersion changes it.
     */
    private static CodeBranch sCodeBranch = CodeBranch.Alpha;

    private static int VER_MAJOR = 1;
    private static int VER_MINOR = 1;
    private static int VER_PATCH = 0;

    private static int ALPHA_VER_MAJOR = 1;
    private static int ALPHA_VER_MINOR = 2;
    private static int ALPHA_VER_PATCH = 0;

    public static CodeBranch getCodeBranch() {
        return sCodeBranch;
    }

    public static void setToMiuiStableVersion() {
        sCodeBranch = CodeBranch.MiuiStable;
    }

    public static boolean isMiuiStableVersion() {
        return sCodeBranch == CodeBranch.MiuiStable;
    }

    /**
     * With the defaults, Alpha gives "Android-1.2.0-Alpha" and MiuiStable gives
     * "Android-1.1.0-Stable".
     */
    public static String getVersion() {
        String version;
        switch (sCodeBranch) {
            case Alpha:
                version = String.format("Android-%d.%d.%d-Alpha", ALPHA_VER_MAJOR, ALPHA_VER_MINOR, ALPHA_VER_PATCH);
                break;
            case Dev:
                version = String.format("Android-%d.%d.%d", VER_MAJOR, VER_MINOR, VER_PATCH);
                break;
            case MiuiStable:
                version = String.format("Android-%d.%d.%d-Stable", VER_MAJOR, VER_MINOR, VER_PATCH);
                break;
            default:
                // Reached only if a constant is added to CodeBranch without a case here.
                throw new IllegalStateException("bad enum");
        }
        return version;
    }
}
