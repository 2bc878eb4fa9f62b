package s3.ec;

/**
 * The codes that ErasureCodeFactory makes. The type is part of every code's description and of
 * the factory's cache key.
 */
public enum ErasureCodeType {
	REPLICA, CAUCHY_REED_SOLOMON, CAUCHY_REED_SOLOMON64, CAUCHY_XOR32, CAUCHY_XOR64
}
