package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Estado inicial do formulário: fechado. */
internal fun formAbertoInicial(): MutableState<Boolean> = mutableStateOf(false)
