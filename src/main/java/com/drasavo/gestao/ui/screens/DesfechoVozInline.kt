package com.drasavo.gestao.ui.screens

/** Resultado de uma sessão de reconhecimento por voz. */
data class DesfechoVozInline(
    val textoReconhecido: String?,
    val mensagemAviso: String,
    val deveTentarOutroIdioma: Boolean = false,
    val deveTentarOutroServico: Boolean = false,
)
