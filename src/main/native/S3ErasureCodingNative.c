/*
 * S3ErasureCodingNative-1.0: the native halves of CPUCapabilityDetector, RS64Code, XOR32Code and
 * XOR64Code. Each routine writes byte for byte what the Java path of its class writes for the same
 * arguments. Direct buffers are read and written from their position; the Java callers move every
 * position themselves.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "s3_ec_CPUCapabilityDetector.h"
#include "s3_ec_RS64Code.h"
#include "s3_ec_XOR32Code.h"
#include "s3_ec_XOR64Code.h"

#define GF256_SIZE 256
/* bit rows of a GF(256) symbol, each one 64-bit word of a 64-byte packet */
#define GF256_ROWS 8
#define GF256_WORD_BYTES 8

/* --- Java arrays and direct buffers --- */

/*
 * The arrays and direct buffers of one call: the n elements of an array of them, then the extra
 * ones given. Direct buffers are used from their position and Java arrays are pinned, all of them
 * last, since no other JNI call may come between a pin and its release.
 */
typedef struct {
	int n;
	jobject *refs;
	uint8_t **ptrs;
	char *pinned;
} views;

static views open_views(JNIEnv *env, jobjectArray array, int n, int extra, ...)
{
	/* java.nio.Buffer is never unloaded, so its field ID is looked up once for every call */
	static jfieldID position;
	views v;
	va_list others;

	if (position == NULL)
		position = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/nio/Buffer"), "position", "I");

	v.n = n + extra;
	v.refs = malloc(v.n * sizeof(jobject));
	v.ptrs = malloc(v.n * sizeof(uint8_t *));
	v.pinned = malloc(v.n);
	(*env)->EnsureLocalCapacity(env, n);
	va_start(others, extra);
	for (int i = 0; i < v.n; i++) {
		v.refs[i] = i < n ? (*env)->GetObjectArrayElement(env, array, i) : va_arg(others, jobject);
		/* NULL for anything that is not a direct buffer */
		v.ptrs[i] = (*env)->GetDirectBufferAddress(env, v.refs[i]);
		v.pinned[i] = v.ptrs[i] == NULL;
		if (!v.pinned[i])
			v.ptrs[i] += (*env)->GetIntField(env, v.refs[i], position);
	}
	va_end(others);
	for (int i = 0; i < v.n; i++)
		if (v.pinned[i])
			v.ptrs[i] = (*env)->GetPrimitiveArrayCritical(env, v.refs[i], NULL);
	return v;
}

static void close_views(JNIEnv *env, views *v)
{
	for (int i = v->n - 1; i >= 0; i--)
		if (v->pinned[i])
			(*env)->ReleasePrimitiveArrayCritical(env, v->refs[i], v->ptrs[i], 0);
	free(v->refs);
	free(v->ptrs);
	free(v->pinned);
}

/* Copies numRows rows of an int[][] into one block, each row numCols long. */
static int32_t *flatten(JNIEnv *env, jobjectArray rows, int numRows, int numCols)
{
	int32_t *table = malloc(sizeof(int32_t) * numRows * numCols);

	for (int r = 0; r < numRows; r++) {
		jintArray row = (*env)->GetObjectArrayElement(env, rows, r);
		(*env)->GetIntArrayRegion(env, row, 0, numCols, (jint *) table + (long) r * numCols);
		(*env)->DeleteLocalRef(env, row);
	}
	return table;
}

/* Pointers to count packets that follow each other from base. */
static uint8_t **split(uint8_t *base, int count, int packetSize)
{
	uint8_t **packets = malloc(sizeof(uint8_t *) * count);

	for (int i = 0; i < count; i++)
		packets[i] = base + (long) i * packetSize;
	return packets;
}

/* --- CPUCapabilityDetector --- */

JNIEXPORT jboolean JNICALL Java_s3_ec_CPUCapabilityDetector_is_1SSSE3_1supported(JNIEnv *env, jclass cls)
{
#if defined(__x86_64__) || defined(__i386__)
	__builtin_cpu_init();
	return __builtin_cpu_supports("ssse3") ? JNI_TRUE : JNI_FALSE;
#else
	return JNI_FALSE;
#endif
}

/* --- Reed-Solomon --- */

/*
 * For each stripe, output packet i is the GF(2^w) sum over j of matrix[i * K + j] times input
 * packet j. The product of a and b is mult[a * 256 + b].
 */
