/*
 * Callback that shows the more-options menu by setting its shared flag to true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AbrirMenuMaisOpcoes(
    private val menuMaisOpcoes: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuMaisOpcoes.value = true
    }
}
