/*
 * Click handler that stores its trip in shared state as the trip chosen for sharing, leaving any
 * menu flag untouched.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class CompartilharViagem(
    private val v: ViagemEntity,
    private val viagemParaCompartilhar: MutableState<ViagemEntity?>,
) : () -> Unit {
    override fun invoke() {
        viagemParaCompartilhar.value = v
    }
}
