/*
 * Compares native and Java encoding and decoding for the codes with native paths. It turns
 * NativeErasureCodeLoader's global switch off in the middle of a test and back on in a finally
 * block, so later tests still run with native code. Fragments from the two paths must match, and
 * each path must decode the other's fragments. A second test rebuilds the source into direct
 * memory through DirectMemoryDecodable, reading fragments that sit after a header, and checks its
 * argument errors.
 */
package s3.ec.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static s3.ec.client.ErasureCodeTest.decode;
import static s3.ec.client.ErasureCodeTest.directPastHeader;
import static s3.ec.client.ErasureCodeTest.encode;
import static s3.ec.client.ErasureCodeTest.encodeDirect;
import static s3.ec.client.ErasureCodeTest.factory;
import static s3.ec.client.ErasureCodeTest.source;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import s3.ec.CPUCapabilityDetector;
import s3.ec.ErasureCodeType;
import s3.ec.NativeErasureCodeLoader;
import s3.ec.XOR64Code;

/**
 * Runs with the native library loaded; disabling native code sends a code down its Java paths.
 * Codes are made with native code on, as RS64Code builds its native table only then.
 */
class NativeErasureCodeTest {

	static final int K = 4;
	/** Two parity and two data fragments, leaving out data fragments 0 and 2. */
	static final int[] INDICES = { K, 1, K + 1, 3 };

	static Stream<Arguments> encoders() {
		BiFunction<ErasureCode, int[], ErasureCode.ErasureEncoder> encoder = ErasureCode::encoder;
		// The cast to XOR64Code means this function may only be paired with CAUCHY_XOR64.
		BiFunction<ErasureCode, int[], ErasureCode.ErasureEncoder> optimized = (code,
				indices) -> ((XOR64Code) code).optimizedEncoder(indices);
		// Each case gives a type, the maxN passed to getCode and a way to get an encoder. XOR64
		// runs at maxN 16 and 256 and with both kinds of encoder.
		return Stream.of(Arguments.of(ErasureCodeType.CAUCHY_REED_SOLOMON64, 256, encoder),
				Arguments.of(ErasureCodeType.CAUCHY_XOR32, 16, encoder),
				Arguments.of(ErasureCodeType.CAUCHY_XOR64, 16, encoder),
				Arguments.of(ErasureCodeType.CAUCHY_XOR64, 256, encoder),
				Arguments.of(ErasureCodeType.CAUCHY_XOR64, 256, optimized));
	}

	@Test
	void libraryLoadsAndProbesTheProcessor() {
		assertTrue(NativeErasureCodeLoader.isNativeCodeAvailable());
		// The test requires SSSE3 to be reported as supported exactly when os.arch is amd64.
		assertEquals(System.getProperty("os.arch").equals("amd64"), CPUCapabilityDetector.isSSSE3Supported());
	}

	@ParameterizedTest
	@MethodSource("encoders")
	void nativeFragmentsEqualJavaOnesAndEachPathDecodesTheOther(ErasureCodeType type, int maxN,
			BiFunction<ErasureCode, int[], ErasureCode.ErasureEncoder> encoderOf) {
		ErasureCode code = factory.getCode(type, K, maxN);
		byte[] src = source(code);
		// Writes K fragments for the four INDICES, each src.length / K bytes long.
		byte[][] nativeFragments = encode(encoderOf.apply(code, INDICES), src, K, K);
		byte[][] nativeDirect = encodeDirect(encoderOf.apply(code, INDICES), src, K, K);
		byte[][] javaFragments;
		byte[] javaDecoded;
		// The code was already built with native code on, so only the encode and decode calls
		// below take the Java paths.
		NativeErasureCodeLoader.setNativeCodeEnabled(false);
		try {
			javaFragments = encode(encoderOf.apply(code, INDICES), src, K, K);
			// Native fragments are decoded on the Java path here, and the last assertion decodes
			// the Java fragments natively.
			javaDecoded = decode(code, INDICES, nativeFragments);
		} finally {
			NativeErasureCodeLoader.setNativeCodeEnabled(true);
		}
		assertArrayEquals(javaFragments, nativeFragments);
		assertArrayEquals(javaFragments, nativeDirect);
		assertArrayEquals(src, javaDecoded);
		assertArrayEquals(src, decode(code, INDICES, javaFragments));
	}

	@ParameterizedTest
	@CsvSource({ "CAUCHY_REED_SOLOMON64, 256", "CAUCHY_XOR64, 16", "CAUCHY_XOR64, 256" })
	void directDecoderRebuildsIntoDirectMemoryAndRefusesBadArguments(ErasureCodeType type, int maxN) {
		ErasureCode code = factory.getCode(type, K, maxN);
		ErasureCode.DirectMemoryDecodable decodable = (ErasureCode.DirectMemoryDecodable) code;
		assertTrue(code.isDirectMemoryDecodable());
		byte[] src = source(code);
		byte[][] fragments = encode(code.encoder(INDICES), src, K, K);
		ByteBuffer[] buffers = new ByteBuffer[K];
		for (int i = 0; i < K; i++)
			buffers[i] = directPastHeader(fragments[i]);

		ErasureCode.DirectMemoryDecodable.DirectMemoryErasureDecoder decoder = decodable.directDecoder(INDICES);
		ByteBuffer output = ByteBuffer.allocateDirect(src.length);
		decoder.decode(buffers, output);
		byte[] decoded = new byte[src.length];
		// flip exposes the bytes the decoder wrote. The decoder must fill the direct output
		// exactly to src.length.
		output.flip().get(decoded);
		assertArrayEquals(src, decoded);

		// A heap output buffer must be refused, even though it has the right size.
		assertThrows(IllegalArgumentException.class, () -> decoder.decode(buffers, ByteBuffer.allocate(src.length)));
		// Only K - 1 fragment buffers for four indices must be refused.
		assertThrows(IllegalArgumentException.class,
				() -> decoder.decode(Arrays.copyOf(buffers, K - 1), ByteBuffer.allocateDirect(src.length)));
		// Repeating index 1 makes the selected rows singular, so directDecoder itself throws
		// before any decode.
		assertThrows(ArithmeticException.class, () -> decodable.directDecoder(new int[] { 1, 1, K, K + 1 }));
	}
}
