/*
 * Stateless checks that callers run on raw local text before writing over it or acting on it: one
 * throws, one picks a profile, one falls back to an empty list.
 */
package com.drasavo.gestao.data.local

/**
 * Regras fail-closed para dados locais do aparelho.
 *
 * Conteúdo local ilegível bloqueia a gravação por cima dele ou é tratado
 * como falha/restrição.
 */
object ConfiguracaoLocalProtegida {
    /**
     * A null input passes. Any exception from decodificar becomes an IllegalStateException, so
     * this must run before the write it guards.
     */
    fun <T> exigirLeituraAntesDeSobrescrever(bruto: String?, decodificar: (String) -> T) {
        if (bruto == null) return
        try {
            decodificar(bruto)
        } catch (_: Exception) {
            error("Configuração local ilegível: gravação bloqueada para preservar os dados originais.")
        }
    }

    fun perfilSeguro(
        brutoPresente: Boolean,
        conteudoDecodificado: Boolean,
        perfilServidor: String?,
        perfilAnterior: String
    ): String {
        val servidorSeguro = perfilServidor?.trim().orEmpty()
        return when {
            // Examples: unreadable content with a blank server profile gives SEM_ACESSO.
            // Unreadable content with server "ADMIN" gives ADMIN. Readable content with a blank
            // server profile keeps perfilAnterior.
            brutoPresente && !conteudoDecodificado ->
                servidorSeguro.ifBlank { "SEM_ACESSO" }
            servidorSeguro.isNotBlank() -> servidorSeguro
            else -> perfilAnterior
        }
    }

    fun <T> lerListaExistenteSemElevar(
        bruto: String,
        decodificar: (String) -> List<T>
    ): List<T> = try {
        decodificar(bruto)
    } catch (_: Exception) {
        emptyList()
    }
}
