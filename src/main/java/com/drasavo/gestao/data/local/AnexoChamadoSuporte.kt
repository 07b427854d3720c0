/*
 * Serializable description of a support attachment: file metadata, size, isolated local path and
 * SHA-256 digest.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class AnexoChamadoSuporte(
    val id: String,
    val contaLocal: String,
    val nomeArquivo: String,
    val mimeType: String,
    val tipo: TipoAnexoSuporte,
    val tamanhoBytes: Long,
    val caminhoLocalIsolado: String,
    val sha256: String,
)
