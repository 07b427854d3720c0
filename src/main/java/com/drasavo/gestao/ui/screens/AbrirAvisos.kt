package com.drasavo.gestao.ui.screens

internal class AbrirAvisos(
    private val telaAvisos: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Only opens the notices screen. Nothing else is reset or closed.
     */
    override fun invoke() {
        telaAvisos.value = true
    }
}
