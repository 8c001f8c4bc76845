package apps.utils;

public class NumberUtils {

	/** Two upper-case hex digits a byte; "" for null. */
	public static String bytes2HexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xFF));
			}
		}
		return sb.toString();
	}

	public static String binaryToHexString(byte[] bytes) {
		return bytes2HexString(bytes);
	}

	/** Four bytes, the most significant first. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
