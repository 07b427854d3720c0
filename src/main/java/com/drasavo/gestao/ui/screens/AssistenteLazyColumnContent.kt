/*
 * Builds the assistant screen's lazy list: one header item followed by one bubble per conversation
 * message. The class is itself a function of LazyListScope, so an instance can be passed directly
 * as a LazyColumn's content. Every state holder and callback it receives goes to the header
 * through AssistenteChipsItem. Of them, only mensagens is also read here, to lay out the bubbles.
 * A user message is right-aligned and drawn on the institutional colour, while any other message
 * is left-aligned on the card surface.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drasavo.gestao.assistente.ContextoConversaAssistente
import com.drasavo.gestao.assistente.FinanceiroParaConsulta
import com.drasavo.gestao.assistente.SessaoCadastro
import com.drasavo.gestao.assistente.ViagemParaConsulta
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.ui.theme.VepcTokens

import kotlinx.coroutines.CoroutineScope

/** Conteúdo da LazyColumn do assistente: o cabeçalho seguido das mensagens da conversa. */
internal class AssistenteLazyColumnContent(
    private val escopoEmpresaResolvido: String?,
    private val gravando: Boolean,
    private val consultandoAgenda: MutableState<Boolean>,
    private val consultaFinanceiraVerificada: (suspend (String) -> String)?,
    private val escopoConsulta: CoroutineScope,
    private val consultas: List<ViagemParaConsulta>,
    private val financeiroParaChat: FinanceiroParaConsulta?,
    private val consultaAgendaVerificada: (suspend (String) -> String)?,
    private val entrada: MutableState<String>,
    private val avisoVoz: MutableState<String?>,
    private val sessao: MutableState<SessaoCadastro?>,
    private val mensagens: MutableState<List<MensagemConversa>>,
    private val contextoConversa: MutableState<ContextoConversaAssistente?>,
    private val onSalvarRascunho: (ViagemEntity) -> Unit
) : (LazyListScope) -> Unit {

    /**
     * Runs inside the LazyColumn builder, and the order of the calls sets the on-screen order: the
     * header always comes first, then the messages.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            // Builds the header object with the full state and then calls it at once with the item
            // scope, so the header renders inside this single unkeyed item.
            AssistenteChipsItem(
                escopoEmpresaResolvido,
                gravando,
                consultandoAgenda,
                consultaFinanceiraVerificada,
                escopoConsulta,
                consultas,
                financeiroParaChat,
                consultaAgendaVerificada,
                entrada,
                avisoVoz,
                sessao,
                mensagens,
                contextoConversa,
                onSalvarRascunho
            )(this)
        }
        // Reading the state inside the builder ties the list to the current message list.
        // Assigning a new list rebuilds the items.
        val list = mensagens.value
        // Each key comes from MensagemIdSelector, which keeps each message's item identity across
        // updates. LazyColumn requires these keys to be unique.
        lazyColumn.items(
            items = list,
            key = MensagemIdSelector
        ) { m ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (m.usuario) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // widthIn runs before fillMaxWidth, so the fraction applies to the already capped
                // width. On an 800dp row, a user bubble gets 504dp (0.9 × 560) and an assistant
                // bubble gets 560dp. On a 400dp row, the widths are 360dp and 400dp.
                Surface(
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth(fraction = if (m.usuario) 0.9f else 1f),
                    shape = RoundedCornerShape(16.dp),
                    color = if (m.usuario) {
                        VepcTokens.AzulInstitucional
                    } else {
                        VepcTokens.SuperficieCard
                    }
                ) {
                    // MensagemTextoContent returns a composable that is invoked immediately to
                    // draw this message's text inside the bubble.
                    MensagemTextoContent(m)()
                }
            }
        }
    }
}
