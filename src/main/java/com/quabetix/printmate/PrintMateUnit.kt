package com.quabetix.printmate

import android.content.Context
import androidx.core.content.edit

/**
 * A PrintMate unit's Wi-Fi identity as the phone needs it.
 *
 * The phone only joins the unit's hotspot and never asks it for internet.
 */
data class PrintMateUnit(
    /** Expected to start with [SSID_PREFIX]; see [isValid]. */
    val ssid: String,

    val password: String,
) {
    /**
     * Accepts only networks named with [SSID_PREFIX] whose password has at
     * least 8 characters.
     *
     * This is not security, it only trusts the text; a spoofed SSID passes it.
     * What it does buy is that an unrelated Wi-Fi QR gets left alone.
     */
    val isValid: Boolean
        get() = ssid.startsWith(SSID_PREFIX, ignoreCase = true) && password.length >= 8

    companion object {
        const val SSID_PREFIX = "PrintMate-"

        private const val PREFS = "printmate"

        /** The last saved unit, or null if none is saved. */
        fun load(context: Context): PrintMateUnit? {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val ssid = p.getString("ssid", null) ?: return null
            // A unit is returned only if both keys were saved.
            val password = p.getString("password", null) ?: return null
            return PrintMateUnit(ssid, password)
        }

        fun save(context: Context, unit: PrintMateUnit) {
            // The keys must match those read in load.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                putString("ssid", unit.ssid)
                putString("password", unit.password)
            }
        }

        /**
         * Parses an Android Wi-Fi QR: `WIFI:T:WPA;S:<ssid>;P:<password>;;`.
         *
         * Returns null unless the text starts with `WIFI:` and has both an S and
         * a P field. Backslash escapes are honoured so a '\;' inside a password
         * doesn't truncate it.
         */
        fun fromWifiQr(text: String): PrintMateUnit? {
            if (!text.startsWith("WIFI:", ignoreCase = true)) return null

            val fields = HashMap<String, String>()
            val key = StringBuilder()
            val value = StringBuilder()
            var inValue = false
            // Index 5 is just past the "WIFI:" prefix.
            var i = 5

            while (i < text.length) {
                val c = text[i]
                when {
                    // A backslash as the last character falls to the else branch and is kept
                    // literally.
                    c == '\\' && i + 1 < text.length -> {
                        (if (inValue) value else key).append(text[i + 1])
                        i++
                    }
                    // Only the first ':' in a field splits key from value; later ones become part
                    // of the value.
                    !inValue && c == ':' -> inValue = true
                    // A field is stored only when its ';' arrives, so a final field without one is
                    // dropped. Keys are uppercased; a repeated key keeps its last value.
                    // "WIFI:S:PrintMate-1;P:a\;b;;" gives S "PrintMate-1" and P "a;b".
                    inValue && c == ';' -> {
                        fields[key.toString().uppercase()] = value.toString()
                        key.clear()
                        value.clear()
                        inValue = false
                    }
                    else -> (if (inValue) value else key).append(c)
                }
                i++
            }

            val ssid = fields["S"] ?: return null
            // "P:;" still counts as present and yields an empty password.
            val password = fields["P"] ?: return null
            return PrintMateUnit(ssid, password)
        }
    }
}
