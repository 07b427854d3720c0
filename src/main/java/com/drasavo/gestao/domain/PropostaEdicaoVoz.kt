/*
 * Pairs a field's current and new formatted values and its source command with a function
 * returning the changed trip.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity

data class PropostaEdicaoVoz(
    val campo: CampoEdicaoViagem,
    val valorAtualFormatado: String,
    val novoValorFormatado: String,
    val comandoOriginal: String,
    val aplicarNaViagem: (ViagemEntity) -> ViagemEntity
)
