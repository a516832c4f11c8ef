/*
 * Covers how WiFi QR payloads are parsed into PrintMateUnit and which units count as valid.
 */
package com.quabetix.printmate

import com.quabetix.printmate.PrintMateUnit.Companion.fromWifiQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintMateUnitTest {

    @Test
    fun wifiQrHonoursEscapesInAnyFieldOrder() {
        // Keys and the WIFI prefix match in any case and fields may come in any order. A backslash
        // keeps a following semicolon or backslash as a plain character, while a bare colon inside
        // a value is kept as it is.
        assertEquals(PrintMateUnit("PrintMate-1", "a;b:c\\"),
            fromWifiQr("wifi:p:a\\;b:c\\\\;T:WPA;s:PrintMate-1;;"))
    }

    @Test
    fun wifiQrNeedsBothFieldsEachEndedByItsSemicolon() {
        assertNull(fromWifiQr("WIFI:T:WPA;P:password1;;"))
        assertNull(fromWifiQr("WIFI:S:PrintMate-1;;"))
        // A missing semicolon after the last field gives null, and so does a missing WIFI prefix.
        assertNull(fromWifiQr("WIFI:S:PrintMate-1;P:password1"))
        assertNull(fromWifiQr("S:PrintMate-1;P:password1;;"))
    }

    @Test
    fun wifiQrKeepsTheLastOfARepeatedKey() {
        assertEquals(PrintMateUnit("PrintMate-2", "password2"),
            fromWifiQr("WIFI:S:PrintMate-1;S:PrintMate-2;P:password2;;"))
    }

    @Test
    fun onlyPrintMateNetworksWithEightCharacterPasswordsAreValid() {
        // The name prefix is matched regardless of case, and eight characters is the shortest
        // accepted password.
        assertTrue(PrintMateUnit("printmate-1", "12345678").isValid)
        assertFalse(PrintMateUnit("PrintMate-1", "1234567").isValid)
        assertFalse(PrintMateUnit("HomeNet", "12345678").isValid)
    }
}
