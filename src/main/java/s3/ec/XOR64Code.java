/*
 * Encodes and decodes erasure-coded packets by XOR-ing 64-bit words, with each coding-matrix
 * coefficient expanded into a w×w bit matrix and every packet made of w words of 8 bytes. Encoders
 * and decoders are created per set of packet indices and precompute their XOR plan once. For w of
 * 8 with the native library loaded, the plan is a native GF(256) table in a direct buffer;
 * otherwise it is the index lists built by the superclass. Byte-array calls go to native code when
 * the library is loaded and to the Java loops otherwise. The direct-memory decoder requires the
 * library both when it is built and when it decodes, and direct-buffer paths move buffer positions
 * after the native call returns.
 */
package s3.ec;

import java.nio.ByteBuffer;

import s3.ec.client.ErasureCode;
import s3.ec.math.ByteMatrix;

public class XOR64Code extends XORCode implements ErasureCode.DirectMemoryDecodable {

	private static final int BYTES_IN_WORD = 8;
	/**
	 * A field width of 8 bits selects the native GF(256) table paths in the encoder and direct
	 * decoder instead of XOR index lists.
	 */
	private static final int GF256_FIELD_DIMENSION = 8;
	private static final int ADDITIONAL_ROWS = GF256_FIELD_DIMENSION;

	public XOR64Code(final ErasureCodeType type, final int K, final ByteMatrix encoder) {
		// Packet size is one 8-byte word per bit of the field, e.g. 8 × 8 = 64 bytes for 8-bit
		// arithmetic, so each packet splits into exactly w words.
		super(type, K, BYTES_IN_WORD * encoder.getArithmetic().getNumBits(), encoder);
	}

	// --- specific native encode and decode stubs ---

	private native void decode_direct_byte_buffer(ByteBuffer[] code, int srcWidth, int packetSize,
			final int[][] xorIndices, final int K, final int w, final ByteBuffer output);

	/**
	 * Called instead of encodeJava whenever the native library is loaded, with the same arguments.
	 */
	@Override
	protected native void encode(final byte[] src, final int srcLen, final int[][] xorIndices, final int K, final int w,
			final int numPackets, final int packetSize, final byte[][] dst);

	@Override
	protected native void encode_direct_byte_buffer(final ByteBuffer src, final int srcLen, final int[][] xorIndices,
			final int K, final int w, final int numPackets, final int packetSize, final ByteBuffer[] dst);

	// --- implementations of Java methods ---

	@SuppressWarnings("boxing")
	@Override
	protected void encodeJava(final byte[] src, final int srcLen, final int[][] xorIndicesTable, final int K,
			final int w, final int numPackets, final int packetSize, final byte[][] dst) {
		final int numDataWords = K * w;
		// One stripe of input covers all K data packets, K × packetSize bytes; with K=4 and w=8
		// that is 256 bytes read as 32 words per pass.
		final int offInc = K * packetSize;
		// Starting at bit 56 puts the first byte of each group in the top byte; unpacking uses the
		// same shift order, so bytes return to their places and one 64-bit XOR does the work of
		// eight byte XORs.
		final int startShift = Long.BYTES * Byte.SIZE - Byte.SIZE; // src is a singular byte array, shift accordingly
		int codeOffset = 0;

		final long[] words = new long[numDataWords];

		// src must hold whole stripes, because index runs ahead by K × packetSize per pass with no
		// check against srcLen or src.length.
		for (int off = 0; off < srcLen; off += offInc) {
			// gather data together into 64 bits words, such that we can use 64 bit xor's
			int index = off;
			for (int i = 0; i < numDataWords; i++) {
				words[i] = 0;
				int shift = startShift;
				do {
					words[i] |= /* uint64_t */ (long) (src[index++] & 0xFF) << shift;
					shift -= Byte.SIZE;
				} while (shift >= 0);
			}

			int xorIndicesRow = 0;
			for (int i = 0; i < numPackets; i++) {
				// Each stripe writes one packetSize slice into every output packet, with its w
				// code words back to back at 8 bytes each.
				int tmpCodeOffset = codeOffset;
				for (int k = 0; k < w; k++) {
					long value = 0;
					final int[] indices = xorIndicesTable[xorIndicesRow];
					// A row lists data-word indices and ends at the first -1, or after
					// numDataWords entries when every bit was set, which is why both bounds are
					// checked.
					for (int j = 0; j < numDataWords && indices[j] != -1; j++) {
						value = value ^ words[indices[j]];
					}
					// Rows are consumed in order, w per output packet, matching the i * w + j
					// numbering built by createXORIndices.
					xorIndicesRow++;

					// split code into bytes again
					int shift = startShift;
					do {
						dst[i][tmpCodeOffset++] = (byte) (value >> shift);
						shift -= Byte.SIZE;
					} while (shift >= 0);
				}
			}
			// Output advances one packetSize per stripe while the source advances K times as far.
			codeOffset += packetSize;
		}
	}

