/*
 * Stand-in for Java 8's internal sun.misc.BASE64Encoder, gone since Java 9. It hands on to
 * java.util.Base64's MIME encoder: lines of 76 characters separated by "\n".
 */
package sun.misc;

public class BASE64Encoder {

	public String encode(byte[] bytes) {
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
	}
}
