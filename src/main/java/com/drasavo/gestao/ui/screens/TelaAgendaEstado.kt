package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Estado inicial da tela da Agenda: fechada. */
fun telaAgendaInicial(): MutableState<Boolean> = mutableStateOf(false)
