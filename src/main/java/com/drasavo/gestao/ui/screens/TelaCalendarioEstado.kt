package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Estado inicial da tela do calendário: fechada. */
fun telaCalendarioInicial(): MutableState<Boolean> = mutableStateOf(false)
