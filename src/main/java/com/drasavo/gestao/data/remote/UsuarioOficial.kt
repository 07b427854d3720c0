package com.drasavo.gestao.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Usuario autenticado na empresa do servidor; [perfil] "proprietario" libera as acoes de dono.
 * A credencial "provisoria" obriga a troca de senha (AuthSessionManager.registrarSessao).
 */
@Serializable
data class UsuarioOficial(
    val id: String,
    val perfil: String,
    @SerialName("status_credencial") val statusCredencial: String = "definitiva",
    @SerialName("troca_senha_obrigatoria") val trocaSenhaObrigatoria: Boolean = false,
)
