package com.drasavo.gestao.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Restaura o som de clique da view ao sair da composição. */
class VozInlineRestauraSom(
    private val viewVoz: View,
    private val somAnterior: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        viewVoz.isSoundEffectsEnabled = somAnterior
    }
}
