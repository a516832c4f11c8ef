package com.quabetix.printmate

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.IntentCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

/**
 * A file another app handed us, read fully into memory (at most [MAX_BYTES]).
 */
class SharedDocument(val name: String, val mimeType: String, val bytes: ByteArray) {

    /**
     * The script that opens the document in the page through its `openFile`.
     *
     * The bytes travel as base64 and are decoded inside the page; name and type
     * are JSON-quoted.
     */
    fun toPageScript(): String {
        // Base64 output is only letters, digits, '+', '/' and '=', so it needs no escaping inside
        // the quoted literal. It grows by 4/3: 8 MiB becomes about 11.2 million characters.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // atob yields one character per byte (0 to 255), which the loop copies back into a byte
        // array.
        return "(function()" +
            "{const b=atob(\"$b64\");const a=new Uint8Array(b.length);" +
            "for(let i=0;i<b.length;i++)a[i]=b.charCodeAt(i);" +
            "openFile(new File([a]," +
            JSONObject.quote(name) + ",{type:" + JSONObject.quote(mimeType) + "}));})();"
    }

    /** Thrown when what arrived is larger than [MAX_BYTES]. */
    class TooLarge : IOException()

    companion object {
        /** Largest document read into memory. */
        private const val MAX_BYTES = 8 * 1024 * 1024

        /**
         * Pulls the document out of a VIEW or SEND intent, or returns null when
         * there isn't one.
         */
        @Throws(IOException::class)
        fun from(intent: Intent, resolver: ContentResolver): SharedDocument? {
            // Any other action carries no document.
            val uri = when (intent.action) {
                Intent.ACTION_VIEW -> intent.data
                Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                )
                else -> return null
            }

            // No stream: fall back to shared text, opened as a text file.
            if (uri == null) {
                // Covers both SEND without a stream and VIEW without data.
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
                // toByteArray() encodes as UTF-8.
                return SharedDocument("Shared text.txt", "text/plain", text.toByteArray())
            }

            val stream = resolver.openInputStream(uri) ?: throw IOException("no stream for $uri")
            val bytes = stream.use { readLimited(it) }

            // The provider's type wins over the type the sender declared.
            val mime = resolver.getType(uri)
                ?: intent.type
                ?: "application/octet-stream"

            return SharedDocument(displayName(resolver, uri) ?: "Shared document", mime, bytes)
        }

        private fun readLimited(input: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Checked after each write, so exactly MAX_BYTES is accepted and at most one 64
                // KiB buffer beyond it is read before throwing. An empty stream gives an empty
                // array.
                if (out.size() > MAX_BYTES) throw TooLarge()
            }
            return out.toByteArray()
        }

        private fun displayName(resolver: ContentResolver, uri: Uri): String? =
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }
}
