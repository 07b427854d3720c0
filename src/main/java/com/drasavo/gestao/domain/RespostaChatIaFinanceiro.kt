package com.drasavo.gestao.domain

/** Resposta do chat financeiro. */
data class RespostaChatIaFinanceiro(
    val rubricaConsultada: RubricaFinanceiraConsulta,
    val nivelConfiabilidade: NivelConfiabilidadeFinanceira,
    val resumoPeriodo: ResumoFinanceiroPeriodo?,
    val mensagemVerificavel: String,
    val sincronizadoComServidor: Boolean
)
