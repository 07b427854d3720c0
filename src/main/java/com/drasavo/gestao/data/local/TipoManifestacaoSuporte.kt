/*
 * Kinds of support request, each serializable with a display label.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class TipoManifestacaoSuporte(val rotulo: String) {
    PROBLEMA("Problema"),
    SUGESTAO("Sugestão de melhoria"),
    DUVIDA("Dúvida")
}
