/*
 * Holds a serializable record of extra details keyed by a viagemId string.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Only viagemId lacks a default, so input missing any other key still decodes to these defaults,
 * and only quantidadePassageiros may be null.
 */
@Serializable
data class FichaComplementarViagem(
    val viagemId: String,
    val contatoCliente: String = "",
    val quantidadePassageiros: Int? = null,
    val quantidadeVeiculos: Int = 1,
    val descricaoVeiculosCustom: String = "",
    val usaVeiculoParceiro: Boolean = false,
    val responsavelGrupo: String = "",
    val ehNovaNegociacao: Boolean = true,
    val pendenciaConferencia: String = ""
)
