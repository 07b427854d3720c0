/*
 * Result of interpretar: state, user message, and whether the webhook is verified.
 */
package com.drasavo.gestao.data.remote

data class EstadoWhatsAppConsulta(
    val estado:
    String,

    val mensagem:
    String,

    val webhook:
    Boolean = false,
)
