/*
 * Click handler object that opens a card's menu by setting its shared flag to true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AbrirMenuCard(
    private val menuAbertoCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuAbertoCard.value = true
    }
}
