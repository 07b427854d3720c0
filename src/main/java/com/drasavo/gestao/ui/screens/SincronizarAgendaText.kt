/*
 * Button label that reads the shared sync flag, showing a progress message while syncing with the
 * server and the sync action otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class SincronizarAgendaText(private val sincronizandoServidor: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (sincronizandoServidor.value) "Sincronizando com o servidor..." else "Sincronizar agenda",
            fontSize = 14.sp
        )
    }
}
