/*
 * Stand-in for the gateway maker's cn.alrovan.merchant.PPCrypto, which no registry serves:
 * DESede keys and standard Base64 with the JDK.
 */
package cn.alrovan.merchant;

import java.security.SecureRandom;
import java.util.Base64;

public class PPCrypto {

	public static byte[] genKey() {
		byte[] key = new byte[24];
		new SecureRandom().nextBytes(key);
		return key;
	}

	public static String base64EncodeStr(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64StrDecode(String data) {
		return Base64.getDecoder().decode(data);
	}
}
