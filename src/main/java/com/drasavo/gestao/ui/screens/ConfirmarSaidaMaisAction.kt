/*
 * Returns a callback whose only effect is setting confirmarSaidaMais to true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun onSolicitarSaidaMais(confirmarSaidaMais: MutableState<Boolean>): () -> Unit = { confirmarSaidaMais.value = true }
