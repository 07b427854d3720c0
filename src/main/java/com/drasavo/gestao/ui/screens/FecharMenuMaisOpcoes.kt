/*
 * Callback that hides the more-options menu by setting its shared flag to false.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharMenuMaisOpcoes(
    private val menuMaisOpcoes: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuMaisOpcoes.value = false
    }
}
