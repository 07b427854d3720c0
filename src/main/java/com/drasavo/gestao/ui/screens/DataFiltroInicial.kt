/*
 * Builds the date filter's starting state as null, which the filter label shows as "no date
 * chosen".
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DataFiltroInicial : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(null)
}
