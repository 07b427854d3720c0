/*
 * Dismisses the draft confirmation by setting the pending draft to null through
 * setRascunhoParaConfirmar.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

internal class FecharConfirmacaoRascunho(private val rascunhoParaConfirmar: MutableState<ViagemEntity?>) : () -> Unit {
    override fun invoke() {
        setRascunhoParaConfirmar(rascunhoParaConfirmar, null)
    }
}
