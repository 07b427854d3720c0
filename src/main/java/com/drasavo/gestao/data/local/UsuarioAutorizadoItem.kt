/*
 * Serializable authorized-user record; when omitted, ativo defaults to true and
 * podeEditarViagensConfirmadas to false.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class UsuarioAutorizadoItem(
    val id: String,
    val nome: String,
    val email: String,
    val papel: String,
    val permissoesResumo: String,
    val ativo: Boolean = true,
    val podeEditarViagensConfirmadas: Boolean = false
)