static void rs_code(uint8_t **in, long inStride, uint8_t **out, long outStride, long stripes,
		const uint8_t *matrix, int numOut, int K, int packetSize, const uint8_t *mult)
{
	for (long s = 0; s < stripes; s++)
		for (int i = 0; i < numOut; i++) {
			uint8_t *o = out[i] + s * outStride;

			memset(o, 0, packetSize);
			for (int j = 0; j < K; j++) {
				const uint8_t *products = mult + matrix[i * K + j] * GF256_SIZE;
				const uint8_t *d = in[j] + s * inStride;

				for (int t = 0; t < packetSize; t++)
					o[t] ^= products[d[t]];
			}
		}
}

JNIEXPORT jint JNICALL Java_s3_ec_RS64Code_getNativeMultiplicationTableSize(JNIEnv *env, jclass cls)
{
	return GF256_SIZE * GF256_SIZE;
}

/* Lays the n x n product table of GF(2^w) out as rows of 256, the layout rs_code indexes. */
JNIEXPORT void JNICALL Java_s3_ec_RS64Code_initializeNativeMultiplicationTable(JNIEnv *env, jclass cls,
		jbyteArray multTable1d, jbyteArray nativeMultTable)
{
	jsize size = (*env)->GetArrayLength(env, multTable1d);
	jbyte *products = (*env)->GetByteArrayElements(env, multTable1d, NULL);
	int n = 1;

	while (n * n < size)
		n++;
	for (int a = 0; a < n; a++)
		(*env)->SetByteArrayRegion(env, nativeMultTable, a * GF256_SIZE, n, products + a * n);
	(*env)->ReleaseByteArrayElements(env, multTable1d, products, JNI_ABORT);
}

/* Each block of K packets in src gives one packet of each of the numShards outputs. */
JNIEXPORT void JNICALL Java_s3_ec_RS64Code_encode(JNIEnv *env, jobject self, jbyteArray src, jint srcLen,
		jobjectArray dst, jint K, jint numShards, jint packetSize, jbyteArray matrix, jbyteArray multTable)
{
	views v = open_views(env, dst, numShards, 3, src, matrix, multTable);
	uint8_t **in = split(v.ptrs[numShards], K, packetSize);
	long blockSize = (long) K * packetSize;

	rs_code(in, blockSize, v.ptrs, packetSize, (srcLen + blockSize - 1) / blockSize, v.ptrs[numShards + 1],
			numShards, K, packetSize, v.ptrs[numShards + 2]);
	free(in);
	close_views(env, &v);
}

JNIEXPORT void JNICALL Java_s3_ec_RS64Code_encode_1direct_1byte_1buffer(JNIEnv *env, jobject self, jobject src,
		jint srcLen, jobjectArray dst, jint K, jint numShards, jint packetSize, jbyteArray matrix,
		jbyteArray multTable)
{
	Java_s3_ec_RS64Code_encode(env, self, src, srcLen, dst, K, numShards, packetSize, matrix, multTable);
}

/* Each packet of the K fragments, srcLen bytes each, rebuilds one block of K packets in dst. */
JNIEXPORT void JNICALL Java_s3_ec_RS64Code_decode(JNIEnv *env, jobject self, jobjectArray src, jint srcLen,
		jbyteArray dst, jint K, jint packetSize, jbyteArray matrix, jbyteArray multTable)
{
	views v = open_views(env, src, K, 3, dst, matrix, multTable);
	uint8_t **out = split(v.ptrs[K], K, packetSize);

	rs_code(v.ptrs, packetSize, out, (long) K * packetSize, (srcLen + packetSize - 1) / packetSize,
			v.ptrs[K + 1], K, K, packetSize, v.ptrs[K + 2]);
	free(out);
	close_views(env, &v);
}

JNIEXPORT void JNICALL Java_s3_ec_RS64Code_decode_1direct_1byte_1buffer(JNIEnv *env, jobject self,
		jobjectArray code, jint srcLen, jobject output, jint K, jint packetSize, jbyteArray matrix,
		jbyteArray multTable)
{
	Java_s3_ec_RS64Code_decode(env, self, code, srcLen, output, K, packetSize, matrix, multTable);
}

/* --- XOR lists --- */

/*
 * A table holds one row of K * w data word indices for each output word, ended by -1 unless
 * full, as XORCode.createXORIndices writes it. For each stripe, word k of output packet i is the
 * XOR of the data words that row i * w + k lists, data word d being word d % w of input packet
 * d / w. Words are W bytes; XOR works byte by byte, so this gives what the Java paths give with
 * ints (W = 4) and longs (W = 8).
 */
