/*
 * Serializable record of trial-period fields; exigeCartao defaults to false, so decoded input may
 * omit it.
 */
package com.drasavo.gestao.domain

import kotlinx.serialization.Serializable

@Serializable
data class AvaliacaoTesteGratuitoBeta(
    val emPeriodoTeste: Boolean,
    val diasRestantes: Int,
    val diaAtual: Int,
    val expirado: Boolean,
    val exigeCartao: Boolean = false,
)
