/*
 * Serializable record for one operational notification; tipo defaults to "SALVA", criadoEmIso to
 * empty.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class NotificacaoOperacionalItem(
    val id: String,
    val titulo: String,
    val mensagem: String,
    val viagemId: String? = null,
    val tipo: String = "SALVA",
    val criadoEmIso: String = ""
)
