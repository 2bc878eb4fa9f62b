/*
 * Implements the code over 64-byte packets, handing each encode and decode to a native method when
 * the library is available and to encodeJava or decodeJava otherwise. Native calls take the matrix
 * flattened to one dimension, plus a multiplication table converted once per class from the
 * arithmetic's table and shared by every instance. Each encoder fixes, at creation, the indices it
 * must generate, skipping identity ones for a systematic matrix, together with the matrix rows for
 * them. Each decoder inverts the encoding matrix for the packet indices it receives. The
 * direct-buffer decoder works only with native code.
 */
package s3.ec;

import java.nio.ByteBuffer;

import s3.ec.client.ErasureCode;
import s3.ec.math.ByteMatrix;

public class RS64Code extends RSCode implements ErasureCode.DirectMemoryDecodable {

	static final int BYTES_IN_PACKET = 64;
	/**
	 * Stays null until an instance is built while native code is available.
	 */
	private static byte[] nativeMultTable = null;

	public native static int getNativeMultiplicationTableSize();

	private native static void initializeNativeMultiplicationTable(
			byte[] multTable1d, byte[] nativeMultTable);

	public RS64Code(ErasureCodeType type, int K, ByteMatrix encoder) {
		super(type, K, BYTES_IN_PACKET, encoder);
		if (NativeErasureCodeLoader.isNativeCodeAvailable())
			initializeMultiplicationTable(arithmetic.getMultTableAlias1d());
	}

	/**
	 * Synchronized, with a null check, so that concurrent constructors build the table only once;
	 * later calls ignore their argument.
	 */
	private static synchronized void initializeMultiplicationTable(
			byte[] multTable1d) {
		if (nativeMultTable == null) {
			nativeMultTable = new byte[getNativeMultiplicationTableSize()];
			initializeNativeMultiplicationTable(multTable1d, nativeMultTable);
		}
	}

	private native void encode(byte[] src, int srcLen, byte[][] dst, int k,
			int numNonIdentityShards, int packetSize, byte[] encodingMatrix1d,
			byte[] multTable);

	private native void encode_direct_byte_buffer(ByteBuffer src, int srcLen,
			ByteBuffer[] dst, int k, int numNonIdentityShards, int packetSize,
			byte[] encodingMatrix1d, byte[] multTable);

	@Override
	public ErasureEncoder encoder(final int[] packetIndices) {

		return new AbstractErasureCode.AbstractErasureEncoder(packetIndices,
				encoder.hasIdentity()) {

			// Field initializers run in order: this call sets identityCount for a systematic
			// encoder before encode splits dst, and the matrix is then built from its result.
			private final int[] encodingPacketIndices = getPacketIndicesForEncoding();
			private final byte[][] matrix = generateEncoderMatrix(encodingPacketIndices);
			byte[] encodingMatrix1d = convertMatrixTo1D(matrix);

			@Override
			public void encode(byte[] src, int srcLen, byte[][] dst) {
				if (srcLen == 0 || src.length == 0)
					return;
				if (srcLen < 0)
					throw new IllegalArgumentException(
							"srcLen cannot be negative");
				int numNonIdentityShards = encodingPacketIndices.length;
				// When dst covered every packet index, the identity packets are copied in here,
				// and dst then holds only the arrays for encodingPacketIndices.
				dst = super.getEncodingByteArrays(src, srcLen, dst);
				if (NativeErasureCodeLoader.isNativeCodeAvailable()) {
					RS64Code.this.encode(
							src,
							srcLen,
							dst,
							K,
							numNonIdentityShards,
							getPacketSize(),
							encodingMatrix1d,
							nativeMultTable // no need to re-initialize the
											// native multiplication table
											// again
					);
				} else {
					encodeJava(src, srcLen, dst, K, numNonIdentityShards,
							getPacketSize(), matrix,
							arithmetic.getMultTableAlias());
				}
			}

			@Override
			protected void nativeEncodeDirectByteBuffer(ByteBuffer src,
					ByteBuffer[] dst) {
				// Reached after the identity buffers are filled, so dst holds only the
				// non-identity buffers, in encodingPacketIndices order.
				int numNonIdentityShards = encodingPacketIndices.length;
				int srcLength = src.remaining();
				RS64Code.this.encode_direct_byte_buffer(src, srcLength,
						dst, K, numNonIdentityShards, getPacketSize(),
						encodingMatrix1d, RS64Code.nativeMultTable);
				// Marks every source byte as read.
				src.position(src.limit());
				// Each destination takes a K-th of the bytes read. For a 4096-byte source with K=4,
				// each destination ends at position 1024.
				int shardPieceSize = srcLength / K;
				for (int i = 0; i < dst.length; i++) {
					dst[i].position(shardPieceSize);
				}
			}
		};
	}

