package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

/** Trecho do conteúdo da tela de configurações. */
internal class TextoTesteVozChangeHandler(
    private val textoTesteVoz: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each new value goes straight to definirTextoVoz. Nothing is stored here.
     */
    override fun invoke(valor: String) {
        definirTextoVoz(textoTesteVoz, valor)
    }
}