static void xor_code(uint8_t **in, long inStride, uint8_t **out, long outStride, long stripes,
		const int32_t *table, int numOut, int K, int w, int W)
{
	int numDataWords = K * w;

	for (long s = 0; s < stripes; s++)
		for (int i = 0; i < numOut; i++)
			for (int k = 0; k < w; k++) {
				const int32_t *row = table + (long) (i * w + k) * numDataWords;
				uint8_t *o = out[i] + s * outStride + k * W;

				memset(o, 0, W);
				for (int j = 0; j < numDataWords && row[j] != -1; j++) {
					const uint8_t *d = in[row[j] / w] + s * inStride + (row[j] % w) * W;

					for (int b = 0; b < W; b++)
						o[b] ^= d[b];
				}
			}
}

/* Each block of K packets of w words in src gives one packet of each of the numPackets outputs. */
static void xor_encode(uint8_t *src, long srcLen, const int32_t *table, int K, int w, int W, int numPackets,
		uint8_t **dst)
{
	int packetSize = w * W;
	long blockSize = (long) K * packetSize;
	uint8_t **in = split(src, K, packetSize);

	xor_code(in, blockSize, dst, packetSize, (srcLen + blockSize - 1) / blockSize, table, numPackets, K, w, W);
	free(in);
}

/* Each packet of the K fragments, srcLen bytes each, rebuilds one block of K packets in dst. */
static void xor_decode(uint8_t **src, long srcLen, const int32_t *table, int K, int w, int W, uint8_t *dst)
{
	int packetSize = w * W;
	uint8_t **out = split(dst, K, packetSize);

	xor_code(src, packetSize, out, (long) K * packetSize, (srcLen + packetSize - 1) / packetSize, table, K, K,
			w, W);
	free(out);
}

/* XOR32Code's and XOR64Code's encode and encode_direct_byte_buffer, src and dst being arrays or buffers. */
static void xor_encode_lists(JNIEnv *env, jobject src, jint srcLen, jobjectArray xorIndices, jint K, jint w,
		jint numPackets, jint packetSize, jobjectArray dst)
{
	int32_t *table = flatten(env, xorIndices, numPackets * w, K * w);
	views v = open_views(env, dst, numPackets, 1, src);

	xor_encode(v.ptrs[numPackets], srcLen, table, K, w, packetSize / w, numPackets, v.ptrs);
	close_views(env, &v);
	free(table);
}

