/*
 * Click handler that sets the shared recuperarExclusoes flag to true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class RecuperarExclusoes(
    private val recuperarExclusoes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        recuperarExclusoes.value = true
    }
}
