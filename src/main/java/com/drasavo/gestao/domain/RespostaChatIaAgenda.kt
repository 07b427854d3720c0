package com.drasavo.gestao.domain

import java.time.LocalDate

/** Resposta do chat da Agenda. */
data class RespostaChatIaAgenda(
    val status: StatusRespostaChat,
    val dataConsultada: LocalDate?,
    val viagens: List<ViagemOperacional>,
    val mensagemVerificavel: String,
    val sincronizadoComServidor: Boolean,
    // Quantidade de páginas consultadas.
    val paginasConsultadas: Int = 0
)
