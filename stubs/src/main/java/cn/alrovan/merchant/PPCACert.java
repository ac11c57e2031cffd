/*
 * Stand-in for the gateway maker's cn.alrovan.merchant.PPCACert, which no registry serves:
 * a private key from a PKCS12 keystore, and RSA to open a digital envelope, with the JDK.
 */
package cn.alrovan.merchant;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public class PPCACert {

	public static PrivateKey getPrivateKeyByStore(String path, String alias, String pass) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, pass.toCharArray());
		} finally {
			in.close();
		}
		return (PrivateKey) store.getKey(alias, pass.toCharArray());
	}

	public static byte[] decryptByPrivateKey(byte[] data, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(PPSecurity.RSA);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