	private native void decode(byte[][] src, int srcLen, byte[] dst, int k,
			int packetSize, byte[] decodingMatrix1d, byte[] multTable);

	@Override
	public ErasureDecoder decoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureDecoder(packetIndices) {

			// Built once per decoder; the same inverted table feeds both paths, flattened for the
			// native one.
			ByteMatrix decoder = RS64Code.this.encoder.invert(packetIndices);
			byte[] decodingMatrix1d = convertMatrixTo1D(decoder
					.getTableAlias());

			@Override
			public void decode(byte[][] src, int srcLen, byte[] dst) {
				// Empty input returns before the sign check and leaves dst untouched.
				if (srcLen == 0 || src.length == 0 || src[0].length == 0)
					return;
				if (srcLen < 0)
					throw new IllegalArgumentException(
							"srcLen cannot be negative");

				if (NativeErasureCodeLoader.isNativeCodeAvailable()) {
					RS64Code.this.decode(
							src,
							srcLen,
							dst,
							K,
							getPacketSize(),
							decodingMatrix1d,
							nativeMultTable // no need to re-initialize the
											// native multiplication table
											// again
					);
				} else {
					decodeJava(src, srcLen, dst, K, getPacketSize(),
							decoder.getTableAlias(),
							arithmetic.getMultTableAlias());
				}
			}
		};
	}

	private native void decode_direct_byte_buffer(ByteBuffer[] code,
			int srcLen, ByteBuffer output, int k, int packetSize,
			byte[] decodingMatrix1d, byte[] multTable);

	@Override
	public ErasureCode.DirectMemoryDecodable.DirectMemoryErasureDecoder directDecoder(final int[] packetIndices) {
		return new ErasureCode.DirectMemoryDecodable.DirectMemoryErasureDecoder() {
			ByteMatrix decoder = encoder.invert(packetIndices);
			byte[] decodingMatrix1d = convertMatrixTo1D(decoder
					.getTableAlias());

			@Override
			public void decode(ByteBuffer[] code, ByteBuffer output) {
				// Every code buffer is taken to hold as many bytes as the first. With K=4 and 1024
				// bytes each, output advances by 4096.
				int srcLength = code[0].remaining();
				if (!output.isDirect())
					throw new IllegalArgumentException(
							"output buffer must be a direct byte buffer.");
				// Exactly K code buffers are required, one for each row of the inverted matrix.
				if (K != code.length)
					throw new IllegalArgumentException(
							"wrong cardinality for k elements");
				// Unlike decode, this path has no Java fallback.
				if (!NativeErasureCodeLoader.isNativeCodeAvailable())
					throw new IllegalStateException(
							"NativeErasureCode library must be loaded.");

				decode_direct_byte_buffer(code, srcLength,
						// using slice in order to protect caller data
						output.slice(), K, getPacketSize(), decodingMatrix1d,
						RS64Code.nativeMultTable);

				// we assume that the native method writes all output bytes
				output.position(output.position() + K * srcLength);
			}
		};
	}
}
