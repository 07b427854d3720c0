/*
 * Renders the contents of a row that leads to deleted and cancelled trips. The row holds a small
 * delete icon, a gap, and a label with the count passed in at construction.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("unused")
internal class ExcluidasOuCanceladasIconRow(private val totalExcluidasOuCanceladas: Int) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Viagens excluídas e canceladas ($totalExcluidasOuCanceladas) • Consultar / Restaurar",
            fontSize = 14.sp
        )
    }
}
