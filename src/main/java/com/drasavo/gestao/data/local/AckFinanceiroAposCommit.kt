/*
 * Runs a suspending transaction, then passes its result to a durable-confirmation predicate; if
 * that returns false, IllegalStateException is thrown instead of returning.
 */
package com.drasavo.gestao.data.local

object AckFinanceiroAposCommit {
    suspend fun <T> executar(
        transacao: suspend () -> T,
        confirmarDuravelmente: (T) -> Boolean,
    ): T {
        val resultado = transacao()
        check(confirmarDuravelmente(resultado)) {
            "Confirmacao financeira nao persistida; manter pendente e reconciliar."
        }
        return resultado
    }
}
