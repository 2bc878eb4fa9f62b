import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import s3.ec.ErasureCodeType;
import s3.ec.client.ErasureCode;
import s3.ec.client.ErasureCodeFactory;

/**
 * Encodes TEXT into K + 2 fragments, then rebuilds it from the fragments listed in KEPT.
 *
 * java -cp target/classes examples/EncodeDecode.java TYPE K TEXT KEPT
 */
public class EncodeDecode {

	public static void main(String[] args) {
		ErasureCode code = ErasureCodeFactory.getInstance().getCode(ErasureCodeType.valueOf(args[0]),
				Integer.parseInt(args[1]));
		byte[] text = args[2].getBytes(StandardCharsets.UTF_8);

		// pad with zeros to whole blocks of K packets
		int blockSize = code.getK() * code.getPacketSize();
		byte[] src = Arrays.copyOf(text, (text.length + blockSize - 1) / blockSize * blockSize);

		int[] indices = new int[code.getK() + 2];
		byte[][] fragments = new byte[indices.length][src.length / code.getK()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
		code.encoder(indices).encode(src, src.length, fragments);
		for (int i = 0; i < indices.length; i++)
			System.out.println("fragment " + i + ": " + fragments[i].length + " bytes");

		int[] kept = Arrays.stream(args[3].split(",")).mapToInt(Integer::parseInt).toArray();
		byte[][] given = new byte[kept.length][];
		for (int i = 0; i < kept.length; i++)
			given[i] = fragments[kept[i]];
		byte[] decoded = new byte[src.length];
		code.decoder(kept).decode(given, given[0].length, decoded);
		System.out.println(new String(decoded, 0, text.length, StandardCharsets.UTF_8));
	}
}
