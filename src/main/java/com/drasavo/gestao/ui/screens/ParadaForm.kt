/*
 * Serializable form value whose endereco defaults to an empty string.
 */
package com.drasavo.gestao.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class ParadaForm(
    val nome: String,
    val endereco: String = ""
)
