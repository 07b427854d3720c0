package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirDetalhes(
    private val detalhes: androidx.compose.runtime.MutableState<ViagemEntity?>
) : Function1<ViagemEntity, Unit> {
    /**
     * The chosen trip replaces any earlier one. No other state changes.
     */
    override fun invoke(v: ViagemEntity) {
        detalhes.value = v
    }
}
