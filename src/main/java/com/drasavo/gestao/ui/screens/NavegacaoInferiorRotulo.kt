package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Rótulo de uma aba da navegação inferior; a aba atual fica em negrito. */
@Composable
private fun NavegacaoInferiorRotulo(
    atual: String,
    id: String,
    nome: String,
) {
    // Bold only when this tab's id matches the current id; every other tab stays Medium.
    val pesoFonte = if (atual == id) FontWeight.Bold else FontWeight.Medium
    // A single line with fixed line height keeps every label the same height.
    Text(
        text = nome,
        fontSize = 12.sp,
        fontWeight = pesoFonte,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
        maxLines = 1,
    )
}
