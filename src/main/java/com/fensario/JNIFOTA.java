/*
 * Wraps a native library, loaded once in the static initializer, behind public instance methods
 * that each forward their arguments to a static native method and return its result unchanged.
 * Only FOTA_SetPreconfig checks whether the library loaded, returning 1 without a native call when
 * it did not; the other wrappers call straight through.
 */
package com.fensario;

public class JNIFOTA {

    public static final int DP_FLAG_DONE = 3;
    public static final int DP_FLAG_TODO = 2;
    public static final int DP_FLAG_SKIP = 1;
    public static final int DP_FLAG_FAIL = 0;
    public static final int DP_FLAG_ERROR = -1;
    /**
     * 512*0x400 evaluates to 524288 and 4*0x400 to 4096; these size fields are per-instance,
     * unlike the static flag constants.
     */
    public final long DP_BLOCK_SIZE = 512*0x400;
    public final long DP_PAGE_SIZE = 4*0x400;
    public final int DP_MAX_BLOCK = 47;

    /**
     * Static, so every instance sees the one load outcome.
     */
    private static boolean loadSuccess = false;

    /**
     * If loading failed, this and the other unguarded wrappers throw UnsatisfiedLinkError when
     * their native method is called.
     */
    public int FOTA_SetEraseDelta() {
        return FOTA_EraseDelta();
    }

    public int FOTA_GetFlag() {
        return FOTA_ReadFlag();
    }

    public int FOTA_SetFlag() {
        return FOTA_WriteFlag();
    }

    public long FOTA_SetWriteDelta(String deltapath) {
        return FOTA_WriteDelta(deltapath);
    }

    public long FOTA_SetWriteDelta(String deltapath, String splitpath) {
        return FOTA_WriteDelta(deltapath, splitpath);
    }

    public long FOTA_SetWriteDelta(String deltapath, String splitpath, String locale) {
        return FOTA_WriteDelta(deltapath, splitpath, locale);
    }

    public long FOTA_SetPreconfig(String deltapath, String splitpath) {
        // Returns 1 when the library did not load.
        if (loadSuccess)
            return FOTA_Preconfig(deltapath, splitpath);
        else
            return 1;
    }

    public String FOTA_GetAuthID(String authKey) {
        return FOTA_GetAuthName(authKey);
    }

    public String FOTA_GetAuthPassword(String authKey) {
        return FOTA_GetAuthSecret(authKey);
    }

    static native int FOTA_WriteFlag();
    static native int FOTA_EraseDelta();
    static native int FOTA_ReadFlag();
    /**
     * Java picks among the three native overloads by argument count.
     */
    static native long FOTA_WriteDelta(String deltapath, String splitpath, String locale);
    static native long FOTA_WriteDelta(String deltapath, String splitpath);
    static native long FOTA_WriteDelta(String deltapath);
    static native long FOTA_Preconfig(String deltapath, String splitpath);
    static native String FOTA_GetAuthName(String authKey);
    static native String FOTA_GetAuthSecret(String authKey);

    static {
        try {
            loadSuccess = true;
            // loadSuccess is set before loadLibrary so a thrown Error or Exception resets it to
            // false; if loading succeeds it stays true.
            System.loadLibrary("dprw");
        } catch (Error | Exception e) {
            // Native library unavailable; FOTA_SetPreconfig falls back to returning 1
            loadSuccess = false;
        }
    }
}
