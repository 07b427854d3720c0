/*
 * Caches the first valid, locally saved result so repeat calls reuse it until concluir clears it.
 */
package com.drasavo.gestao.data.local

class RegistroFormularioSuporte {
    var resultadoRegistrado: ResultadoOperacaoSuporte? = null
        private set

    suspend fun obterOuRegistrar(
        registrar: suspend () -> ResultadoOperacaoSuporte
    ): ResultadoOperacaoSuporte {
        resultadoRegistrado?.let { return it }
        val resultado = registrar()
        // Invalid or unsaved results stay uncached, so the next call retries registrar.
        if (resultado.valido && resultado.salvoLocalmente) {
            resultadoRegistrado = resultado
        }
        return resultado
    }

    fun concluir(limparRascunho: () -> Unit) {
        limparRascunho()
        resultadoRegistrado = null
    }
}
