package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

/** Trecho do conteúdo da tela de configurações. */
internal class AvisoTesteVozChangeHandler(
    private val avisoTesteVoz: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each new value goes straight to definirAvisoVoz. Nothing is stored here.
     */
    override fun invoke(valor: String) {
        definirAvisoVoz(avisoTesteVoz, valor)
    }
}
