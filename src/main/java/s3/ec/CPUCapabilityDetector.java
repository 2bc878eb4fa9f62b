/*
 * Decides once, at class load, whether native code is available and reports SSSE3 support.
 */
package s3.ec;

public class CPUCapabilityDetector {

	private static native boolean is_SSSE3_supported();

	private static volatile boolean ssse3Supported = NativeErasureCodeLoader
			.isNativeCodeAvailable()
			&& is_SSSE3_supported();

	public static boolean isSSSE3Supported() {
		return ssse3Supported;
	}

}
