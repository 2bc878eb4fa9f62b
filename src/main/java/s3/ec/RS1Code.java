/*
 * An RSCode whose packets are a single byte each.
 */
package s3.ec;

import s3.ec.math.ByteMatrix;

public class RS1Code extends RSCode {

	static final int BYTES_IN_PACKET = 1;

	public RS1Code(ErasureCodeType type, int K, ByteMatrix encoder) {
		super(type, K, BYTES_IN_PACKET, encoder);
	}

}
