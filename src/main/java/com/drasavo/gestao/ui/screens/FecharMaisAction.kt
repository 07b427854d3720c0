/*
 * Returns a callback that hides telaMais and clears secaoConfigInicial in the same step.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun onFecharMais(
    telaMais: MutableState<Boolean>,
    secaoConfigInicial: MutableState<SecaoConfiguracao?>
): () -> Unit = {
    telaMais.value = false
    secaoConfigInicial.value = null
}
