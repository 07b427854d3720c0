/*
 * A callback that passes the first 600 characters of each input, or all of shorter input, to
 * definirTextoEdicaoObs.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class LimitarTextoObservacao(
    private val textoEdicaoObs: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        definirTextoEdicaoObs(textoEdicaoObs, it.take(600))
    }
}
