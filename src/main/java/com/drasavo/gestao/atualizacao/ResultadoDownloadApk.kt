/*
 * Sealed result of an APK download: success carries the file and bytes downloaded; otherwise a
 * recoverable error message or a security-block reason.
 */
package com.drasavo.gestao.atualizacao

import java.io.File

sealed interface ResultadoDownloadApk {
    data class Sucesso(
        val arquivoApk: File,
        val bytesBaixados: Long,
    ) : ResultadoDownloadApk

    data class ErroRecuperavel(
        val mensagem: String,
    ) : ResultadoDownloadApk

    data class BloqueadoSeguranca(
        val motivo: String,
    ) : ResultadoDownloadApk
}
