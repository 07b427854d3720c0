/*
 * Callback that records whether the edited school should also be saved to the catalog.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class SalvarEscolaPersonalizadaSetter(private val salvarEscolaPersonalizadaCheck: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        salvarEscolaPersonalizadaCheck.value = v
    }
}
