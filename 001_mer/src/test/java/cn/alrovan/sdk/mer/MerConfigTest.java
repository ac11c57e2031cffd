/*
 * Tests MerConfig against the properties file under target/classes: lookup, reload of an edited
 * file, signing and verifying for the default and a second merchant, and the parameter string.
 * writeSettings and changeMerId also serve GatewayTest, which restores the file the same way.
 */
package cn.alrovan.sdk.mer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MerConfigTest {

	static final File SETTINGS = new File("target/classes/alrovan-server-merCfg.properties");

	/**
	 * Writes the settings file as if it had been changed half a minute ago, a minute after the last load.
	 */
	public static void writeSettings(byte[] content) throws Exception {
		long now = System.currentTimeMillis();
		// With the last load a minute back and the file stamped 30 seconds back, the file counts
		// as changed since that load.
		MerConfig.appLastTime = now - 60000;
		Files.write(SETTINGS.toPath(), content);
		SETTINGS.setLastModified(now - 30000);
	}

	/**
	 * Sets merId to another value in the settings file and gives back the file as it was.
	 */
	public static byte[] changeMerId(String merId) throws Exception {
		byte[] original = Files.readAllBytes(SETTINGS.toPath());
		// The new merId line comes after the original one, and the test expects the appended value
		// to be read.
		writeSettings((new String(original, "UTF-8") + "\nmerId=" + merId + "\n").getBytes("UTF-8"));
		return original;
	}

	@Test
	public void readsSettingsAndReloadsAChangedFileOnceItIsTenSecondsOld() throws Exception {
		assertEquals("127.0.0.1", MerConfig.getValueAt("alrovanHost"));
		assertEquals("", MerConfig.getValueAt("noSuchKey"));
		byte[] original = changeMerId("888000000000009");
		try {
			// Stamped now, the edited file is not reloaded yet and the old merId stays; stamped 30
			// seconds back, it is reloaded.
			SETTINGS.setLastModified(System.currentTimeMillis());
			assertEquals("888000000000001", MerConfig.getValueAt("merId"));
			SETTINGS.setLastModified(System.currentTimeMillis() - 30000);
			assertEquals("888000000000009", MerConfig.getValueAt("merId"));
		} finally {
			writeSettings(original);
		}
		assertEquals("888000000000001", MerConfig.getValueAt("merId"));
	}

	@Test
	public void signsAndVerifiesWithTheMerchantKeyOrAnotherMerchantsKey() throws Exception {
		String src = "<alrovan><orderid>20261217001</orderid><orderdesc>测试</orderdesc></alrovan>";
		String signed = MerConfig.signData(src);
		assertEquals(src, MerConfig.verifySignData(signed, "1", "1", "0", "UTF-8"));
		assertEquals(src, MerConfig.verifySignDataWithKey(MerConfig.getValueAt("key"), signed, "1", "1", "0", "UTF-8"));
		// A verification failure gives an empty string instead of throwing, here for an empty
		// second argument.
		assertEquals("", MerConfig.verifySignData(signed, "", "1", "0", "UTF-8"));

		String digestOfOther = MerConfig.signData("changed").split(";")[1];
		// Signed text is two parts joined by ';'. The first part of src's signature with the
		// second part of another one gives ''.
		assertEquals("", MerConfig.verifySignData(signed.split(";")[0] + ";" + digestOfOther, "1", "1", "0", "UTF-8"));

		String other = MerConfig.signData("888000000000002", src);
		assertEquals(src, MerConfig.verifySignData("888000000000002", other, "1", "1", "0", "UTF-8"));
		assertEquals(src, MerConfig.verifySignDataWithKey(MerConfig.getValueAt("key_888000000000002"), other, "1", "1", "0", "UTF-8"));
		// A message signed for the second merchant verifies only under that merchant's id or its
		// key_ setting.
		assertEquals("", MerConfig.verifySignData(other, "1", "1", "0", "UTF-8"));
		assertEquals("", MerConfig.signData("888000000000003", src));
		assertEquals("", MerConfig.verifySignData("888000000000003", other, "1", "1", "0", "UTF-8"));
	}

	@Test
	public void buildsTheParameterString() {
		assertEquals("merId=888000000000001&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1", MerConfig.getParameter());
		assertEquals("merId=888000000000002&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1", MerConfig.getParameter("888000000000002"));
	}
}
