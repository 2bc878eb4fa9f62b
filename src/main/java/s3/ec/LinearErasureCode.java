/*
 * Base for codes defined by an encoding matrix; maxN is the matrix's row count, and arithmetic
 * comes from the matrix.
 */
package s3.ec;

import s3.ec.math.ByteArithmetic;
import s3.ec.math.ByteMatrix;

public abstract class LinearErasureCode extends AbstractErasureCode {

	protected final ByteMatrix encoder;
	protected final ByteArithmetic arithmetic;

	public LinearErasureCode(ErasureCodeType type, int K, int packetSize,
			ByteMatrix encoder) {

		super(type, K, encoder.getNumRows(), packetSize);
		this.encoder = encoder;
		this.arithmetic = encoder.getArithmetic();
	}
}
