/*
 * Holds three fixed composable labels for trip menu items. Each is a lambda drawing one Text, so
 * callers can pass it directly as a menu item's text slot.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rótulos dos itens do menu da viagem (cartão da agenda e "Mais opções" dos detalhes). */
internal object MenuViagemRascunhoRotulos {
    val cancelar: @Composable () -> Unit = { Text("Cancelar viagem") }
    val restaurar: @Composable () -> Unit = { Text("Restaurar viagem") }
    val excluir: @Composable () -> Unit = { Text("Excluir deste aparelho") }
}
