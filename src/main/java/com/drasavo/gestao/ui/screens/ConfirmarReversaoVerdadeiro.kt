/*
 * Callback that raises the flag asking the user to confirm a reversal.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

private class ConfirmarReversaoVerdadeiro(
    private val confirmarReversao: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmarReversao.value = true
    }
}
