package com.drasavo.gestao.ui.screens

/** Estado do convite de primeiro acesso. */
data class EstadoConvitePrimeiroAcesso(
    val valido: Boolean,
    val emailDestinatario: String,
    val nomeUsuario: String,
    val nomeEmpresa: String,
    val exigeTrocaCredencial: Boolean,
)
