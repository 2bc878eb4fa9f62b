package s3.ec;

import java.nio.ByteBuffer;

import s3.ec.math.ByteMatrix;

/**
 * Packs bytes into 32-bit words so that each bit-matrix row becomes one XOR of whole ints. A
 * packet holds w words of 4 bytes, so 32 bytes for w = 8.
 */
public class XOR32Code extends XORCode {

	private static final int BYTES_IN_WORD = 4;

	public XOR32Code(final ErasureCodeType type, final int K, final ByteMatrix encoder) {
		super(type, K, BYTES_IN_WORD * encoder.getArithmetic().getNumBits(), encoder);
	}

	@Override
	protected native void encode(final byte[] src, final int srcLen, final int[][] xorIndices, final int K, final int w,
			final int numPackets, final int packetSize, final byte[][] dst);

	@Override
	protected native void encode_direct_byte_buffer(final ByteBuffer src, final int srcLen, final int[][] xorIndices,
			final int K, final int w, final int numPackets, final int packetSize, final ByteBuffer[] dst);

	@Override
	protected native void decode(final byte[][] src, final int srcLen, final int packetSize, final int[][] xorIndices,
			final int K, final int w, final byte[] dst);

	@Override
	protected void encodeJava(final byte[] src, final int srcLen, final int[][] xorIndicesTable, final int K,
			final int w, final int numPackets, final int packetSize, final byte[][] dst) {
		final int numDataWords = K * w;
		final int offInc = K * packetSize;
		// Bytes are packed big-endian, so the first byte lands in bits 24..31.
		final int startShift = Integer.BYTES * Byte.SIZE - Byte.SIZE;
		int codeOffset = 0;

		final int[] words = new int[numDataWords];

		for (int off = 0; off < srcLen; off += offInc) {
			int index = off;
			for (int i = 0; i < numDataWords; i++) {
				words[i] = 0;
				for (int shift = startShift; shift >= 0; shift -= Byte.SIZE) {
					words[i] |= (src[index++] & 0xFF) << shift;
				}
			}

			int xorIndicesRow = 0;
			for (int i = 0; i < numPackets; i++) {
				int tmpCodeOffset = codeOffset;
				for (int k = 0; k < w; k++) {
					final int value = xorWords(words, xorIndicesTable[xorIndicesRow++], numDataWords);
					for (int shift = startShift; shift >= 0; shift -= Byte.SIZE) {
						dst[i][tmpCodeOffset++] = (byte) (value >> shift);
					}
				}
			}
			codeOffset += packetSize;
		}
	}

	@Override
	protected void decodeJava(final byte[][] src, final int srcLen, final int packetSize, final int[][] xorIndicesTable,
			final int K, final int w, final byte[] dst) {
		final int numDataWords = K * w;
		final int shiftStart = Integer.BYTES * Byte.SIZE - Byte.SIZE;
		int dataOffset = 0;

		final int[] words = new int[numDataWords];

		// As in XOR64Code, srcLen is the length of one code packet and dst needs K * srcLen bytes.
		for (int off = 0; off < srcLen; off += packetSize) {
			int wordIndex = 0;
			for (int packet = 0; packet < K; packet++) {
				int index = off;
				for (int word = 0; word < w; word++) {
					words[wordIndex] = 0;
					for (int shift = shiftStart; shift >= 0; shift -= Byte.SIZE) {
						words[wordIndex] |= (src[packet][index++] & 0xFF) << shift;
					}
					wordIndex++;
				}
			}

			for (int row = 0; row < numDataWords; row++) {
				final int value = xorWords(words, xorIndicesTable[row], numDataWords);
				for (int shift = shiftStart; shift >= 0; shift -= Byte.SIZE) {
					dst[dataOffset++] = (byte) (value >> shift);
				}
			}
		}
	}

	/**
	 * XOR of the words a table row lists, up to its -1 terminator or the end of a full row.
	 */
	private static int xorWords(final int[] words, final int[] indices, final int numDataWords) {
		int value = 0;
		for (int j = 0; j < numDataWords && indices[j] != -1; j++) {
			value ^= words[indices[j]];
		}
		return value;
	}
}
