/*
 * Acts as a callback that overwrites the voice notice state with each string it receives.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AvisoVozObservacaoLambda(
    private val avisoVozObs: MutableState<String?>
) : Function1<String, Unit> {

    override fun invoke(it: String) {
        avisoVozObs.value = it
    }
}
