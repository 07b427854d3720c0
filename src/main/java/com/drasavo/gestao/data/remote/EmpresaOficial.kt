/*
 * Serializable company record holding an id and a name.
 */
package com.drasavo.gestao.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmpresaOficial(
    val id: String,
    val nome: String,
)
