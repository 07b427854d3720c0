/*
 * Handler that puts a trip into the shared detalhes state. The trip is either passed on each call,
 * or fixed at construction together with an error state to clear.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirDetalhes(
    private val detalhes: androidx.compose.runtime.MutableState<ViagemEntity?>
) : Function1<ViagemEntity, Unit>, () -> Unit {
    /**
     * Set only by the secondary constructor; with the primary one, invoke() writes null to
     * detalhes.
     */
    private var v: ViagemEntity? = null
    private var erro: MutableState<String?>? = null

    constructor(
        v: ViagemEntity,
        detalhes: MutableState<ViagemEntity?>,
        erro: MutableState<String?>,
    ) : this(detalhes) {
        this.v = v
        this.erro = erro
    }

    override fun invoke(v: ViagemEntity) {
        detalhes.value = v
    }

    override fun invoke() {
        detalhes.value = v
        erro?.value = null
    }
}