	@Override
	protected native void decode(final byte[][] src, final int srcLen, final int packetSize, final int[][] xorIndices,
			final int K, final int w, final byte[] dst);

	@SuppressWarnings("boxing")
	@Override
	protected void decodeJava(final byte[][] src, final int srcLen, final int packetSize, final int[][] xorIndicesTable,
			final int K, final int w, final byte[] dst) {
		final int numDataWords = K * w;
		final int shiftStart = Long.BYTES * Byte.SIZE - Byte.SIZE;
		int dataOffset = 0;

		final long[] words = new long[numDataWords];

		// Here srcLen is the length of each code packet, taken packetSize at a time; each pass
		// reads the same offset from all K inputs and writes K × packetSize bytes, so dst needs K
		// × srcLen bytes when srcLen is a multiple of packetSize.
		for (int off = 0; off < srcLen; off += packetSize) {
			// gather data together into 64 bits words, such that we can use 64 bit xor's
			int wordIndex = 0;
			// Words are ordered packet-major, so word p * w + r is the r-th word of input packet
			// p, the numbering the XOR index rows refer to.
			for (int packet = 0; packet < K; packet++) {
				int index = off;
				for (int word = 0; word < w; word++) {
					words[wordIndex] = 0;
					int shift = shiftStart;
					do {
						words[wordIndex] |= /* uint64_t */ (long) (src[packet][index++] & 0xFF) << shift;
						shift -= Byte.SIZE;
					} while (shift >= 0);
					wordIndex++;
				}
			}

			int xorIndicesRow = 0;
			for (int i = 0; i < K; i++) {
				for (int k = 0; k < w; k++) {
					long value = 0;
					final int[] indices = xorIndicesTable[xorIndicesRow];
					for (int j = 0; j < numDataWords && indices[j] != -1; j++) {
						value = value ^ words[indices[j]];
					}
					xorIndicesRow++;

					// split data into bytes again
					int shift = shiftStart;
					do {
						// Output is written sequentially, recovered packet after packet within
						// each stripe, which recreates the interleaved layout encodeJava reads.
						dst[dataOffset++] = (byte) (value >> shift);
						shift -= Byte.SIZE;
					} while (shift >= 0);
				}
			}
		}
	}

	// --- GF(256) native decode stubs ---

	private native void populate_decode_xor_table_gf256(final byte[] multTable, final byte[] inverseTable,
			final int K, final int[] packetIndices, final ByteBuffer xorTable);

	// --- DirectMemoryDecodable implementation ---

