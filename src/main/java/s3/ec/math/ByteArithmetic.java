/*
 * Provides arithmetic in the binary field GF(2^w) for w from 1 to 8, with every value held in a
 * byte. Addition and subtraction are XOR, while multiplication and inversion are read from tables
 * that the constructor fills once, by carry-less multiplication reduced with a polynomial chosen
 * per w. getInstance shares one instance per w, and the alias getters hand out those same tables,
 * so a write through them affects every user of that instance.
 */
package s3.ec.math;

import java.util.HashMap;
import java.util.Map;

public class ByteArithmetic {

  private static final Map<Integer, ByteArithmetic> instances = new HashMap<>();
  /**
   * Rounds numValues up to a power of two: 256 and 200 both give w 8, and 16 gives 4. A numValues
   * of 1 or less gives 0, which the constructor rejects.
   */
  public static synchronized ByteArithmetic getInstance(int numValues) {
    int numBits = 0;
    while ((1 << numBits) < numValues) {
      numBits++;
    }

    ByteArithmetic arithmetic = instances.get(numBits);
    if (arithmetic == null) {
      arithmetic = new ByteArithmetic(numBits);
      instances.put(numBits, arithmetic);
    }

    return arithmetic;
  }

  private final int w;

  private final int numValues;

  private final byte[] values;
  private final byte[][] products;
  /**
   * Holds the same products laid out row-major, with the product of i and j at i * numValues + j.
   */
  private final byte[] products1d;
  private final byte[] inverses;


  private ByteArithmetic(int w) {
    if (w < 1 || w > 8) {
      throw new IllegalArgumentException(
          "w must be between 1 and 8. w: " + w);
    }

    this.w = w;
    this.numValues = 1 << w;

    this.values = new byte[numValues];

    this.products = new byte[numValues][numValues];
    this.products1d = new byte[numValues * numValues];
    this.inverses = new byte[numValues];

    for (int i = 0; i < numValues; i++) {
      this.values[i] = (byte) i;

      for (int j = 0; j < numValues; j++) {
        byte product = polynomialMultiply((byte) i, (byte) j);
        this.products[i][j] = product;
        this.products1d[i * numValues + j] = product;

        // Records j as the inverse of i; for i 0 no product equals 1, so inverses[0] stays 0.
        if (product == getMultiplicativeIdentity()) {
          inverses[i] = (byte) j;
        }
      }
    }
  }

  public int getNumBits() {
    return w;
  }

  public int getNumValues() {
    return numValues;
  }

  public byte[] valuesAlias() {
    return values;
  }

  public byte[][] getMultTableAlias() {
    return products;
  }

  public byte[] getMultTableAlias1d() {
    return products1d;
  }

  public byte[] getInverseTableAlias() {
    return inverses;
  }

  public byte add(byte byte1, byte byte2) {
    return (byte) (byte1 ^ byte2);
  }

  public byte getAdditiveIdentity() {
    return 0;
  }

  public byte negate(byte byte1) {
    return byte1; // because (x + x) % 2 = 0.
  }

  public byte subtract(byte minuend, byte subtrahend) {
    return (byte) (minuend ^ subtrahend);
  }

  public byte multiply(byte byte1, byte byte2) {
    return products[toInt(byte1)][toInt(byte2)];
  }

  public byte getMultiplicativeIdentity() {
    return 1;
  }

  public byte invert(byte byte1) {
    if (byte1 == getAdditiveIdentity()) {
      throw new ArithmeticException("Inverse not defined. byte: " + getAdditiveIdentity());
    }

    return inverses[toInt(byte1)];
  }

  public byte divide(byte dividend, byte divisor) {
    return multiply(dividend, invert(divisor));
  }

  /**
   * Returns the w by w bit matrix for multiplying by byte1. Column i holds the bits of byte1 times
   * x^i, with bit j in row j, so multiplying this matrix by the bit vector of b gives the bits of
   * byte1 times b.
   */
  public ByteMatrix createMatrix(byte byte1) {
    ByteMatrix matrix = new ByteMatrix(w, w, this);
    for (int i = 0; i < w; i++) {
      byte product = multiply(byte1, (byte) (1 << i));

      for (int j = 0; j < w; j++) {
        matrix.set(j, i, (byte) ((product >> j) & 1));
      }
    }

    return matrix;
  }

  /**
   * Masks off sign extension so bytes 0x80 to 0xFF index as 128 to 255.
   */
  private int toInt(byte byte1) {
    return byte1 & 0x000000FF;
  }

  /**
   * Multiplies as polynomials over GF(2), then repeatedly XORs in the reducer aligned under the
   * highest set bit until the result fits in w bits. For w 8, 0x02 times 0x80 gives 0x100; its top
   * bit is 8, so the reducer is not shifted, and 0x100 ^ 0x11D = 0x1D.
   */
  private byte polynomialMultiply(byte byte1, byte byte2) {
    int i1 = toInt(byte1);
    int result = 0;

    int i2 = toInt(byte2);
    int shiftAmount = 0;
    while (i2 > 0) {
      if ((i2 & 1) != 0) {
        result ^= (i1 << shiftAmount);
      }

      i2 >>= 1;
      shiftAmount++;
    }

    while (result >= numValues) {
      int reducerShiftAmount = -1;
      int tempResult = result;
      while (tempResult > 0) {
        tempResult >>= 1;
        reducerShiftAmount++;
      }
      result = result ^ (getReducer() << (reducerShiftAmount - w));
    }

    return (byte) result;
  }

  private int getReducer() {
    // Reduction polynomial of GF(2^w), bit i being the coefficient of x^i.
    switch (w) {
      case 1:
        return 3; // 0b11
      case 2:
        return 7; // 0b111
      case 3:
        return 11; // 0b1011
      case 4:
        return 19; // 0b10011
      case 5:
        return 37; // 0b100101
      case 6:
        return 67; // 0b1000011
      case 7:
        return 137; // 0b10001001
      case 8:
        return 285; // 0b100011101
      default:
        throw new IllegalStateException("Invalid extension field");
    }
  }
}
