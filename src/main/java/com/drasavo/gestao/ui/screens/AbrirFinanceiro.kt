/*
 * Handler that gates the finance screen on the plan flag. When it is allowed, it opens the screen
 * and clears the shared error; otherwise it only sets the error message.
 */
package com.drasavo.gestao.ui.screens

internal class AbrirFinanceiro(
    private val podeFinanceiroBeta: Boolean,
    private val telaFinanceiro: androidx.compose.runtime.MutableState<Boolean>,
    private val erro: androidx.compose.runtime.MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        if (podeFinanceiroBeta) {
            telaFinanceiro.value = true
            erro.value = null
        } else {
            erro.value = "Financeiro não incluído no plano desta empresa."
        }
    }
}
