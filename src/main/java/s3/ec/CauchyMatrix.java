/*
 * Builds a systematic encoding matrix in the arithmetic chosen for numRows. The top numCols rows
 * form the identity, and each later row i holds 1/(i - j) in column j.
 */
package s3.ec;

import s3.ec.math.ByteArithmetic;
import s3.ec.math.ByteMatrix;

public class CauchyMatrix extends ByteMatrix {

	private static final boolean FIRST_NUM_COLS_ROWS_ARE_IDENTITY = true;

	public CauchyMatrix(int numRows, int numCols) {

		super(numRows, numCols, ByteArithmetic.getInstance(numRows),
				FIRST_NUM_COLS_ROWS_ARE_IDENTITY);
		
		ByteArithmetic arithmetic = getArithmetic();
		
		byte one = arithmetic.getMultiplicativeIdentity();
		byte zero = arithmetic.getAdditiveIdentity();

		// the first numCols rows form the identity matrix
		for (int i = 0; i < numCols; i++) {
			for (int j = 0; j < numCols; j++)
				set(i, j, zero);
			set(i, i, one);
		}

		// remaining rows hold the Cauchy entries 1 / (x - y)
		for (int i = numCols; i < numRows; i++) {
			// Row i is never below numCols and column j is always below it, so x and y hold
			// different byte values whenever numRows is at most 256.
			byte x = (byte) i;
			for (int j = 0; j < numCols; j++) {
				byte y = (byte) j;
				set(i, j, arithmetic.invert(arithmetic.subtract(x, y)));
			}
		}
	}

}
