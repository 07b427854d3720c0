/*
 * Serves as WhatsAppConfigScreen's default onConfirmarRascunho, ignoring the draft id.
 */
package com.drasavo.gestao.ui.screens

/**
 * Callback that ignores its argument; invoking it changes no state.
 */
internal class WhatsAppConfirmarRascunhoSemAcao : Function1<String, Unit> {
    override fun invoke(it: String) { }
}
