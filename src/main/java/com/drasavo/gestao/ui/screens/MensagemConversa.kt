/*
 * Immutable value for one conversation message, with an id, a usuario flag and its text.
 */
package com.drasavo.gestao.ui.screens

internal data class MensagemConversa(
    val id: Int,
    val usuario: Boolean,
    val texto: String
)
