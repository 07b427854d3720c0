/*
 * Serializable state of one support operation: its owner, intended ticket, phase and any confirmed
 * ticket.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Defaults describe a fresh operation: format 1, phase PREPARADA, nothing confirmed, not
 * concluded.
 */
@Serializable
data class EstadoOperacaoSuporte(
    val formato: Int = 1,
    val contaLocal: String,
    val empresaIdServidor: String?,
    val operacaoId: String,
    val intencao: ChamadoSuporteVepc,
    val fase: FaseOperacaoSuporte = FaseOperacaoSuporte.PREPARADA,
    val confirmado: ChamadoSuporteVepc? = null,
    val concluida: Boolean = false,
)
