/*
 * Holds one parsed chat message; the audio flag defaults to false and the optional audio and
 * attachment fields default to null.
 */
package com.drasavo.gestao.domain.whatsapp

import java.time.LocalDateTime

data class MensagemWhatsApp(
    val id: String,
    val dataHora: LocalDateTime,
    val remetente: String,
    val texto: String,
    val ehAudio: Boolean = false,
    val transcricaoAudio: String? = null,
    val nomeAnexo: String? = null
)
