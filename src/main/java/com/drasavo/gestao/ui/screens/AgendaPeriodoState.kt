package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Estado inicial do filtro de período. */
internal fun periodoInicial(): MutableState<String> = mutableStateOf("Todas")
