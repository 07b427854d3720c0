/*
 * Click handler that asks for exit confirmation, ignored while gravando is true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmarSaidaAction(private val gravando: MutableState<Boolean>, private val confirmarSaidaFormulario: MutableState<Boolean>) : () -> Unit {
    /**
     * Only ever sets the flag and never clears it.
     */
    override fun invoke() { if (!gravando.value) confirmarSaidaFormulario.value = true }
}
