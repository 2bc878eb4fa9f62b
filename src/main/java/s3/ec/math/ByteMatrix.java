/*
 * Holds a dense matrix of field elements stored as bytes, doing every operation through the
 * ByteArithmetic it was built with. add and multiply return new matrices and require both operands
 * to share the same arithmetic instance. invert picks a square set of rows and runs Gauss-Jordan
 * elimination with full pivoting, in place on a copy, then undoes the column swaps at the end.
 * Equality and hashing look only at the stored bytes, not at the arithmetic or the hasIdentity
 * flag.
 */
package s3.ec.math;

import java.util.Arrays;

public class ByteMatrix {

  private final ByteArithmetic arithmetic;

  private final byte[][] matrix;
  /**
   * Only stored here and reported by hasIdentity; no operation in this class reads it.
   */
  private boolean hasIdentity;

  public ByteMatrix(int numRows, int numCols, ByteArithmetic arithmetic) {
    this.hasIdentity = false;
    if (numRows < 1 || numCols < 1) {
      throw new IllegalArgumentException(
          "You must specify > 0 numRows and numCols.");
    }

    this.arithmetic = arithmetic;
    this.matrix = new byte[numRows][numCols];
  }

  public ByteMatrix(int numRows, int numCols, ByteArithmetic arithmetic, boolean hasIdentity) {
    this(numRows, numCols, arithmetic);
    this.hasIdentity = hasIdentity;
  }

  /**
   * Copies each row at the width of row 0, so an empty table or a shorter later row throws. The
   * caller's arrays are copied, not kept.
   */
  public ByteMatrix(byte[][] table, ByteArithmetic arithmetic) {
    this(table.length, table[0].length, arithmetic);
    for (int i = 0; i < table.length; i++) {
      System.arraycopy(table[i], 0, this.matrix[i], 0, table[0].length);
    }
  }

  public int getNumRows() {
    return matrix.length;
  }

  public int getNumCols() {
    return matrix[0].length;
  }

  public ByteArithmetic getArithmetic() {
    return arithmetic;
  }

  /**
   * Exposes the live rows, so writes through it change this matrix.
   */
  public byte[][] getTableAlias() {
    return matrix;
  }

  public byte get(int rowIndex, int colIndex) {
    return matrix[rowIndex][colIndex];
  }

  public void set(int rowIndex, int colIndex, byte value) {
    matrix[rowIndex][colIndex] = value;
  }

  public boolean hasIdentity() {
    return hasIdentity;
  }

  public ByteMatrix add(ByteMatrix other) {
    if (other.getNumRows() != getNumRows() ||
        other.getNumCols() != getNumCols() ||
        other.getArithmetic() != getArithmetic()) {
      throw new ArithmeticException("Incompatible for add");
    }

    ByteMatrix result = new ByteMatrix(getNumRows(), getNumCols(), getArithmetic());
    for (int i = 0; i < result.getNumRows(); i++) {
      for (int j = 0; j < result.getNumCols(); j++) {
        result.set(i, j, arithmetic.add(get(i, j), other.get(i, j)));
      }
    }

    return result;
  }

  /**
   * Entry (i, j) is the field sum, by XOR, of the products of row i of this matrix with column j
   * of other.
   */
  public ByteMatrix multiply(ByteMatrix other) {
    if (other.getNumRows() != getNumCols() ||
        other.getArithmetic() != getArithmetic()) {
      throw new ArithmeticException("Incompatible for multiply");
    }

    ByteMatrix result = new ByteMatrix(getNumRows(), other.getNumCols(), this.arithmetic);
    for (int i = 0; i < result.getNumRows(); i++) {
      for (int j = 0; j < result.getNumCols(); j++) {
        byte sum = arithmetic.getAdditiveIdentity();

        for (int k = 0; k < getNumCols(); k++) {
          sum = arithmetic.add(sum, arithmetic.multiply(
              matrix[i][k], other.getTableAlias()[k][j]));
        }

        result.set(i, j, sum);
      }
    }

    return result;
  }

