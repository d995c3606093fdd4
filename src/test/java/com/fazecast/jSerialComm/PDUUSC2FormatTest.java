/*
 * Checks one PDU against a known hex string and checks that a 71-character message is refused.
 */
package com.fazecast.jSerialComm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PDUUSC2FormatTest {
    @Test
    public void oddNumberIsPaddedAndSwappedAndLengthsCounted() {
        // 13 digits give 0D and the padded, swapped 683108108300F0. 你好 gives 04 and then 4F60597D.
        assertEquals("0011000D91683108108300F00008AA044F60597D",
                new PDUUSC2Format("8613800138000", "你好").getString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void moreThan70CharactersAreRefused() {
        new PDUUSC2Format("8613800138000", new String(new char[71]).replace('\0', '好')).getString();
    }
}
