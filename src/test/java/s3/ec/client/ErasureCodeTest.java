/*
 * Checks every ErasureCodeType through the client interface by encoding a seeded random source,
 * dropping some fragments and rebuilding the source from the rest. The static helpers build the
 * source, encode into byte arrays or direct buffers, and decode. NativeErasureCodeTest imports
 * them, so changing their signatures affects both test classes. The tests also pin down the
 * factory's per-key caching and the argument errors of the non-replica codes.
 */
package s3.ec.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import s3.ec.ErasureCodeType;

class ErasureCodeTest {

	static final ErasureCodeFactory factory = ErasureCodeFactory.getInstance();

	/** Two blocks of random bytes for the code. */
	static byte[] source(ErasureCode code) {
		byte[] src = new byte[2 * code.getK() * code.getPacketSize()];
		// Seeding with K gives the same source on every run for a given K, so any failure repeats.
		new Random(code.getK()).nextBytes(src);
		return src;
	}

	static byte[][] encode(ErasureCode.ErasureEncoder encoder, byte[] src, int numFragments, int K) {
		// Each fragment gets one packet per block, so its length is src.length / K. With two
		// blocks that is 2 * packetSize.
		byte[][] fragments = new byte[numFragments][src.length / K];
		encoder.encode(src, src.length, fragments);
		return fragments;
	}

	/** A direct buffer holding bytes after an 8-byte header, positioned past the header. */
	static ByteBuffer directPastHeader(byte[] bytes) {
		return ByteBuffer.allocateDirect(8 + bytes.length).position(8).put(bytes).flip().position(8);
	}

	/**
	 * Encodes through encodeDirectByteBuffer from a source past a header, then copies the fragments
	 * out. A fragment buffer left past its K-th of the source throws.
	 */
	static byte[][] encodeDirect(ErasureCode.ErasureEncoder encoder, byte[] src, int numFragments, int K) {
		ByteBuffer direct = directPastHeader(src);
		ByteBuffer[] out = new ByteBuffer[numFragments];
		for (int i = 0; i < numFragments; i++)
			out[i] = ByteBuffer.allocateDirect(src.length / K);
		encoder.encodeDirectByteBuffer(direct, out);
		byte[][] fragments = new byte[numFragments][src.length / K];
		for (int i = 0; i < numFragments; i++)
			out[i].flip().get(fragments[i]);
		return fragments;
	}

	static byte[] decode(ErasureCode code, int[] indices, byte[][] fragments) {
		// The first fragment's length is passed as srcLen for all of them, so every fragment must
		// be that long. The rebuilt source is K times it.
		byte[] decoded = new byte[code.getK() * fragments[0].length];
		code.decoder(indices).decode(fragments, fragments[0].length, decoded);
		return decoded;
	}

	/** Fragments 0 to K+1; the last K of them leave out data fragments 0 and 1. */
	@ParameterizedTest
	@EnumSource(ErasureCodeType.class)
	void everyTypeRebuildsWithoutDataFragments(ErasureCodeType type) {
		ErasureCode code = factory.getCode(type, 4);
		int K = code.getK();
		int[] all = new int[K + 2];
		for (int i = 0; i < all.length; i++)
			all[i] = i;
		byte[] src = source(code);
		byte[][] fragments = encode(code.encoder(all), src, all.length, K);

		int[] kept = new int[K];
		byte[][] given = new byte[K][];
		for (int i = 0; i < K; i++) {
			// For K = 4 this keeps fragments 2, 3, 4 and 5, so data fragments 0 and 1 must be
			// rebuilt from parity.
			kept[i] = i + 2;
			given[i] = fragments[i + 2];
		}
		assertArrayEquals(src, decode(code, kept, given));
	}

	@ParameterizedTest
	@EnumSource(ErasureCodeType.class)
	void directByteBufferEncodeWritesTheSameFragments(ErasureCodeType type) {
		ErasureCode code = factory.getCode(type, 4);
		int K = code.getK();
		// data and parity, out of order
		int[] indices = { K + 1, 0, K, K - 1 };
		byte[] src = source(code);
		// For K = 4 the indices are 5, 0, 4, 3. Both paths get their own encoder over the same
		// source, and their fragments must match byte for byte.
		assertArrayEquals(encode(code.encoder(indices), src, indices.length, K),
				encodeDirect(code.encoder(indices), src, indices.length, K));
	}

	@Test
	void factoryHandsBackOneInstancePerKey() {
		ErasureCode code = factory.getCode(ErasureCodeType.CAUCHY_XOR32, 5);
		// The test requires the two-argument getCode to hit the same cache entry as maxN 256,
		// while a different maxN or K must give a different instance.
		assertSame(code, factory.getCode(ErasureCodeType.CAUCHY_XOR32, 5, 256));
		assertNotSame(code, factory.getCode(ErasureCodeType.CAUCHY_XOR32, 5, 16));
		assertNotSame(code, factory.getCode(ErasureCodeType.CAUCHY_XOR32, 6));
	}

	/**
	 * REPLICA is left out because ReplicaCode copies bytes without checking srcLen or the number
	 * of indices.
	 */
	@ParameterizedTest
	@EnumSource(value = ErasureCodeType.class, names = "REPLICA", mode = EnumSource.Mode.EXCLUDE)
	void errorPaths(ErasureCodeType type) {
		ErasureCode code = factory.getCode(type, 4);
		byte[] src = source(code);
		int[] indices = { 0, 1, 4, 5 };
		byte[][] fragments = new byte[4][src.length / 4];
		assertThrows(IllegalArgumentException.class, () -> code.encoder(indices).encode(src, -1, fragments));
		assertThrows(IllegalArgumentException.class,
				() -> code.decoder(indices).decode(fragments, -1, new byte[src.length]));
		assertThrows(IllegalStateException.class,
				() -> code.encoder(indices).encodeDirectByteBuffer(ByteBuffer.wrap(src), new ByteBuffer[4]));
		// A repeated index selects the same encoder row twice, so the rows cannot be inverted and
		// building the decoder throws.
		assertThrows(ArithmeticException.class, () -> code.decoder(new int[] { 0, 0, 4, 5 }));
		// Three indices for K = 4 are one too few, and this is rejected when the decoder is built.
		assertThrows(IllegalArgumentException.class, () -> code.decoder(new int[] { 0, 4, 5 }));
	}
}
