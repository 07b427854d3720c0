/*
 * Checks that a stored list still decodes, throwing DadosSuporteCorrompidosException on an orphan
 * value, blank text or decoder failure.
 */
package com.drasavo.gestao.data.local

internal object PersistenciaSuporteLocalSegura {

    class DadosSuporteCorrompidosException : IllegalStateException(
        "Registros locais da Central de Ajuda ilegíveis; a gravação foi bloqueada para preservar o conteúdo."
    )

    fun <T> validarRegistroDeLista(
        existeChave: Boolean,
        bruto: String?,
        decodificar: (String) -> List<T>
    ) {
        if (!existeChave) {
            if (bruto != null) throw DadosSuporteCorrompidosException()
            return
        }
        if (bruto.isNullOrBlank()) throw DadosSuporteCorrompidosException()
        try {
            // The decoded list is discarded; only whether decoding throws matters.
            decodificar(bruto)
        } catch (_: Exception) {
            throw DadosSuporteCorrompidosException()
        }
    }
}
