/*
 * Checks MerConfig signing, verification and the parameter string in one test.
 */
package cn.alrovan.sdk.mer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MerConfigTest {

	@Test
	public void signsVerifiesAndBuildsTheParameterString() throws Exception {
		String src = "<alrovan><orderid>20261217001</orderid><orderdesc>测试</orderdesc></alrovan>";
		String signed = MerConfig.signData(src);
		assertEquals(src, MerConfig.verifySignData(signed, "1", "1", "0", "UTF-8"));
		assertEquals(src, MerConfig.verifySignDataWithKey(MerConfig.getValueAt("key"), signed, "1", "1", "0", "UTF-8"));
		// An empty fourth argument makes verification give '' instead of the source.
		assertEquals("", MerConfig.verifySignData(signed, "1", "1", "", "UTF-8"));
		// The ciphertext of src joined to the digest part of another signature must not verify.
		assertEquals("", MerConfig.verifySignData(signed.split(";")[0] + ";" + MerConfig.signData("changed").split(";")[1], "1", "1", "0", "UTF-8"));

		String other = MerConfig.signData("888000000000002", src);
		assertEquals(src, MerConfig.verifySignData("888000000000002", other, "1", "1", "0", "UTF-8"));
		// Data signed for the second merchant fails under the default one, and signing for the
		// third merchant id gives ''.
		assertEquals("", MerConfig.verifySignData(other, "1", "1", "0", "UTF-8"));
		assertEquals("", MerConfig.signData("888000000000003", src));

		// Only merId differs between the default and per-merchant strings.
		assertEquals("merId=888000000000001&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1", MerConfig.getParameter());
		assertEquals("merId=888000000000002&version=v1.0&encode=UTF-8&encType=1&signType=1&zipType=0&keyIndex=1", MerConfig.getParameter("888000000000002"));
	}
}
