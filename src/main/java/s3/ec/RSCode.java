package s3.ec;

import java.nio.ByteBuffer;

import s3.ec.math.ByteMatrix;

/**
 * Base of the Reed-Solomon codes. A block is K packets of packetSize source bytes, and each shard
 * gets one packet per block: the GF(2^w) sum of the K source packets weighted by the shard's
 * encoder row. The encoder and decoder here are Java only; RS64Code replaces them with ones that
 * also use native code.
 */
public abstract class RSCode extends LinearErasureCode {

	public RSCode(ErasureCodeType type, int K, int packetSize,
			ByteMatrix encoder) {
		super(type, K, packetSize, encoder);
	}

	/**
	 * The encoder's rows for packetIndices, in that order. No indices give no rows.
	 */
	protected byte[][] generateEncoderMatrix(int[] packetIndices) {
		byte[][] matrix = new byte[packetIndices.length][];
		for (int i = 0; i < packetIndices.length; i++)
			matrix[i] = encoder.getTableAlias()[packetIndices[i]].clone();
		return matrix;
	}

	/**
	 * Row-major, so entry (i, j) of a matrix with K columns lands at i * K + j.
	 */
	protected byte[] convertMatrixTo1D(byte[][] matrix) {
		int numCols = matrix.length == 0 ? 0 : matrix[0].length;
		byte[] matrix1d = new byte[matrix.length * numCols];
		for (int i = 0; i < matrix.length; i++)
			System.arraycopy(matrix[i], 0, matrix1d, i * numCols, numCols);
		return matrix1d;
	}

	/**
	 * Shard s gets packetSize bytes for each block of K * packetSize source bytes. Byte t of them
	 * is the sum over j of matrix[s][j] times byte t of source packet j, so dst[s] needs srcLen / K
	 * bytes.
	 */
	protected void encodeJava(byte[] src, int srcLen, byte[][] dst, int K,
			int numShards, int packetSize, byte[][] matrix, byte[][] multTable) {
		int dstOffset = 0;
		for (int block = 0; block < srcLen; block += K * packetSize) {
			for (int s = 0; s < numShards; s++) {
				for (int t = 0; t < packetSize; t++) {
					byte sum = 0;
					for (int j = 0; j < K; j++)
						sum ^= multTable[matrix[s][j] & 0xFF][src[block + j
								* packetSize + t] & 0xFF];
					dst[s][dstOffset + t] = sum;
				}
			}
			dstOffset += packetSize;
		}
	}

	/**
	 * srcLen is the length of each of the K fragments. Every packetSize bytes of them rebuild one
	 * block of K packets, so dst receives K * srcLen bytes.
	 */
	protected void decodeJava(byte[][] src, int srcLen, byte[] dst, int K,
			int packetSize, byte[][] decoder, byte[][] multTable) {
		int dstOffset = 0;
		for (int off = 0; off < srcLen; off += packetSize) {
			for (int i = 0; i < K; i++) {
				for (int t = 0; t < packetSize; t++) {
					byte sum = 0;
					for (int j = 0; j < K; j++)
						sum ^= multTable[decoder[i][j] & 0xFF][src[j][off + t] & 0xFF];
					dst[dstOffset++] = sum;
				}
			}
		}
	}

	@Override
	public ErasureEncoder encoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureEncoder(packetIndices,
				encoder.hasIdentity()) {

			// As in RS64Code, this sets identityCount before the matrix is built.
			private final int[] encodingPacketIndices = getPacketIndicesForEncoding();
			private final byte[][] matrix = generateEncoderMatrix(encodingPacketIndices);

			@Override
			public void encode(byte[] src, int srcLen, byte[][] dst) {
				if (srcLen == 0 || src.length == 0)
					return;
				if (srcLen < 0)
					throw new IllegalArgumentException(
							"srcLen cannot be negative");
				dst = super.getEncodingByteArrays(src, srcLen, dst);
				encodeJava(src, srcLen, dst, K, encodingPacketIndices.length,
						getPacketSize(), matrix, arithmetic.getMultTableAlias());
			}

			@Override
			protected void nativeEncodeDirectByteBuffer(ByteBuffer src,
					ByteBuffer[] dst) {
				// no native code for this packet size
				emulateEncodeDirectByteBuffer(src, dst);
			}
		};
	}

	@Override
	public ErasureDecoder decoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureDecoder(packetIndices) {

			private final byte[][] decoder = encoder.invert(packetIndices)
					.getTableAlias();

			@Override
			public void decode(byte[][] src, int srcLen, byte[] dst) {
				if (srcLen == 0 || src.length == 0 || src[0].length == 0)
					return;
				if (srcLen < 0)
					throw new IllegalArgumentException(
							"srcLen cannot be negative");
				decodeJava(src, srcLen, dst, K, getPacketSize(), decoder,
						arithmetic.getMultTableAlias());
			}
		};
	}
}
