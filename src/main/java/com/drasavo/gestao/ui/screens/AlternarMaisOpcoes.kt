/*
 * Flips the Boolean state on each call, so true becomes false and false becomes true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

private fun alternarMaisOpcoes(maisOpcoesAbertas: MutableState<Boolean>) {
    maisOpcoesAbertas.value = !maisOpcoesAbertas.value
}
