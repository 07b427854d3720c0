/*
 * Wraps one trip and the open callback as a no-argument action, so invoking it hands that fixed
 * trip on.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

internal class CalendarioAbrirViagem(
    private val onAbrirViagem: (ViagemEntity) -> Unit,
    private val viagem: ViagemEntity
) : () -> Unit {
    override fun invoke() {
        onAbrirViagem(viagem)
    }
}
