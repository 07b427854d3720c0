/*
 * A no-argument callback that writes its fixed itinerary point into the shared nullable
 * editarPonto state when invoked.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.PontoItinerarioEntity

internal class DetalhesRascunhoEditarPontoAction(
    private val ponto: PontoItinerarioEntity,
    private val editarPonto: MutableState<PontoItinerarioEntity?>
) : () -> Unit {
    override fun invoke() {
        // Setting the same point again stores an equal value.
        editarPonto.value = ponto
    }
}
