/*
 * Buffers bytes in memory up to limite and throws ErroServidor 413 when an append would exceed it.
 */
package com.drasavo.gestao.data.remote

import java.io.ByteArrayOutputStream

internal class ByteArrayOutputStreamLimitado(
    private val limite: Int
) {

    private val saida =
        ByteArrayOutputStream()

    fun append(
        buffer: ByteArray,
        n: Int
    ) {

        // Example: with limite 10 and 8 bytes stored, n 3 throws and writes nothing.
        if (saida.size() + n > limite) {

            throw ErroServidor(
                413,
                "A resposta do servidor é grande demais."
            )
        }

        saida.write(
            buffer,
            0,
            n
        )
    }

    fun toByteArray(): ByteArray =
        saida.toByteArray()
}
