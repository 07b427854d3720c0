/*
 * Draws a grey 15 sp notice, padded 16 dp on every side, saying no departure is registered for the
 * day. It has no receiver, so it fits any composable slot, not only Row-scoped ones.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val calendarioAvisoSemSaidas: @Composable () -> Unit = {
    Text(
        "Nenhuma saída cadastrada para este dia.",
        modifier = Modifier.padding(16.dp),
        color = Color(0xFF546E7A),
        fontSize = 15.sp
    )
}
