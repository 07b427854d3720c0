/*
 * Kinds of support attachment, each with a display label.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class TipoAnexoSuporte(val rotulo: String) {
    IMAGEM("Imagem"),
    AUDIO("Áudio")
}
