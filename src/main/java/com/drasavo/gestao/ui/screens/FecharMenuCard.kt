/*
 * Click handler object that closes a card's menu by setting its shared flag to false.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharMenuCard(
    private val menuAbertoCard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuAbertoCard.value = false
    }
}
