/*
 * Serves as WhatsAppConfigScreen's default onDescartarRascunho, ignoring the draft id.
 */
package com.drasavo.gestao.ui.screens

/**
 * Callback that discards every string it receives and has no effect.
 */
internal class WhatsAppDescartarRascunhoSemAcao : Function1<String, Unit> {
    override fun invoke(it: String) { }
}
