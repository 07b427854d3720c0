/*
 * Handler that hides the Mais screen, clears the preselected configuration section and shows the
 * notices screen through three shared Compose states.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AbrirAvisos(
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val telaAvisos: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        telaMais.value = false
        secaoConfigInicial.value = null
        telaAvisos.value = true
    }
}
