/*
 * Reads a stored list through a caller-supplied decoder, returning an empty list only when the key
 * is absent and no raw value exists.
 */
package com.drasavo.gestao.data.local

object PersistenciaCatalogoLocalSegura {

    class CatalogoCorrompidoException : IllegalStateException(
        "Cadastro de locais salvo neste aparelho está ilegível. Nada foi apagado; preserve os dados e solicite recuperação."
    )

    fun <T> ler(
        existeChave: Boolean,
        raw: String?,
        decodificar: (String) -> List<T>
    ): List<T> {
        if (!existeChave) {
            if (raw != null) throw CatalogoCorrompidoException()
            return emptyList()
        }
        /**
         * A present key with blank or null text, or any decoder exception, becomes
         * CatalogoCorrompidoException.
         */
        if (raw.isNullOrBlank()) throw CatalogoCorrompidoException()
        return try {
            decodificar(raw)
        } catch (_: Exception) {
            throw CatalogoCorrompidoException()
        }
    }
}
