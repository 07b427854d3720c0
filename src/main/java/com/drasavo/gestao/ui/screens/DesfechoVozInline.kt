package com.drasavo.gestao.ui.screens

/** Resultado de uma sessão de reconhecimento por voz. */
data class DesfechoVozInline(
    val textoReconhecido: String?,
    val mensagem: String,
    val trocarParaFallbackIdioma: Boolean = false,
    val usarProximoComponente: Boolean = false,
)
