/*
 * Serializable record pairing an EmpresaOficial and a UsuarioOficial, with an optional plan read
 * from the JSON key plano_comercial that stays null when that key is absent.
 */
package com.drasavo.gestao.data.remote

import com.drasavo.gestao.domain.ContratoPlanoServidorDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentidadeOficial(
    val empresa: EmpresaOficial,
    val usuario: UsuarioOficial,

    @SerialName("plano_comercial") val planoComercial: ContratoPlanoServidorDto? = null
)
