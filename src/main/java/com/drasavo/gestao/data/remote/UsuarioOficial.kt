package com.drasavo.gestao.data.remote

import kotlinx.serialization.Serializable

/**
 * Usuario autenticado na empresa do servidor; [perfil] "proprietario" libera as acoes de dono.
 */
@Serializable
data class UsuarioOficial(
    val id: String,
    val perfil: String,
)
