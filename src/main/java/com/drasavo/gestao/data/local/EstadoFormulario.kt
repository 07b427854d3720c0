package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.serialization.Serializable

/**
 * Snapshot serializavel do estado de um formulario.
 *
 * [conta] identifica a conta, [id] a entidade aberta, [original] o conteudo
 * original (quando existe) e [campos] os textos digitados, por chave.
 */
@Serializable
data class EstadoFormulario(
    val conta: String,
    val id: String,
    val original: ViagemEntity?,
    val campos: Map<String, String> = emptyMap()
)
