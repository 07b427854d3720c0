/*
 * Immutable value pairing a LocalDate with three free-text String fields, compared by value.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate

data class AvisoDisponibilidadeProprietario(
    val dataConsultada: LocalDate,
    val statusOnibus: String,
    val statusVan: String,
    val avisoCurtoPrivado: String
)
