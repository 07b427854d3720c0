/*
 * One chat message for the UI: author flag, text, optional status and financial reliability, trips
 * found, and a server-sync flag. Every field except id, author and text has a default.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.domain.NivelConfiabilidadeFinanceira
import com.drasavo.gestao.domain.StatusRespostaChat
import com.drasavo.gestao.domain.ViagemOperacional

data class MensagemChatIaUi(val id: String, val autorUsuario: Boolean, val texto: String, val statusConsulta: StatusRespostaChat? = null, val confiabilidadeFinanceira: NivelConfiabilidadeFinanceira? = null, val viagensEncontradas: List<ViagemOperacional> = emptyList(), val sincronizadoComServidor: Boolean = false)
