/*
 * UI value for one WhatsApp draft. Only clienteNome has a default; horaSaida and pendencia may be
 * null.
 */
package com.drasavo.gestao.ui.screens

data class RascunhoWhatsAppUi(
    val id: String,
    val clienteNome: String = "Cliente WhatsApp",
    val dataSaida: String,
    val horaSaida: String?,
    val origem: String,
    val destino: String,
    val veiculo: String,
    val certeza: String,
    val pendencia: String?
)
