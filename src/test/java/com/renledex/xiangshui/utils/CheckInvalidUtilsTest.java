/*
 * Checks the input rules of CheckInvalidUtils and StringUtil with accepted and rejected examples,
 * including both length limits.
 */
package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign-in, registration and friend search accept a mainland mobile number or an email; passwords are 6 to 16 characters. */
public class CheckInvalidUtilsTest {

    @Test
    public void phoneIsAnElevenDigitMainlandMobileNumber() {
        assertTrue(CheckInvalidUtils.checkPhoneNumber("13812345678"));
        // Surrounding spaces are accepted, so the check trims the value or ignores the spaces.
        assertTrue(CheckInvalidUtils.checkPhoneNumber(" 19912345678 "));
        // A second digit of 2 is rejected, although the number has eleven digits.
        assertFalse(CheckInvalidUtils.checkPhoneNumber("12812345678"));
        assertFalse(CheckInvalidUtils.checkPhoneNumber("1381234567"));
        // checkPhoneNumber rejects the +86 prefix, but StringUtil.isMobile accepts the same text
        // below.
        assertFalse(CheckInvalidUtils.checkPhoneNumber("+86 13812345678"));
        assertFalse(CheckInvalidUtils.checkPhoneNumber(null));
        assertTrue(StringUtil.isMobile("+86 13812345678"));
    }

    @Test
    public void emailNeedsANameADomainAndATopLevelDomain() {
        assertTrue(CheckInvalidUtils.checkEmail("sleep.well+1@example.co.uk"));
        assertTrue(StringUtil.validateEmail("a_b@mail-host.com"));
        // A domain with no dot-separated top-level part is rejected.
        assertFalse(CheckInvalidUtils.checkEmail("a@b"));
        assertFalse(CheckInvalidUtils.checkEmail("@example.com"));
        assertFalse(CheckInvalidUtils.checkEmail("13812345678"));
    }

    @Test
    public void passwordIsSixToSixteenCharacters() {
        assertTrue(CheckInvalidUtils.checkPassword("abc123"));
        // Sixteen characters pass and seventeen fail, so the upper limit is inclusive; six and
        // five mark the lower one.
        assertTrue(CheckInvalidUtils.checkPassword("abcdefghij123456"));
        assertFalse(CheckInvalidUtils.checkPassword("abc12"));
        assertFalse(CheckInvalidUtils.checkPassword("abcdefghij1234567"));
        assertFalse(CheckInvalidUtils.checkPassword(null));
    }
}
