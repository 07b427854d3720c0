/*
 * Shows an operation's display name inside a row, with a bullet prefix when op equals the current
 * operacao value.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.rotuloOperacao(op: String, operacao: MutableState<String>) {
    // Reading operacao.value here makes the label recompose when the selection changes; with op
    // "X" selected, only the "X" label gets the prefix.
    Text(
        (if (operacao.value == op) "● " else "") + nomeOperacao(op),
        fontSize = 14.sp
    )
}