	private class XOR64CodeDirectMemoryErasureDecoder
			implements ErasureCode.DirectMemoryDecodable.DirectMemoryErasureDecoder {

		/**
		 * The constructor sets only one of these: xorTable when w is 8, xorIndices otherwise.
		 */
		ByteBuffer xorTable;
		int[][] xorIndices;

		protected XOR64CodeDirectMemoryErasureDecoder(final int[] packetIndices) {
			if (!NativeErasureCodeLoader.isNativeCodeAvailable()) {
				throw new IllegalStateException("NativeErasureCode library must be loaded.");
			}

			// if gf(256), allocate xor table. else, create xor indices
			if (w == GF256_FIELD_DIMENSION) {
				// Table size comes from native code for K outputs and K inputs, and the table is
				// filled from the field's multiplication and inverse tables for the given packet
				// indices.
				xorTable = ByteBuffer.allocateDirect(get_xor_table_size_gf256(K, K));

				populate_decode_xor_table_gf256(arithmetic.getMultTableAlias1d(), arithmetic.getInverseTableAlias(), K,
						packetIndices, xorTable);
			} else {
				xorIndices = createXORIndices(encoder.invert(packetIndices), decoderPacketIndices);
			}
		}

		@Override
		public void decode(final ByteBuffer[] code, final ByteBuffer output) {
			// Every code buffer is taken to have the same remaining length as the first; output
			// receives K times that many bytes.
			final int srcWidth = code[0].remaining();

			if (!output.isDirect()) {
				throw new IllegalArgumentException("output buffer must be a direct byte buffer.");
			}

			if (K != code.length) {
				throw new IllegalArgumentException("wrong cardinality for k elements");
			}

			if (!NativeErasureCodeLoader.isNativeCodeAvailable()) {
				throw new IllegalStateException("NativeErasureCode library must be loaded.");
			}

			if (w == GF256_FIELD_DIMENSION) {
				// A slice is passed so native code writes from output's current position; the
				// slice has its own position, hence the manual advance afterward.
				decode_direct_byte_buffer_gf256(K, xorTable, srcWidth, code, output.slice());
			} else {
				decode_direct_byte_buffer(code, srcWidth, packetSize, xorIndices, K, w, output.slice());
			}
			// E.g. K=4 and 1024 remaining bytes per code buffer advance output by 4096.
			output.position(output.position() + K * srcWidth);

		}

	}

	@Override
	public ErasureCode.DirectMemoryDecodable.DirectMemoryErasureDecoder directDecoder(final int[] packetIndices) {
		return new XOR64CodeDirectMemoryErasureDecoder(packetIndices);
	}

	// --- GF(256) native encode and decode stubs ---

	private native int get_xor_table_size_gf256(final int numPackets, final int K);

	private native void populate_encode_xor_table_gf256(final byte[] multTable, final byte[] inverseTable,
			final int numPackets, final int K, final int[] packetIndices, final ByteBuffer xorTable);

	private native void encode_gf256(final int numPackets, final int K, final ByteBuffer xorTable, final int srcLen,
			final byte[] src, final byte[][] dst);

	private native void encode_direct_byte_buffer_gf256(final int numPackets, final int K, final ByteBuffer xorTable,
			final int srcWidth, final ByteBuffer src, final ByteBuffer[] dst);

	private native void decode_direct_byte_buffer_gf256(final int K, final ByteBuffer xorTable, final int srcWidth, final ByteBuffer[] code,
			final ByteBuffer output);

	private native int get_xor_table_size_optimized_gf256(final int numPackets, final int K, final int rows);

	private native void populate_encode_xor_table_optimized_gf256(final byte[] multTable, final byte[] inverseTable,
			final int numPackets, final int K, final int rows, final int[] packetIndices,
			final ByteBuffer xorTable);

	private native void encode_optimized_gf256(final int numPackets, final int K, final int rows,
			final ByteBuffer xorTable, final int srcLen, final byte[] src, final byte[][] dst);

	private native void encode_direct_byte_buffer_optimized_gf256(final int numPackets, final int K, final int rows,
			final ByteBuffer xorTable, final int srcWidth, final ByteBuffer src, final ByteBuffer[] dst);

	private class XOR64CodeErasureEncoder extends AbstractErasureCode.AbstractErasureEncoder {
		/**
		 * Field initializers run after the superclass constructor returns, so the constructor body
		 * below can already read this.
		 */
		final int[] encodingPacketIndices = getPacketIndicesForEncoding();

		final boolean useOptimizedEncoder;
		ByteBuffer xorTable;

		int[][] xorIndices;

