/*
 * Each invocation returns a new MutableState holding an empty string, usable as a state
 * initializer.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BuscaInicial : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
