/*
 * A no-argument callback that writes its fixed itinerary point into the shared nullable
 * excluirPonto state when invoked.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.PontoItinerarioEntity

internal class DetalhesRascunhoExcluirPontoAction(
    private val ponto: PontoItinerarioEntity,
    private val excluirPonto: MutableState<PontoItinerarioEntity?>
) : () -> Unit {
    override fun invoke() {
        // Any point already held in excluirPonto is replaced.
        excluirPonto.value = ponto
    }
}
