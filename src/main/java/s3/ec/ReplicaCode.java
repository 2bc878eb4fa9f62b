package s3.ec;

import java.nio.ByteBuffer;

/**
 * K = 1: every fragment is a whole copy of the source, so any one fragment rebuilds it.
 */
public class ReplicaCode extends AbstractErasureCode {

	static final int BYTES_IN_PACKET = 1;

	public ReplicaCode(ErasureCodeType type, int maxN) {
		super(type, 1, maxN, BYTES_IN_PACKET);
	}

	@Override
	public ErasureEncoder encoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureEncoder(packetIndices, false) {

			@Override
			public void encode(byte[] src, int srcLen, byte[][] dst) {
				for (byte[] fragment : dst)
					System.arraycopy(src, 0, fragment, 0, srcLen);
			}

			@Override
			protected void nativeEncodeDirectByteBuffer(ByteBuffer src,
					ByteBuffer[] dst) {
				// Each destination gets its own view, so every copy reads the whole source.
				for (ByteBuffer fragment : dst)
					fragment.put(src.duplicate());
				src.position(src.limit());
			}
		};
	}

	@Override
	public ErasureDecoder decoder(final int[] packetIndices) {
		return new AbstractErasureCode.AbstractErasureDecoder(packetIndices) {

			@Override
			public void decode(byte[][] src, int srcLen, byte[] dst) {
				System.arraycopy(src[0], 0, dst, 0, srcLen);
			}
		};
	}
}
