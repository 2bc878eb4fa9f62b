/*
 * Holds the parameters shared by an erasure code (K, maxN, packet size and type) and supplies
 * inner encoder and decoder bases bound to that code. The encoder base splits destination shards
 * into identity ones, whose packet index is below K and which are copied straight from the source,
 * and non-identity ones, which subclasses generate. getNonIdentityPacketIndices must run before
 * that split so identityCount is set. Direct buffers are encoded natively when the library is
 * available, and otherwise through a heap-array copy and encode. Encoders and decoders compare
 * equal through a string built from the code's description, their role, their indices and the
 * systematic flag.
 */
package s3.ec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import s3.ec.client.ErasureCode;

public abstract class AbstractErasureCode implements ErasureCode {

	private static final String _K = "_K";
	private static final String _MAXN = "_MAXN";

	private final String description;
	protected final int K;
	private final int maxN;
	protected final int packetSize;
	protected final ErasureCodeType type;

	
	protected AbstractErasureCode(ErasureCodeType type, int K, int maxN,
			int packetSize) {
		this.type = type;
		this.K = K;
		this.maxN = maxN;
		this.packetSize = packetSize;
		// Built once here and used by equals, hashCode and each encoder or decoder's identity
		// string; with K=4 and maxN=6 it is the type's string form followed by _K4_MAXN6.
		this.description = type + _K + K + _MAXN + maxN;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getK() {
		return K;
	}

	public int getMaxN() {
		return maxN;
	}

	/**
	 * Both conditions are needed: the native library must be loaded and enabled, and this code
	 * must implement DirectMemoryDecodable.
	 */
	public final boolean isDirectMemoryDecodable() {
		return NativeErasureCodeLoader.isNativeCodeAvailable()
				&& this instanceof DirectMemoryDecodable;
	}

	public abstract class AbstractErasureEncoder extends
			BaseErasureEncoderDecoder implements ErasureEncoder {
		private static final String ENCODER = "Encoder";

		private final int[] packetIndices;
		/**
		 * Count of requested packet indices below K. It stays zero until
		 * getNonIdentityPacketIndices runs, and while it is zero both splitting methods pass the
		 * destinations through unchanged.
		 */
		private int identityCount = 0;
		protected final boolean isSystematic;

		protected AbstractErasureEncoder(int[] packetIndices, boolean isSystematic) {
			super(ENCODER, packetIndices, isSystematic);
			this.packetIndices = packetIndices;
			this.isSystematic = isSystematic;
		}

		public final void encodeDirectByteBuffer(ByteBuffer src,
				ByteBuffer[] dst) {

			// An empty source returns at once and leaves every destination untouched.
			if (!src.hasRemaining())
				return;

			if (!src.isDirect())
				throw new IllegalStateException(
						"Source buffer should be direct");

			if (NativeErasureCodeLoader.isNativeCodeAvailable())
				nativeCopyEncodeDirectByteBuffer(src, dst);
			else
				emulateEncodeDirectByteBuffer(src, dst);
		}

		/**
		 * Copies the identity shards to destination buffers and encodes the
		 * non-identity shards using native code. Because systematic shards are
		 * a copy of the source, the native code only needs to generate the
		 * non-systematic/non-identity shards.
		 */
		private void nativeCopyEncodeDirectByteBuffer(ByteBuffer src,
				ByteBuffer[] dst) {
			int[] identityIndices;
			ByteBuffer[] identityBuffers;

			ByteBuffer[] nonIdentityBuffers = dst;

			// dst and packetIndices are walked in step, so dst must hold one buffer per packet
			// index.
			if (identityCount > 0) {
				identityBuffers = new ByteBuffer[identityCount];
				identityIndices = new int[identityCount];
				nonIdentityBuffers = new ByteBuffer[packetIndices.length
						- identityCount];
				int identityIndex = 0;
				int nonIdentityIndex = 0;
				for (int i = 0; i < dst.length; i++) {
					if (packetIndices[i] < K) {
						identityBuffers[identityIndex] = dst[i];
						identityIndices[identityIndex] = packetIndices[i];
						identityIndex++;
					} else { // must be >= K
						nonIdentityBuffers[nonIdentityIndex++] = dst[i];
					}
				}
				// The copy leaves the source at its position with its original limit, so the native
				// encode reads the same bytes.
				copyIdentityShardsToDestBuffer(src, identityBuffers,
						identityIndices);
			}
			// encode non-systematic shards using native code
			nativeEncodeDirectByteBuffer(src, nonIdentityBuffers);
		}

		/**
		 * From each block of K*packetSize source bytes, copies the packet at each identity index
		 * into the matching buffer, appending packetSize bytes per block. With K=4 and
		 * packetSize=64, identity index 2 takes bytes 128 to 191 of every 256-byte block.
		 */
		private void copyIdentityShardsToDestBuffer(ByteBuffer srcBuffer,
				ByteBuffer[] dstBuffer, int[] identityIndices) {
			int offset = 0;
			int srcStart = srcBuffer.position();
			int srcLimit = srcBuffer.limit();
			for (int blockOffset = srcStart; blockOffset < srcLimit; blockOffset += K
					* packetSize) {
				for (int i = 0; i < dstBuffer.length; i++) {
					offset = blockOffset + identityIndices[i] * packetSize;
					// The limit is set before the position because, after a put, the position
					// equals the old limit, and moving it to a later offset first would throw.
					srcBuffer.limit(offset + packetSize);
					srcBuffer.position(offset);
					dstBuffer[i].put(srcBuffer);
				}
			}
			srcBuffer.position(srcStart);
			srcBuffer.limit(srcLimit);
		}

		/**
		 * returns the non-identity byte arrays for encoding
		 */
		protected byte[][] getEncodingByteArrays(byte[] src, int srcLen, byte[][] dst) {
			byte[][] identityDst;
			int[] identityIndices;
			byte[][] nonIdentityEncoded = dst;

			// The split applies only when dst holds an array for every packet index; a shorter dst
			// is taken to hold only the generated shards and is returned as it is.
			if (identityCount > 0 && dst.length == packetIndices.length) {
				identityDst = new byte[identityCount][];
				identityIndices = new int[identityCount];
				nonIdentityEncoded = new byte[packetIndices.length
						- identityCount][];
				int identityIndex = 0;
				int nonIdentityIndex = 0;
				for (int i = 0; i < dst.length; i++) {
					if (packetIndices[i] < K) {
						identityDst[identityIndex] = dst[i];
						identityIndices[identityIndex] = packetIndices[i];
						identityIndex++;
					} else {
						nonIdentityEncoded[nonIdentityIndex++] = dst[i];
					}
				}
				copyIdentityShardsToDestArray(src, srcLen, identityDst,
						identityIndices);
			}
			return nonIdentityEncoded;
		}

		/**
		 * Array counterpart of the buffer copy: in block b, the packet at identityIndices[i] goes
		 * to dst[i] at offset b*packetSize. srcLen must be a whole number of blocks, and each
		 * dst[i] must be at least srcLen/K long, for every copy to stay in bounds.
		 */
		protected void copyIdentityShardsToDestArray(byte[] src, int srcLen,
				byte[][] dst, int[] identityIndices) {
			int srcOffset = 0;
			int blockOffset = 0;
			int destOffset = 0;
			int blockOffsetIncrement = getK() * packetSize;
			while (blockOffset < srcLen) {
				for (int i = 0; i < dst.length; i++) {
					srcOffset = blockOffset + identityIndices[i] * packetSize;
					System.arraycopy(src, srcOffset, dst[i], destOffset,
							packetSize);
				}
				blockOffset += blockOffsetIncrement;
				destOffset += packetSize;
			}
		}

		/**
		 * A systematic encoder only has to generate indices at or above K, and this call also sets
		 * identityCount; a non-systematic encoder generates every requested index.
		 */
		public int[] getPacketIndicesForEncoding() {
			if (isSystematic) {
				return getNonIdentityPacketIndices(packetIndices);
			}

			return packetIndices;
		}

		/**
		 * Calculates the non-identity packet indices from the given packet
		 * indices and maintains identityCount.
		 */
		public int[] getNonIdentityPacketIndices(int[] packetIndices) {
			// Takes two passes, the first to size the array and the second to fill it in input
			// order. For indices {0,1,4,5} with K=4, the result is {4,5} and identityCount becomes
			// 2.
			int nonIdentityCount = 0;
			for (int index : packetIndices) {
				if (index >= K)
					nonIdentityCount++;
			}
			int[] nonIdentityPacketIndices = new int[nonIdentityCount];

			nonIdentityCount = 0;
			for (int index : packetIndices) {
				if (index >= K)
					nonIdentityPacketIndices[nonIdentityCount++] = index;
			}
			identityCount = packetIndices.length - nonIdentityCount;
			return nonIdentityPacketIndices;
		}

		protected abstract void nativeEncodeDirectByteBuffer(ByteBuffer src,
				ByteBuffer[] dst);

		/**
		 * Used without native code: copies the remaining source into a heap array, which consumes
		 * it, encodes, and then appends each result to its buffer. A 4096-byte source with K=4
		 * gives 1024 bytes per destination.
		 */
		protected void emulateEncodeDirectByteBuffer(ByteBuffer src,
				ByteBuffer[] dst) {
			byte[] srcarray = new byte[src.remaining()];
			src.get(srcarray);
			int dstByteCount = srcarray.length / getK();
			byte[][] dstarray = new byte[dst.length][];
			for (int i = 0; i < dstarray.length; i++) {
				dstarray[i] = new byte[dstByteCount];
			}
			encode(srcarray, srcarray.length, dstarray);
			for (int i = 0; i < dstarray.length; i++) {
				dst[i].put(dstarray[i]);
			}
		}

	}

	public abstract class AbstractErasureDecoder extends
			BaseErasureEncoderDecoder implements ErasureDecoder {
		private static final String DECODER = "Decoder";

		protected AbstractErasureDecoder(int[] packetIndices) {
			super(DECODER, packetIndices);
		}

	}

	/**
	 * Gives encoders and decoders value equality: two are equal when they share a runtime class
	 * and the same identity string.
	 */
	private class BaseErasureEncoderDecoder {
		// please note that the hashDelegate must be constructed after the
		// constructor has initialized all fields
		private final String hashDelegate;

		protected BaseErasureEncoderDecoder(String type, int[] indices,
				boolean isSystematic) {
			// Mixes the outer code's description, the role name, the indices and the systematic
			// flag, so the same indices under another code or role give a different string.
			this.hashDelegate = AbstractErasureCode.this.description() + type
					+ Arrays.toString(indices)
					+ String.valueOf(isSystematic);
		}

		protected BaseErasureEncoderDecoder(String type, int[] indices) {
			this(type, indices, false);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((hashDelegate == null) ? 0 : hashDelegate.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BaseErasureEncoderDecoder other = (BaseErasureEncoderDecoder) obj;
			if (hashDelegate == null) {
				if (other.hashDelegate != null)
					return false;
			} else if (!hashDelegate.equals(other.hashDelegate))
				return false;
			return true;
		}
	}

	public final String description() {
		return description;
	}

	public final ErasureCodeType type() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + K;
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + maxN;
		result = prime * result + packetSize;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requiring an exact class match keeps codes of different subclasses apart even when all
		// their fields agree.
		if (getClass() != obj.getClass())
			return false;
		AbstractErasureCode other = (AbstractErasureCode) obj;
		if (K != other.K)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (maxN != other.maxN)
			return false;
		if (packetSize != other.packetSize)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
