/*
 * Result of checking a downloaded APK: approval carries the computed SHA-256 and the file's
 * metadata, while rejection carries only a reason.
 */
package com.drasavo.gestao.atualizacao

sealed interface ResultadoVerificacaoApk {
    data class Aprovado(
        val sha256Calculado: String,
        val metadados: MetadadosApkArquivo,
    ) : ResultadoVerificacaoApk

    data class ReprovadoIncompativel(
        val motivo: String,
    ) : ResultadoVerificacaoApk
}