/* XOR32Code's and XOR64Code's decode and decode_direct_byte_buffer. */
static void xor_decode_lists(JNIEnv *env, jobjectArray src, jint srcLen, jint packetSize, jobjectArray xorIndices,
		jint K, jint w, jobject dst)
{
	int32_t *table = flatten(env, xorIndices, K * w, K * w);
	views v = open_views(env, src, K, 1, dst);

	xor_decode(v.ptrs, srcLen, table, K, w, packetSize / w, v.ptrs[K]);
	close_views(env, &v);
	free(table);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR32Code_encode(JNIEnv *env, jobject self, jbyteArray src, jint srcLen,
		jobjectArray xorIndices, jint K, jint w, jint numPackets, jint packetSize, jobjectArray dst)
{
	xor_encode_lists(env, src, srcLen, xorIndices, K, w, numPackets, packetSize, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR32Code_encode_1direct_1byte_1buffer(JNIEnv *env, jobject self, jobject src,
		jint srcLen, jobjectArray xorIndices, jint K, jint w, jint numPackets, jint packetSize, jobjectArray dst)
{
	xor_encode_lists(env, src, srcLen, xorIndices, K, w, numPackets, packetSize, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR32Code_decode(JNIEnv *env, jobject self, jobjectArray src, jint srcLen,
		jint packetSize, jobjectArray xorIndices, jint K, jint w, jbyteArray dst)
{
	xor_decode_lists(env, src, srcLen, packetSize, xorIndices, K, w, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode(JNIEnv *env, jobject self, jbyteArray src, jint srcLen,
		jobjectArray xorIndices, jint K, jint w, jint numPackets, jint packetSize, jobjectArray dst)
{
	xor_encode_lists(env, src, srcLen, xorIndices, K, w, numPackets, packetSize, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode_1direct_1byte_1buffer(JNIEnv *env, jobject self, jobject src,
		jint srcLen, jobjectArray xorIndices, jint K, jint w, jint numPackets, jint packetSize, jobjectArray dst)
{
	xor_encode_lists(env, src, srcLen, xorIndices, K, w, numPackets, packetSize, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_decode(JNIEnv *env, jobject self, jobjectArray src, jint srcLen,
		jint packetSize, jobjectArray xorIndices, jint K, jint w, jbyteArray dst)
{
	xor_decode_lists(env, src, srcLen, packetSize, xorIndices, K, w, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_decode_1direct_1byte_1buffer(JNIEnv *env, jobject self,
		jobjectArray code, jint srcWidth, jint packetSize, jobjectArray xorIndices, jint K, jint w, jobject output)
{
	xor_decode_lists(env, code, srcWidth, packetSize, xorIndices, K, w, output);
}

/* --- XOR tables over GF(256) --- */

/*
 * The tables hold the same -1 ended lists as above, as native ints in a direct buffer, made from
 * the factory's Cauchy rows instead of from a matrix. The optimized table has the same layout,
 * with the caller's count of bit rows per packet.
 */
static jint table_size(int numPackets, int K, int rows)
{
	return (jint) sizeof(int32_t) * numPackets * rows * K * rows;
}

/* Row p of CauchyMatrix: identity row p for p < K, else entry j is 1 / (p - j). */
static void cauchy_row(int p, int K, const uint8_t *inverse, uint8_t *row)
{
	for (int j = 0; j < K; j++)
		row[j] = p < K ? j == p : inverse[(p ^ j) & 0xFF];
}

/*
 * The lists of a numOut x K coefficient matrix, each coefficient c expanded to its rows x rows
 * bit matrix as ByteArithmetic.createMatrix does: bit (r, l) is bit r of c times 2^l.
 */
static void xor_lists(const uint8_t *coefficients, int numOut, int K, int rows, const uint8_t *mult,
		int32_t *table)
{
	int numDataWords = K * rows;

	for (int i = 0; i < numOut; i++)
		for (int r = 0; r < rows; r++) {
			int32_t *list = table + (long) (i * rows + r) * numDataWords;
			int n = 0;

			for (int j = 0; j < K; j++)
				for (int l = 0; l < rows; l++)
					if ((mult[coefficients[i * K + j] * GF256_SIZE + (1 << l)] >> r) & 1)
						list[n++] = j * rows + l;
			if (n < numDataWords)
				list[n] = -1;
		}
}

/* Gauss-Jordan inverse of the n x n matrix a (which it overwrites) into inv; 0 if a is singular. */
static int gf256_invert(uint8_t *a, uint8_t *inv, int n, const uint8_t *mult, const uint8_t *inverse)
{
	memset(inv, 0, (size_t) n * n);
	for (int i = 0; i < n; i++)
		inv[i * n + i] = 1;
	for (int c = 0; c < n; c++) {
		int p = c;

		while (p < n && a[p * n + c] == 0)
			p++;
		if (p == n)
			return 0;
		for (int j = 0; j < n; j++) {
			uint8_t t = a[p * n + j];
			a[p * n + j] = a[c * n + j];
			a[c * n + j] = t;
			t = inv[p * n + j];
			inv[p * n + j] = inv[c * n + j];
			inv[c * n + j] = t;
		}
		const uint8_t *scale = mult + inverse[a[c * n + c]] * GF256_SIZE;
		for (int j = 0; j < n; j++) {
			a[c * n + j] = scale[a[c * n + j]];
			inv[c * n + j] = scale[inv[c * n + j]];
		}
		for (int r = 0; r < n; r++) {
			const uint8_t *factor = mult + a[r * n + c] * GF256_SIZE;

			if (r == c)
				continue;
			for (int j = 0; j < n; j++) {
				a[r * n + j] ^= factor[a[c * n + j]];
				inv[r * n + j] ^= factor[inv[c * n + j]];
			}
		}
	}
	return 1;
}

static void populate_encode(JNIEnv *env, jbyteArray multTable, jbyteArray inverseTable, int numPackets, int K,
		int rows, jintArray packetIndices, jobject xorTable)
{
	jint *indices = malloc(sizeof(jint) * numPackets);
	uint8_t *coefficients = malloc((size_t) numPackets * K);
	views v;

	(*env)->GetIntArrayRegion(env, packetIndices, 0, numPackets, indices);
	v = open_views(env, NULL, 0, 3, multTable, inverseTable, xorTable);
	for (int i = 0; i < numPackets; i++)
		cauchy_row(indices[i], K, v.ptrs[1], coefficients + i * K);
	xor_lists(coefficients, numPackets, K, rows, v.ptrs[0], (int32_t *) v.ptrs[2]);
	close_views(env, &v);
	free(coefficients);
	free(indices);
}

/* Each stripe of src is K packets of rows words of 8 bytes. */
static void encode_table(JNIEnv *env, int numPackets, int K, int rows, jobject xorTable, jint srcLen, jobject src,
		jobjectArray dst)
{
	views v = open_views(env, dst, numPackets, 2, src, xorTable);

	xor_encode(v.ptrs[numPackets], srcLen, (int32_t *) v.ptrs[numPackets + 1], K, rows, GF256_WORD_BYTES,
			numPackets, v.ptrs);
	close_views(env, &v);
}

JNIEXPORT jint JNICALL Java_s3_ec_XOR64Code_get_1xor_1table_1size_1gf256(JNIEnv *env, jobject self,
		jint numPackets, jint K)
{
	return table_size(numPackets, K, GF256_ROWS);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_populate_1encode_1xor_1table_1gf256(JNIEnv *env, jobject self,
		jbyteArray multTable, jbyteArray inverseTable, jint numPackets, jint K, jintArray packetIndices,
		jobject xorTable)
{
	populate_encode(env, multTable, inverseTable, numPackets, K, GF256_ROWS, packetIndices, xorTable);
}

/* Lists that rebuild the K data packets from the K packets that packetIndices names. */
JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_populate_1decode_1xor_1table_1gf256(JNIEnv *env, jobject self,
		jbyteArray multTable, jbyteArray inverseTable, jint K, jintArray packetIndices, jobject xorTable)
{
	jint *indices;
	uint8_t *a, *inv;
	views v;
	int invertible;

	if ((*env)->GetArrayLength(env, packetIndices) != K) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"You must select the same number of rows as there are columns.");
		return;
	}
	indices = malloc(sizeof(jint) * K);
	a = malloc((size_t) K * K);
	inv = malloc((size_t) K * K);
	(*env)->GetIntArrayRegion(env, packetIndices, 0, K, indices);
	v = open_views(env, NULL, 0, 3, multTable, inverseTable, xorTable);
	for (int i = 0; i < K; i++)
		cauchy_row(indices[i], K, v.ptrs[1], a + i * K);
	invertible = gf256_invert(a, inv, K, v.ptrs[0], v.ptrs[1]);
	if (invertible)
		xor_lists(inv, K, K, GF256_ROWS, v.ptrs[0], (int32_t *) v.ptrs[2]);
	close_views(env, &v);
	if (!invertible)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArithmeticException"), "Singular matrix");
	free(inv);
	free(a);
	free(indices);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode_1gf256(JNIEnv *env, jobject self, jint numPackets, jint K,
		jobject xorTable, jint srcLen, jbyteArray src, jobjectArray dst)
{
	encode_table(env, numPackets, K, GF256_ROWS, xorTable, srcLen, src, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode_1direct_1byte_1buffer_1gf256(JNIEnv *env, jobject self,
		jint numPackets, jint K, jobject xorTable, jint srcWidth, jobject src, jobjectArray dst)
{
	encode_table(env, numPackets, K, GF256_ROWS, xorTable, srcWidth, src, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_decode_1direct_1byte_1buffer_1gf256(JNIEnv *env, jobject self, jint K,
		jobject xorTable, jint srcWidth, jobjectArray code, jobject output)
{
	views v = open_views(env, code, K, 2, output, xorTable);

	xor_decode(v.ptrs, srcWidth, (int32_t *) v.ptrs[K + 1], K, GF256_ROWS, GF256_WORD_BYTES, v.ptrs[K]);
	close_views(env, &v);
}

JNIEXPORT jint JNICALL Java_s3_ec_XOR64Code_get_1xor_1table_1size_1optimized_1gf256(JNIEnv *env, jobject self,
		jint numPackets, jint K, jint rows)
{
	return table_size(numPackets, K, rows);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_populate_1encode_1xor_1table_1optimized_1gf256(JNIEnv *env,
		jobject self, jbyteArray multTable, jbyteArray inverseTable, jint numPackets, jint K, jint rows,
		jintArray packetIndices, jobject xorTable)
{
	populate_encode(env, multTable, inverseTable, numPackets, K, rows, packetIndices, xorTable);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode_1optimized_1gf256(JNIEnv *env, jobject self, jint numPackets,
		jint K, jint rows, jobject xorTable, jint srcLen, jbyteArray src, jobjectArray dst)
{
	encode_table(env, numPackets, K, rows, xorTable, srcLen, src, dst);
}

JNIEXPORT void JNICALL Java_s3_ec_XOR64Code_encode_1direct_1byte_1buffer_1optimized_1gf256(JNIEnv *env,
		jobject self, jint numPackets, jint K, jint rows, jobject xorTable, jint srcWidth, jobject src,
		jobjectArray dst)
{
	encode_table(env, numPackets, K, rows, xorTable, srcWidth, src, dst);
}
