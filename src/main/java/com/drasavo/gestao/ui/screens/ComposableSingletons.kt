package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rótulos do menu do cartão de viagem ([MenuViagemRascunho]). */
internal object ComposableSingletons {
    val lambda55: @Composable () -> Unit = { Text("Cancelar viagem") }
    val lambda56: @Composable () -> Unit = { Text("Restaurar viagem") }
    val lambda57: @Composable () -> Unit = { Text("Excluir da agenda") }
}
