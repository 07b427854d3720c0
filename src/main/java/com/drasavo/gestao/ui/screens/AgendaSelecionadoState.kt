package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.drasavo.gestao.data.model.ViagemEntity

/** Estado inicial da seleção: nenhuma viagem. */
internal fun selecionadoInicial(): MutableState<ViagemEntity?> = mutableStateOf(null)
