package s3.ec;

import java.util.concurrent.atomic.AtomicBoolean;

import s3.commons.log.S3Logger;

/**
 * Loads the native erasure code library and allows you to enable/disable
 * native code.
 * 
 */
public class NativeErasureCodeLoader {

	/**
	 * Once set, no load is attempted again for the life of the process.
	 */
	private static AtomicBoolean failedToLoad = new AtomicBoolean(false);
	/**
	 * Is the RS code loaded?
	 */
	private static boolean nativeCodeLoaded = false;

	private static boolean nativeCodeEnabled = true;

	private static final S3Logger log = new S3Logger();

	/**
	 * Both flags are required. Disabling keeps the library loaded but sends callers down the Java
	 * paths.
	 */
	public static boolean isNativeCodeAvailable() {
		tryLoadingNativeCode();
		return nativeCodeLoaded && nativeCodeEnabled;
	}

	public static boolean isNativeCodeLoaded() {
		return nativeCodeLoaded;
	}

	/**
	 * Overrides the loaded flag. Setting it to true also stops tryLoadingNativeCode from
	 * attempting a load.
	 */
	public static void setNativeCodeLoaded(boolean loaded) {
		nativeCodeLoaded = loaded;
	}

	public static void setNativeCodeEnabled(boolean enabled) {
		nativeCodeEnabled = enabled;
	}

	private static void tryLoadingNativeCode() {
		// already loaded or has a failed attempt before
		if (nativeCodeLoaded || failedToLoad.get())
			return;
		// try to load RS code
		try {
			System.loadLibrary("S3ErasureCodingNative-1.0");
			nativeCodeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			// failed to load the native code library!
			log.error("NativeErasureCodeLoader",
					"Unable to load native library S3ErasureCodingNative-1.0",
					new Object[] { e });
			nativeCodeLoaded = false;
			// Remembering the failure stops System.loadLibrary from being retried and the error
			// from being logged on every call.
			failedToLoad.set(true);
		}
	}
}
