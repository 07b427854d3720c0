package com.drasavo.gestao.data.model

import kotlinx.serialization.Serializable

/**
 * Ponto de um itinerário: um ponto do trajeto de uma viagem, na posição [ordem].
 *
 * O local é dado por [nomeLocal] e/ou [endereco]; ao menos um dos dois
 * precisa estar preenchido.
 */
@Serializable
data class PontoItinerarioEntity(
    val id: String,
    val viagemId: String,
    val sentido: String,
    val ordem: Int,
    val tipo: String,
    val nomeLocal: String?,
    val endereco: String?,
) {
    /**
     * Every construction checks this rule, so an instance with both fields null or blank throws
     * IllegalArgumentException.
     */
    init {
        // Whitespace-only text counts as empty, so "  " fails.
        require(!nomeLocal.isNullOrBlank() || !endereco.isNullOrBlank()) {
            "O itinerário exige ao menos 'nome_local' ou 'endereco' preenchido."
        }
    }
}
