/*
 * Holds a pre-import check outcome: approval flag, optional block reason, and trip counts
 * defaulting to zero.
 */
package com.drasavo.gestao.domain

data class ValidacaoProvisionamentoProprietario(
    val aprovadoParaImportacao: Boolean,
    val motivoBloqueio: String? = null,
    val totalViagensOficiais: Int = 0,
    val novasParaInserir: Int = 0,
    val jaExistentesIdempotentes: Int = 0,
)
