package com.drasavo.gestao.domain

/**
 * Resultado da validação de confirmação, com código de erro, mensagem e pendências.
 */
data class ResultadoValidacaoConfirmacao(
    val valido: Boolean,
    val codigoErro: String? = null,
    val mensagem: String,
    val pendencias: List<String> = emptyList()
)
