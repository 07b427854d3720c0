package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Tamanho máximo aceito para o arquivo escolhido (2 MB). */
private const val LIMITE_BYTES = 2097152

/**
 * Lê CSV/texto da uri com limite de tamanho e decode UTF-8 estrito (sem substituição silenciosa).
 */
internal fun lerTextoSeletorCsv(ctx: Context, uri: Uri): String {
    // A null stream fails here with IllegalArgumentException.
    val stream = requireNotNull(ctx.contentResolver.openInputStream(uri))
    return stream.use { input ->
        val saida = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val lidos = input.read(buffer)
            if (lidos < 0) break
            // Checked before writing, so reading stops once the total would pass 2097152 bytes.
            require(saida.size() + lidos <= LIMITE_BYTES) { "Arquivo maior que 2 MB." }
            saida.write(buffer, 0, lidos)
        }
        val bytes = saida.toByteArray()
        require(bytes.size <= LIMITE_BYTES) { "Arquivo maior que 2 MB." }
        // A fresh decoder reports malformed input, so invalid UTF-8 throws instead of becoming
        // replacement characters.
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    }
}
