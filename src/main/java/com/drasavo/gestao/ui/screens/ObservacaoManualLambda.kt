/*
 * Handles typed observation input by storing the text and marking its origin as manual.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class ObservacaoManualLambda(
    private val novaObservacaoTexto: MutableState<String>,
    private val origemUltimaEntradaObs: MutableState<String>
) : Function1<String, Unit> {

    override fun invoke(it: String) {
        // Text past 600 characters is dropped, so typing 650 characters keeps only the first 600.
        novaObservacaoTexto.value = it.take(600)
        origemUltimaEntradaObs.value = "MANUAL"
    }
}
