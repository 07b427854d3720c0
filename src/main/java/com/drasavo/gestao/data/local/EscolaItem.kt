package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class EscolaItem(
    val id: String,
    val nome: String,
    val logradouro: String = "",
    val numero: String = "",
    val bairro: String = "",
    val cidade: String = "",
    val estado: String = "RS",
    val telefone: String = "",
    /** Escola/ponto cadastrado manualmente pelo usuário. */
    val personalizada: Boolean = false,
    /**
     * Categoria (“tipo do ponto”): "escola" (padrão), "igreja" ou "turismo".
     */
    val categoria: String = "escola",
    /**
     * Código INEP.
     */
    val codigoInep: String = "",
    /**
     * Origem cadastral. Vazia = cadastro individual comum.
     */
    val fonte: String = "",
    /**
     * Dependência administrativa.
     */
    val dependencia: String = ""
) {
    /**
     * Blank parts are dropped. For example, street "Rua A", number "10", an empty district and
     * city "Porto Alegre" give "Rua A, 10 — Porto Alegre". If every part is blank, the result is
     * an empty string.
     */
    val enderecoCompleto: String
        get() = listOf(
            listOf(logradouro, numero).filter { it.isNotBlank() }.joinToString(", "),
            bairro, cidade
        ).filter { it.isNotBlank() }.joinToString(" — ")

    /**
     * The match ignores case. Any other value, including a blank one, is labelled "Escola".
     */
    val rotuloCategoria: String
        get() = when (categoria.lowercase()) {
            "turismo" -> "Ponto Turístico"
            "igreja" -> "Igreja"
            else -> "Escola"
        }
}