  /**
   * Returns the inverse of the square submatrix made of the chosen rows, taken in the given order;
   * repeated indices make it singular and lead to an ArithmeticException. For a 1 by 1 [0x02] over
   * GF(2^8), the pivot is 0x02, its inverse 0x8E replaces it, and the result is [0x8E].
   */
  public ByteMatrix invert(int... rowIndices) {
    if (rowIndices.length != getNumCols()) {
      throw new IllegalArgumentException(
          "You must select the same number of rows as there are columns.");
    }

    ByteMatrix result = createSubmatrix(rowIndices);

    // A flag of 0 marks a column not yet used as a pivot and 1 one already used. Rows are skipped
    // by the same flags, because each pivot row is moved to the row index equal to its column.
    int[] colHasBeenPivotedFlags = new int[getNumCols()];
    for (int i = 0; i < getNumCols(); i++) {
      colHasBeenPivotedFlags[i] = arithmetic.getAdditiveIdentity();
    }
    int[] rowToPivotOn = new int[getNumCols()];
    int[] colToPivotOn = new int[getNumCols()];

    int rowWithPivot = 0;
    int colWithPivot = 0;
    for (int i = 0; i < getNumCols(); i++) {
      int biggestCol = 0;

      // Among the columns not yet pivoted, find the largest unsigned value to pivot on.
      for (int j = 0; j < getNumCols(); j++) {
        if (colHasBeenPivotedFlags[j] == arithmetic.getMultiplicativeIdentity()) {
          continue;
        }

        for (int k = 0; k < getNumCols(); k++) {
          if (colHasBeenPivotedFlags[k] != arithmetic.getAdditiveIdentity()) {
            continue;
          }

          // Ties go to the later entry, and zero entries still qualify because biggestCol starts
          // at 0. So a singular matrix is caught by the zero-pivot check below rather than here.
          if ((Math.abs(result.get(j, k) & 0x000000FF)) >= biggestCol) {
            biggestCol = Math.abs(result.get(j, k) & 0x000000FF);
            rowWithPivot = j;
            colWithPivot = k;
          }
        }
      }

      colHasBeenPivotedFlags[colWithPivot]++;
      if (rowWithPivot != colWithPivot) {
        // Moves the pivot onto the diagonal; the matching column swap of the inverse is recorded
        // below and applied at the end.
        result.swapRows(rowWithPivot, colWithPivot);
      }

      rowToPivotOn[i] = rowWithPivot;
      colToPivotOn[i] = colWithPivot;

      byte swapPivotValue = result.get(colWithPivot, colWithPivot);
      if (swapPivotValue == arithmetic.getAdditiveIdentity()) {
        throw new ArithmeticException(
            "Singular matrix: " + createSubmatrix(rowIndices));
      }
      byte pivotInverseValue = arithmetic.invert(swapPivotValue);

      // Setting the pivot to 1 before scaling the row leaves the pivot's inverse in that cell, so
      // the inverse builds up in the same storage.
      result.set(colWithPivot, colWithPivot, arithmetic.getMultiplicativeIdentity());
      for (int j = 0; j < getNumCols(); j++) {
        result.set(colWithPivot,
            j,
            arithmetic.multiply(result.get(colWithPivot, j), pivotInverseValue));
      }

      for (int j = 0; j < getNumCols(); j++) {
        if (j == colWithPivot) {
          continue;
        }

        // Zeroing this cell first means the loop below leaves oldValue times the pivot's inverse
        // in it, keeping the inverse built in place.
        byte oldValue = result.get(j, colWithPivot);
        result.set(j, colWithPivot, arithmetic.getAdditiveIdentity());

        for (int k = 0; k < getNumCols(); k++) {
          byte newVal = arithmetic.multiply(result.get(colWithPivot, k), oldValue);
          result.set(j, k, arithmetic.subtract(result.get(j, k), newVal));
        }
      }
    }

    // Row swaps made during elimination become column swaps of the inverse, undone here in reverse
    // order.
    for (int i = getNumCols() - 1; i > -1; i--) {
      if (rowToPivotOn[i] == colToPivotOn[i]) {
        continue;
      }

      for (int j = 0; j < getNumCols(); j++) {
        byte temp = result.get(j, rowToPivotOn[i]);
        result.set(j, rowToPivotOn[i], result.get(j, colToPivotOn[i]));
        result.set(j, colToPivotOn[i], temp);
      }
    }

    return result;
  }

  /**
   * Copies rows in the order given, and repeated indices are allowed; an empty index list fails in
   * the constructor.
   */
  public ByteMatrix createSubmatrix(int... rowIndices) {
    ByteMatrix result = new ByteMatrix(rowIndices.length, getNumCols(), this.arithmetic);

    int submatrixRow = 0;
    for (int rowIndex : rowIndices) {
      for (int j = 0; j < result.getNumCols(); j++) {
        result.set(submatrixRow, j, get(rowIndex, j));
      }

      submatrixRow++;
    }

    return result;
  }

  /**
   * Swaps only the row references; no bytes are copied.
   */
  private void swapRows(int row1, int row2) {
    byte[] temp = matrix[row1];
    matrix[row1] = matrix[row2];
    matrix[row2] = temp;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < getNumRows(); r++) {
      for (int c = 0; c < getNumCols(); c++) {
        // Formats each byte as unsigned hex, so the byte -1 prints as ff rather than as a negative
        // number.
        b.append(String.format("%2x ", get(r, c)));
      }
      b.append("\n");
    }
    return b.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.deepHashCode(matrix);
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
    ByteMatrix other = (ByteMatrix) obj;
    if (!Arrays.deepEquals(matrix, other.matrix))
      return false;
    return true;
  }


}
