package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only sets the confirmation flag; no reversal happens here.
 */
internal fun onSolicitarReversao(confirmarReversao: MutableState<Boolean>): () -> Unit = { confirmarReversao.value = true }
