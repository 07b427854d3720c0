/*
 * Holds a JSON response decoded with kotlinx.serialization, with snake_case keys mapped onto
 * camelCase properties through @SerialName.
 */
package com.drasavo.gestao.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body missing any key still decodes: the three flags become
 * false, the strings and versao become null, and viagensConflitantesIds becomes an empty list.
 */
@Serializable
data class RespostaConfirmacaoViagemDto(
    val sucesso: Boolean = false,
    @SerialName("confirmado_pelo_servidor")
    val confirmadoPeloServidor: Boolean = false,

    @SerialName("viagem_id")
    val viagemId: String? = null,

    @SerialName("empresa_id")
    val empresaId: String? = null,

    val situacao: String? = null,
    val status: String? = null,
    val versao: Int? = null,

    @SerialName("nivel_alerta_frota")
    val nivelAlertaFrota: String? = null,

    @SerialName("mensagem_frota")
    val mensagemFrota: String? = null,

    @SerialName("disponibilidade_indeterminada")
    val disponibilidadeIndeterminada: Boolean = false,

    @SerialName("viagens_conflitantes_ids")
    val viagensConflitantesIds: List<String> = emptyList(),

    @SerialName("auditoria_id")
    val auditoriaId: String? = null,

    val erro: String? = null,
    val codigo: String? = null,
)
