/*
 * Base for XOR erasure codes that replace each field multiplication with a w×w bit matrix, so
 * coding reduces to XOR-ing data words. The constructor precomputes a bit matrix for every field
 * value and the index list 0..K-1. createXORIndices turns rows of a coding matrix into
 * per-output-word lists of data words to XOR. Encoders and decoders build their lists once when
 * created, then route each call to the native routines if the library is loaded and to the Java
 * versions otherwise.
 */
package s3.ec;

import java.nio.ByteBuffer;

import s3.ec.client.ErasureCode;
import s3.ec.math.ByteMatrix;

public abstract class XORCode extends LinearErasureCode {
	protected final int w;

	/**
	 * Indexed by unsigned field value; each entry is that value's bit-matrix form, used to expand
	 * coefficients.
	 */
	protected final ByteMatrix[] matrixRepresentations;

	protected final int[] decoderPacketIndices;

	public XORCode(final ErasureCodeType type, final int K, final int packetSize, final ByteMatrix encoder) {
		super(type, K, packetSize, encoder);
		w = encoder.getArithmetic().getNumBits();
		matrixRepresentations = new ByteMatrix[arithmetic.getNumValues()];
		for (int i = 0; i < arithmetic.getNumValues(); i++) {
			matrixRepresentations[i] = arithmetic.createMatrix((byte) i);
		}
		// Selects rows 0..K-1 of an inverted matrix when building decode lists; the encoder may
		// have at most K columns or this loop overruns the array.
		decoderPacketIndices = new int[K];
		for (int i = 0; i < encoder.getNumCols(); i++) {
			decoderPacketIndices[i] = i;
		}
	}

	/**
	 * Natively encodes a byte array.
	 * @param src a byte array of data to be coded
	 * @param srcLen length of source data
	 * @param xorIndices XOR encoding indices
	 * @param K number of data packets
	 * @param w number of bits in packets (packets are represented as bit matrices)
	 * @param numPackets number of packets to produce
	 * @param packetSize size of a packet in bytes
	 * @param dst output buffer
	 */
	protected abstract void encode(final byte[] src, final int srcLen, final int[][] xorIndices, final int K,
			final int w, final int numPackets, final int packetSize, final byte[][] dst);

	protected abstract void encode_direct_byte_buffer(final ByteBuffer src, final int srcLen, final int[][] xorIndices,
			final int K, final int w, final int numPackets, final int packetSize, final ByteBuffer[] dst);

	protected abstract void encodeJava(final byte[] src, final int srcLen, final int[][] xorIndices, final int K,
			final int w, final int numPackets, final int packetSize, final byte[][] dst);

	protected abstract void decode(final byte[][] src, final int srcLen, final int packetSize, final int[][] xorIndices,
			final int K, final int w, final byte[] dst);

	protected abstract void decodeJava(final byte[][] src, final int srcLen, final int packetSize,
			final int[][] xorIndices, final int K, final int w, final byte[] dst);

	/**
	 * Builds one row per output word, numbered i * w + j for packet i and bit row j, listing index
	 * k * w + l for every bit (j, l) set in the matrix of coefficient k.
	 */
	int[][] createXORIndices(final ByteMatrix matrix, final int[] packetIndices) {
		final int numPackets = packetIndices.length;
		final int K = getK();
		final ByteMatrix[] matrices = new ByteMatrix[K];
		final int numCodeWords = numPackets * w;
		final int numDataWords = K * w;

		final int[][] xorIndices = new int[numCodeWords][numDataWords];
		for (int i = 0; i < numPackets; i++) {
			int j = 0;
			// Each selected matrix row must have exactly K entries, one per data packet, to fill
			// matrices.
			for (final byte b : matrix.getTableAlias()[packetIndices[i]]) {
				matrices[j++] = matrixRepresentations[b & 0x00FF];
			}
			for (j = 0; j < w; j++) {
				int index = 0;
				for (int k = 0; k < matrices.length; k++) {
					for (int l = 0; l < w; l++) {
						if (matrices[k].get(j, l) == 1) {
							// E.g. with w=8, a set bit at (j, 3) in coefficient 2's matrix adds
							// data word 19.
							xorIndices[i * w + j][index++] = k * w + l;
						}
					}
				}
				// A full row gets no terminator; readers stop at numDataWords instead.
				if (index < numDataWords) {
					xorIndices[i * w + j][index] = -1;
				}
			}
		}

		return xorIndices;
	}

	@Override
	public ErasureCode.ErasureEncoder encoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureEncoder(packetIndices, encoder.hasIdentity()) {
			// Built once per encoder and reused for every call.
			final int[][] xorIndices = createXORIndices(encoder, packetIndices);

			@Override
			public void encode(final byte[] src, final int srcLen, final byte[][] dst) {
				if (srcLen == 0 || src.length == 0) {
					return;
				}
				if (srcLen < 0) {
					throw new IllegalArgumentException("srcLen cannot be negative");
				}
				if (NativeErasureCodeLoader.isNativeCodeAvailable()) {
					XORCode.this.encode(src, srcLen, xorIndices, K, w, packetIndices.length, packetSize, dst);
				} else {
					XORCode.this.encodeJava(src, srcLen, xorIndices, K, w, packetIndices.length, packetSize, dst);
				}
			}

			@Override
			protected void nativeEncodeDirectByteBuffer(final ByteBuffer src, final ByteBuffer[] dst) {
				final int srcLen = src.remaining();
				// Direct buffers go only to native code; there is no Java fallback here.
				XORCode.this.encode_direct_byte_buffer(src, srcLen, xorIndices, K, w, packetIndices.length, packetSize, dst);

				// advance position of source buffer by the appropriate amount
				src.position(src.limit());

				// update position of destination buffers
				final int shardPieceSize = srcLen / XORCode.this.getK();

				// Each destination position is set absolutely to srcLen / K, its share of the
				// source.
				for (int i = 0; i < dst.length; i++) {
					dst[i].position(shardPieceSize);
				}
			}
		};
	}

	@Override
	public ErasureCode.ErasureDecoder decoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureDecoder(packetIndices) {
			// Decoding reuses the encoding machinery on the inverse of the encoder for the given
			// packets, keeping rows 0..K-1.
			final int[][] xorIndices = createXORIndices(encoder.invert(packetIndices), decoderPacketIndices);

			@Override
			public void decode(final byte[][] src, final int srcLen, final byte[] dst) {
				// Empty input returns silently, before the negative-length check.
				if (srcLen == 0 || src.length == 0 || src[0].length == 0) {
					return;
				}
				if (srcLen < 0) {
					throw new IllegalArgumentException("codeLen cannot be negative");
				}
				if (NativeErasureCodeLoader.isNativeCodeAvailable()) {
					XORCode.this.decode(src, srcLen, packetSize, xorIndices, K, w, dst);
				} else {
					XORCode.this.decodeJava(src, srcLen, packetSize, xorIndices, K, w, dst);
				}
			}
		};
	}

}
