/*
 * Builds erasure codes on demand and caches one instance for each combination of code type, K and
 * maxN, so repeated requests return the same object. The two-argument getCode chooses maxN from
 * the type and forwards to the three-argument form. That form looks up the cache under a string
 * key, or else dispatches through makeCode to a constructor. Every Cauchy-based type receives a
 * fresh CauchyMatrix built with maxN and K, and the cache map is guarded only by the lock on the
 * three-argument getCode.
 */
package s3.ec.client;

import java.util.HashMap;

import s3.ec.CauchyMatrix;
import s3.ec.ErasureCodeType;
import s3.ec.RS1Code;
import s3.ec.RS64Code;
import s3.ec.ReplicaCode;
import s3.ec.XOR32Code;
import s3.ec.XOR64Code;
import s3.ec.math.ByteMatrix;

/**
 * The same class must be used across the communicating parties.
 * This factory is thread-safe.
 */
public class ErasureCodeFactory {

  private static final int MAX_N_FOR_RS = 256;
  private static final int MAX_N_FOR_REPLICA = Integer.MAX_VALUE;

  private static final ErasureCodeFactory instance = new ErasureCodeFactory();

  public static ErasureCodeFactory getInstance() {
    return instance;
  }

  private HashMap<String, ErasureCode> createdCodes = new HashMap<>();

  /**
   * To avoid ambiguity across various erasure coders, the number of max n shall be fixed.
   * <code>maxN</code> must stay the same.
   */
  public ErasureCode getCode(ErasureCodeType codeType, int K) {
    int maxN = MAX_N_FOR_RS;
    if (codeType == ErasureCodeType.REPLICA) {
      maxN = MAX_N_FOR_REPLICA;
    }
    return getCode(codeType, K, maxN);
  }

  /**
   * Lookup and insert happen under one lock, so two threads asking for the same code cannot both
   * build it. K is part of the key even for REPLICA, whose construction ignores it, so replicas
   * requested with different K are cached as separate instances.
   */
  public synchronized ErasureCode getCode(ErasureCodeType codeType, int K, int maxN) {
    String erasureKey = generateKey(codeType, K, maxN);

    ErasureCode code = createdCodes.get(erasureKey);
    if (code != null) {
      return code;
    }

    code = makeCode(codeType, K, maxN);
    if (code == null) {
      throw new RuntimeException("Could not make required erasure code");
    }
    createdCodes.put(erasureKey, code);
    return code;
  }

  private ErasureCode makeCode(ErasureCodeType codeType, int K, int maxN) {

    switch (codeType) {
      case REPLICA:
        return makeReplicaCode(maxN);
      case CAUCHY_REED_SOLOMON:
        return makeCauchyRS1(K, maxN);
      case CAUCHY_REED_SOLOMON64:
        return makeCauchyRS64(K, maxN);
      case CAUCHY_XOR32:
        return makeCauchyXOR32(K, maxN);
      case CAUCHY_XOR64:
        return makeCauchyXOR64(K, maxN);
    }

    // Reached for any type that no case above handles; a null type fails earlier, at the switch,
    // with a NullPointerException.
    throw new IllegalArgumentException("Bad enum value");
  }


  private ErasureCode makeReplicaCode(int maxN) {
    return new ReplicaCode(ErasureCodeType.REPLICA, maxN);
  }

  private ErasureCode makeCauchyRS1(int K, int maxN) {
    return new RS1Code(ErasureCodeType.CAUCHY_REED_SOLOMON, K, getCauchyEncoder(K, maxN));
  }

  private ErasureCode makeCauchyRS64(int K, int maxN) {
    return new RS64Code(ErasureCodeType.CAUCHY_REED_SOLOMON64, K, getCauchyEncoder(K, maxN));
  }

  private ErasureCode makeCauchyXOR32(int K, int maxN) {
    return new XOR32Code(ErasureCodeType.CAUCHY_XOR32, K, getCauchyEncoder(K, maxN));
  }
  private ErasureCode makeCauchyXOR64(int K, int maxN) {
    return new XOR64Code(ErasureCodeType.CAUCHY_XOR64, K, getCauchyEncoder(K, maxN));
  }

  private ByteMatrix getCauchyEncoder(int K, int maxN) {
    return new CauchyMatrix(maxN, K);
  }


  /**
   * For CAUCHY_XOR32 with K 4 and the default maxN, the key is the type's string form followed by
   * K4MaxN256.
   */
  private String generateKey(ErasureCodeType erasureCodeType, int K, int maxN) {
    return erasureCodeType + "K" + K + "MaxN" + maxN;
  }

}
