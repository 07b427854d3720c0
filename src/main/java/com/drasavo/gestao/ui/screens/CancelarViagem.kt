/*
 * Click handler that closes the card menu, then marks its trip as the one pending cancellation in
 * shared state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class CancelarViagem(
    private val v: ViagemEntity,
    private val menuAbertoCard: MutableState<Boolean>,
    private val viagemParaCancelar: MutableState<ViagemEntity?>,
) : () -> Unit {
    override fun invoke() {
        menuAbertoCard.value = false
        viagemParaCancelar.value = v
    }
}
