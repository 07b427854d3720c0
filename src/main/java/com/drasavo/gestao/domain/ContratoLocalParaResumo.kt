/*
 * Holds a contract's status, operation type and optional value in cents.
 */
package com.drasavo.gestao.domain

data class ContratoLocalParaResumo(
    val situacao: String,
    val tipoOperacao: String,
    val valorCentavos: Long?
)
