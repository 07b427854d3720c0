/*
 * A no-op function object: invoking it does nothing and returns Unit.
 */
package com.drasavo.gestao.ui.screens

object AssistenteMelTurAcaoVazia3 : () -> Unit {
    override fun invoke() {
        // Sem efeito.
    }
}