		protected XOR64CodeErasureEncoder(final int[] packetIndices, final boolean useOptimized) {
			super(packetIndices, encoder.hasIdentity());
			useOptimizedEncoder = useOptimized;

			// if gf(256), allocate xor table. else, create xor indices
			if (w == GF256_FIELD_DIMENSION && NativeErasureCodeLoader.isNativeCodeAvailable()) {
				// The optimized variant passes the field dimension as an extra rows argument to
				// each native call it makes.
				if (useOptimizedEncoder) {
					xorTable = ByteBuffer.allocateDirect(
							get_xor_table_size_optimized_gf256(encodingPacketIndices.length, K, GF256_FIELD_DIMENSION));

					populate_encode_xor_table_optimized_gf256(arithmetic.getMultTableAlias1d(),
							arithmetic.getInverseTableAlias(), encodingPacketIndices.length, K, GF256_FIELD_DIMENSION,
							encodingPacketIndices, xorTable);
				} else {
					xorTable = ByteBuffer
							.allocateDirect(get_xor_table_size_gf256(encodingPacketIndices.length, K));
					populate_encode_xor_table_gf256(arithmetic.getMultTableAlias1d(), arithmetic.getInverseTableAlias(),
							encodingPacketIndices.length, K, encodingPacketIndices, xorTable);
				}
			} else {
				xorIndices = createXORIndices(encoder, encodingPacketIndices);
			}
		}

		@Override
		public void encode(final byte[] src, final int srcLen, byte[][] dst) {
			// Zero-length input returns before the sign check, so only negative lengths reach the
			// exception.
			if (srcLen == 0 || src.length == 0) {
				return;
			}
			if (srcLen < 0) {
				throw new IllegalArgumentException("srcLen cannot be negative");
			}

			// dst may be replaced here, so the length check runs on the array actually written to.
			dst = super.getEncodingByteArrays(src, srcLen, dst);

			if (dst.length != encodingPacketIndices.length) {
				throw new IllegalArgumentException("Destination array size doesn't match packetIndices size");
			}

			// Three paths: native table for w of 8, native index-list encode for other widths,
			// Java loop when the library is absent.
			if (NativeErasureCodeLoader.isNativeCodeAvailable()) {
				if (w == GF256_FIELD_DIMENSION) {
					if (useOptimizedEncoder) {
						encode_optimized_gf256(encodingPacketIndices.length, K, GF256_FIELD_DIMENSION, xorTable,
								srcLen, src, dst);
					} else {
						encode_gf256(encodingPacketIndices.length, K, xorTable, srcLen, src, dst);
					}
				} else {
					XOR64Code.this.encode(src, srcLen, xorIndices, K, w, encodingPacketIndices.length, packetSize,
							dst);
				}
			} else {
				encodeJava(src, srcLen, xorIndices, K, w, encodingPacketIndices.length, packetSize, dst);
			}
		}

		@Override
		protected void nativeEncodeDirectByteBuffer(final ByteBuffer src, final ByteBuffer[] dst) {
			// This method only calls native code; srcLen is every byte between position and limit.
			final int srcLen = src.remaining();
			if (w == GF256_FIELD_DIMENSION) {
				if (useOptimizedEncoder) {
					encode_direct_byte_buffer_optimized_gf256(encodingPacketIndices.length, K, GF256_FIELD_DIMENSION,
							xorTable, srcLen, src, dst);
				} else {
					encode_direct_byte_buffer_gf256(encodingPacketIndices.length, K, xorTable, srcLen, src,
							dst);
				}
			} else {
				encode_direct_byte_buffer(src, srcLen, xorIndices, K, w, encodingPacketIndices.length,
						packetSize, dst);
			}

			// advance position of source buffer by the appropriate amount
			src.position(src.limit());

			// update position of destination buffers
			final int shardPieceSize = srcLen / getK();

			// Positions are set absolutely, not added, e.g. srcLen 4096 with K=4 places every
			// destination at 1024.
			for (int i = 0; i < dst.length; i++) {
				dst[i].position(shardPieceSize);
			}
		}

	}

	@Override
	public ErasureCode.ErasureEncoder encoder(final int[] packetIndices) {
		// Differs from optimizedEncoder below only in this flag.
		final boolean useOptimizedEncoder = false;
		return new XOR64CodeErasureEncoder(packetIndices, useOptimizedEncoder);
	}

	/**
	 * Creates an optimized encoder
	 *
	 * @param packetIndices
	 *            the packet indices to encode
	 * @return the encoder
	 */
	public ErasureCode.ErasureEncoder optimizedEncoder(final int[] packetIndices) {
		final boolean useOptimizedEncoder = true;
		return new XOR64CodeErasureEncoder(packetIndices, useOptimizedEncoder);
	}

}
