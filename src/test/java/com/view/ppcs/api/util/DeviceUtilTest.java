/*
 * Checks DeviceUtil.didToLid and lidToDid both ways for three DID prefixes. As the pairs show,
 * each prefix shrinks to one leading character, the dashes are dropped, and lower-case input comes
 * back upper case.
 */
package com.view.ppcs.api.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceUtilTest {

    @Test
    public void didAndLidConvertBothWaysForEachPrefix() {
        assertEquals("9123456ABCDE", DeviceUtil.didToLid("AHCC-123456-ABCDE"));
        assertEquals("AHCC-123456-ABCDE", DeviceUtil.lidToDid("9123456ABCDE"));

        assertEquals("B654321VWXYZ", DeviceUtil.didToLid("bhcc-654321-vwxyz"));
        assertEquals("BHCC-654321-VWXYZ", DeviceUtil.lidToDid("b654321vwxyz"));

        assertEquals("C111111QQQQQ", DeviceUtil.didToLid("CHBB-111111-QQQQQ"));
        assertEquals("CHBB-111111-QQQQQ", DeviceUtil.lidToDid("C111111QQQQQ"));
    }
}
