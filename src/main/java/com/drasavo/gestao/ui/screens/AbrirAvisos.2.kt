package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

private class AbrirAvisos(
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val telaAvisos: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the Mais screen and clears its chosen section before the avisos screen shows.
     */
    override fun invoke() {
        telaMais.value = false
        secaoConfigInicial.value = null
        telaAvisos.value = true
    }
}
