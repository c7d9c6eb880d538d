/*
 * Tests AlnoroUtil.sign and verifySign on a two-entry map signed with a shared secret. Signing
 * must add a nonce and a 32-character sign, and a signed map must verify exactly once.
 */
package cn.alnoro.sdk.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class AlnoroUtilTest {

	/**
	 * Builds a new map on each call, so every case starts with a nonce that has not been verified
	 * yet.
	 */
	private static Map<String, Object> signed() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", "demo");
		params.put("openid", "u1");
		AlnoroUtil.sign(params, "s3cret");
		return params;
	}

	@Test
	public void signAddsNonceAndSignThatVerifyOnce() {
		Map<String, Object> params = signed();
		// The copy is taken before verification, so it carries the same nonce and sign; the second
		// verifySign must fail because that nonce was already accepted.
		Map<String, Object> resent = new HashMap<String, Object>(params);
		assertNotNull(params.get("nonce"));
		assertEquals(32, params.get("sign").toString().length());
		assertTrue(AlnoroUtil.verifySign(params, "s3cret"));
		assertFalse(AlnoroUtil.verifySign(resent, "s3cret"), "the same request sent again");
	}

	@Test
	public void verifyRejectsChangedValueWrongSecretMissingNonceOrSign() {
		// Each case signs its own map, so a failure can come only from the one change made to it.
		Map<String, Object> changed = signed();
		changed.put("openid", "u2");
		assertFalse(AlnoroUtil.verifySign(changed, "s3cret"));

		assertFalse(AlnoroUtil.verifySign(signed(), "other"));

		Map<String, Object> noNonce = signed();
		noNonce.remove("nonce");
		assertFalse(AlnoroUtil.verifySign(noNonce, "s3cret"));

		Map<String, Object> noSign = signed();
		noSign.remove("sign");
		assertFalse(AlnoroUtil.verifySign(noSign, "s3cret"));
	}

	@Test
	public void mainRuns() {
		// main only has to finish without throwing.
		AlnoroUtil.main(new String[0]);
	}
}
