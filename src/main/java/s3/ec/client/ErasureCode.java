package s3.ec.client;

import java.nio.ByteBuffer;

import s3.ec.ErasureCodeType;

/**
 * 
 * Encoding:
 * The length of the object will only be guaranteed to be a multiple of
 * max_fragment_size.
 * So, pad the final packet to meet max_fragment_size, as needed. For regular
 * packets, direct fragments to be split into there are k of them
 * each of size N/k * packettSize
 * 
 * Decoding:
 * If erasureCodeIDs > 0, List<ByteString> fragments will be provided.
 * Each such ByteString will be of size max_fragment_size + Integer.BYTES.
 * Note that no matter the number of channels given a series of packets, its
 * length is guaranteed to be a multiple of max_fragment_size.
 */

public interface ErasureCode {
  /**
   * Packet size in bytes. Per the class notes, encoded lengths are padded to a multiple of the
   * fragment size, so callers must not assume the raw length survives.
   */
  int getPacketSize();

  /**
   * Returns the number of fragments than an object shall be split into.
   */
  int getK();

  /**
   * Returns the maximum number of fragments that can be created for every
   * object. That is, the object when broken into k fragments can have
   * an additional getMaxN() fragments in the form of substitute and/or parity.
   */
  int getMaxN();

  /**
   * Returns an encoder for the given outputOffsets.
   *
   * @param outputOffsets must be within [k, k+MaxN). Repeat numbers and non-ordered numbers allowed.
   */
  ErasureEncoder encoder(int[] outputOffsets);

  /**
   * Returns a decoder for the given inputOffsets.
   *
   * @param inputOffsets must be within [0, k+MaxN). Repeat numbers and non-ordered numbers allowed.
   */

  ErasureDecoder decoder(int[] inputOffsets);

  /**
   * Returns the type of this ErasureCode.
   */

  ErasureCodeType type();

  boolean isDirectMemoryDecodable();

  /**
   * Returns a string describing the type
   */
  String description();


  /**
   * Each encoder is bound to the outputOffsets given to encoder(). Reusing one encoder for many
   * objects of the same size avoids rebuilding it on every call.
   */
  interface ErasureEncoder {
    /**
     * Takes a source of data and encodes them respect to
     * encoderInputOffsets. Encoding multiple objects of the same size
     * is encouraged using the same encoder.
     * <br/>
     * Except for ReplicaCode, the input src must be of length
     * multiples of input array length.
     *
     * @param src bytes. These could be padded.
     */
    void encode(byte[] src, int rawContentLength, byte[][] outFragments);

    /**
     * input must be DirectByteBuffer for this to work fast. Will be slower otherwise.
     * @param src
     * @param outFragments
     */
     void encodeDirectByteBuffer(ByteBuffer src, ByteBuffer[] outFragments);
  }


  interface ErasureDecoder {
    /**
     * Decodes the given fragments into dest.
     *
     * @param fragmentsWithNoHoles the input fragments; there shall be no holes, i.e. null byte arrays.
     * @param fragmentLength the length of each fragment
     * @param dest
     */
    void decode(byte[][] fragmentsWithNoHoles, int fragmentLength, byte[] dest);
  }

  /**
   * Codes that can decode straight from ByteBuffers expose it here, beside
   * isDirectMemoryDecodable() on ErasureCode.
   */
  interface DirectMemoryDecodable {
    /**
     * Returns a decoder that works on ByteBuffers for the given input offsets.
     */
    DirectMemoryErasureDecoder directDecoder(int[] inputOffsets);

    /**
     * The buffers' positions and limits mark the data, so callers must set them before decode.
     * Nothing is passed as an array offset.
     */
    interface DirectMemoryErasureDecoder {
      /**
       * @param decodeBuffers  With this interface, users will be expected to ensure that limit and position
       *                       be appropriately placed.
       * @param dest           position must be zero before and the limit will be where dest is assumed to be
       *                       written to. The position will not be adjusted beyond this.
       */

      void decode(ByteBuffer[] decodeBuffers, ByteBuffer dest);
    }
  }

}
