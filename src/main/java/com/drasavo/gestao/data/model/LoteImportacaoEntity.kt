package com.drasavo.gestao.data.model

import kotlinx.serialization.Serializable

/**
 * Registro de um lote de importação.
 *
 * [snapshot] guarda o estado dos registros tocados pela importação, e
 * [desfeito] marca se o lote já foi desfeito.
 */
@Serializable
data class LoteImportacaoEntity(
    val id: String,
    val empresaId: String,
    val criadoEm: Long,
    val snapshot: String,
    val desfeito: Boolean = false,
)
