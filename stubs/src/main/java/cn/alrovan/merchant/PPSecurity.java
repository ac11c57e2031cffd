/*
 * Stand-in for the gateway maker's cn.alrovan.merchant.PPSecurity, which no registry serves: the message,
 * field, file and envelope cryptography of the SDK, done with the JDK. One side's object holds the peer's
 * certificate and its own private key, so the merchant and the gateway stand-in use the same class.
 */
package cn.alrovan.merchant;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PPSecurity {

	static final String RSA = "RSA/ECB/PKCS1Padding";

	private static final String SIGNATURE = "SHA1withRSA";

	private X509Certificate peerCert;

	private PrivateKey ownKey;

	private byte[] prekey;

	private byte[] filekey;

	public PPSecurity() {
	}

	public PPSecurity(String peerCertPath, String ownKeystorePath, String alias, String pass, String prekey, String filekey) throws Exception {
		this.peerCert = readCert(peerCertPath);
		this.ownKey = PPCACert.getPrivateKeyByStore(ownKeystorePath, alias, pass);
		this.prekey = PPCrypto.base64StrDecode(prekey);
		this.filekey = PPCrypto.base64StrDecode(filekey);
	}

	/**
	 * Base64(enc over data) + ";" + Base64(sign digest over data); zip "0" is the only one supported.
	 */
	public static String encData(byte[] data, byte[] key, String enc, String sign, String zip) throws Exception {
		checkZip(zip);
		return PPCrypto.base64EncodeStr(cipher(enc, Cipher.ENCRYPT_MODE, key).doFinal(data)) + ";" + PPCrypto.base64EncodeStr(MessageDigest.getInstance(sign).digest(data));
	}

	/**
	 * Reverses encData; a digest that does not match, or data that the key does not open, gives an empty result.
	 */
	public static byte[] decData(String data, byte[] key, String enc, String sign, String zip) throws Exception {
		checkZip(zip);
		String[] parts = data.split(";");
		if (parts.length != 2) {
			return new byte[0];
		}
		byte[] plain;
		try {
			plain = cipher(enc, Cipher.DECRYPT_MODE, key).doFinal(PPCrypto.base64StrDecode(parts[0]));
		} catch (BadPaddingException e) {
			return new byte[0];
		}
		if (!MessageDigest.isEqual(MessageDigest.getInstance(sign).digest(plain), PPCrypto.base64StrDecode(parts[1]))) {
			return new byte[0];
		}
		return plain;
	}

	public byte[] PPFCommDataEncode(byte[] plain) throws Exception {
		return commEncode(plain, Base64.getEncoder());
	}

	public byte[] PPFCommDataDecode(byte[] data) throws Exception {
		return commDecode(data, Base64.getDecoder());
	}

	public byte[] PPFCommDataForH5Encode(byte[] plain) throws Exception {
		return commEncode(plain, Base64.getUrlEncoder());
	}

	public byte[] PPFCommDataForH5Decode(byte[] data) throws Exception {
		return commDecode(data, Base64.getUrlDecoder());
	}

	public byte[] PPFEncryptSensitiveData(byte[] plain) throws Exception {
		return rsaEncrypt(peerCert, plain).getBytes("US-ASCII");
	}

	public void PPFEncryptFile(String src, String dst) throws Exception {
		Files.write(Paths.get(dst), cipher("DESede", Cipher.ENCRYPT_MODE, filekey).doFinal(Files.readAllBytes(Paths.get(src))));
	}

	public void PPFDecryptFile(String src, String dst) throws Exception {
		Files.write(Paths.get(dst), cipher("DESede", Cipher.DECRYPT_MODE, filekey).doFinal(Files.readAllBytes(Paths.get(src))));
	}

	/**
	 * Base64 of the data under RSA with the key of the certificate at certPath.
	 */
	public String envelopKey(String certPath, byte[] data) throws Exception {
		return rsaEncrypt(readCert(certPath), data);
	}

	private static String rsaEncrypt(X509Certificate cert, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		return PPCrypto.base64EncodeStr(cipher.doFinal(data));
	}

	private byte[] commEncode(byte[] plain, Base64.Encoder b64) throws Exception {
		Signature signer = Signature.getInstance(SIGNATURE);
		signer.initSign(ownKey);
		signer.update(plain);
		String data = b64.encodeToString(cipher("DESede", Cipher.ENCRYPT_MODE, prekey).doFinal(plain)) + ";" + b64.encodeToString(signer.sign());
		return data.getBytes("US-ASCII");
	}

	private byte[] commDecode(byte[] data, Base64.Decoder b64) throws Exception {
		String[] parts = new String(data, "US-ASCII").trim().split(";");
		if (parts.length != 2) {
			throw new SignatureException("no signature in the data");
		}
		byte[] plain = cipher("DESede", Cipher.DECRYPT_MODE, prekey).doFinal(b64.decode(parts[0]));
		Signature verifier = Signature.getInstance(SIGNATURE);
		verifier.initVerify(peerCert);
		verifier.update(plain);
		if (!verifier.verify(b64.decode(parts[1]))) {
			throw new SignatureException("bad signature");
		}
		return plain;
	}

	private static Cipher cipher(String alg, int mode, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(alg);
		cipher.init(mode, new SecretKeySpec(key, alg));
		return cipher;
	}

	private static void checkZip(String zip) {
		if (!"0".equals(zip)) {
			throw new IllegalArgumentException("zipType " + zip + " is not supported");
		}
	}

	private static X509Certificate readCert(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}
}
