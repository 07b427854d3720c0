/*
 * Draws the sync-status badge text from statusSinc.rotulo, with fixed padding, colour and 12sp
 * medium weight. The caller wraps it in a Surface that supplies the background.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.local.StatusSincronizacaoViagem

@Composable
internal fun StatusSincronizacaoLabel(statusSinc: StatusSincronizacaoViagem) {
    // The 8dp by 4dp padding matches the situation badge's text, so the two badges share the same
    // inner spacing.
    Text(
        text = statusSinc.rotulo,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color(0xFF0E4F9E),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
