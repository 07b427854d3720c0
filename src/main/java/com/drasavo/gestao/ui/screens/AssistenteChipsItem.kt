/*
 * Builds the assistant's header item for a lazy list: a lightly tinted banner with the resolved
 * company scope, then a wrapping row of six fixed suggested questions shown as chips. Each chip's
 * click handler is an AssistenteChipAcao. It receives its own question plus the same state holders
 * and query callbacks given to AssistenteChipsItem, and forwards all of them to
 * enviarAoAssistente. Every class here implements a function type, so an instance can be passed
 * straight to Compose wherever a content or click lambda is expected.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.assistente.ContextoConversaAssistente
import com.drasavo.gestao.assistente.FinanceiroParaConsulta
import com.drasavo.gestao.assistente.SessaoCadastro
import com.drasavo.gestao.assistente.ViagemParaConsulta
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.ui.theme.VepcTokens

import kotlinx.coroutines.CoroutineScope

/**
 * gravando is a plain value fixed when the item is built, while consultandoAgendaState is a state
 * holder read during composition. A query starting or finishing therefore recomposes the chips
 * without rebuilding this object.
 */
internal class AssistenteChipsItem(
    private val escopoEmpresaResolvido: String?,
    private val gravando: Boolean,
    private val consultandoAgendaState: MutableState<Boolean>,
    private val consultaFinanceiraVerificada: (suspend (String) -> String)?,
    private val escopoConsulta: CoroutineScope,
    private val consultas: List<ViagemParaConsulta>,
    private val financeiroParaChat: FinanceiroParaConsulta?,
    private val consultaAgendaVerificada: (suspend (String) -> String)?,
    private val entradaState: MutableState<String>,
    private val avisoVozState: MutableState<String?>,
    private val sessaoState: MutableState<SessaoCadastro?>,
    private val mensagensState: MutableState<List<MensagemConversa>>,
    private val contextoConversaState: MutableState<ContextoConversaAssistente?>,
    private val onSalvarRascunho: (ViagemEntity) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * FlowRow carries the ExperimentalLayoutApi marker, which is why the opt-in is needed here.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The content lambda builds an AssistenteBannerContent and invokes it at once, so the
            // text is composed inside the Surface's 12dp rounded, 6% alpha institutional blue
            // background.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = VepcTokens.AzulInstitucional.copy(alpha = 0.06f),
                content = { AssistenteBannerContent(escopoEmpresaResolvido)() },
            )

            // Suggested questions, disabled while recording or while a query is running
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // List order is chip order, and the row wraps onto further lines when the chips
                // don't fit the width, with 6dp gaps both ways. Each question gets its own
                // AssistenteChipAcao built with identical shared state, so the only thing that
                // differs between chips is the text they send.
                listOf(
                    "Tem viagem amanhã?",
                    "Qual a próxima viagem?",
                    "Me mostra as viagens desta semana.",
                    "Quais viagens estão pendentes?",
                    "Tem viagem sem horário?",
                    "Qual o resumo financeiro?",
                ).forEach { pergunta ->
                    AssistChip(
                        onClick = AssistenteChipAcao(
                            pergunta = pergunta,
                            gravando = gravando,
                            consultaFinanceiraVerificada = consultaFinanceiraVerificada,
                            escopoConsulta = escopoConsulta,
                            consultas = consultas,
                            financeiroParaChat = financeiroParaChat,
                            consultaAgendaVerificada = consultaAgendaVerificada,
                            entradaState = entradaState,
                            consultandoAgendaState = consultandoAgendaState,
                            avisoVozState = avisoVozState,
                            sessaoState = sessaoState,
                            mensagensState = mensagensState,
                            contextoConversaState = contextoConversaState,
                            onSalvarRascunho = onSalvarRascunho,
                        ),
                        label = { AssistenteChipRotulo(pergunta)() },
                        enabled = !gravando && !consultandoAgendaState.value,
                    )
                }
            }
        }
    }
}

/** Faixa com o escopo da empresa consultada. */
internal class AssistenteBannerContent(private val escopoEmpresaResolvido: String?) : @Composable () -> Unit {
    /**
     * A null scope is shown as empty text, yet the 10dp padding still gives the banner some
     * height.
     */
    @Composable
    override fun invoke() {
        Text(escopoEmpresaResolvido.orEmpty(), Modifier.padding(10.dp), fontSize = 13.sp)
    }
}

/** Rótulo da sugestão: a própria pergunta. */
internal class AssistenteChipRotulo(private val pergunta: String) : @Composable () -> Unit {
    /**
     * The chip label is exactly the question text that a click on the chip sends.
     */
    @Composable
    override fun invoke() {
        Text(pergunta)
    }
}

/** Toque numa sugestão: envia a pergunta como se tivesse sido digitada. */
internal class AssistenteChipAcao(
    private val pergunta: String,
    private val gravando: Boolean,
    private val consultaFinanceiraVerificada: (suspend (String) -> String)?,
    private val escopoConsulta: CoroutineScope,
    private val consultas: List<ViagemParaConsulta>,
    private val financeiroParaChat: FinanceiroParaConsulta?,
    private val consultaAgendaVerificada: (suspend (String) -> String)?,
    private val entradaState: MutableState<String>,
    private val consultandoAgendaState: MutableState<Boolean>,
    private val avisoVozState: MutableState<String?>,
    private val sessaoState: MutableState<SessaoCadastro?>,
    private val mensagensState: MutableState<List<MensagemConversa>>,
    private val contextoConversaState: MutableState<ContextoConversaAssistente?>,
    private val onSalvarRascunho: (ViagemEntity) -> Unit,
) : () -> Unit {
    /**
     * Arguments are positional, so they must follow enviarAoAssistente's parameter order, which
     * here puts consultandoAgendaState after entradaState. The two query callbacks share one type,
     * so swapping them would still compile but route each question to the other callback.
     */
    override fun invoke() = enviarAoAssistente(
        pergunta, gravando, consultaFinanceiraVerificada, escopoConsulta, consultas, financeiroParaChat, consultaAgendaVerificada,
        entradaState, consultandoAgendaState, avisoVozState, sessaoState, mensagensState, contextoConversaState, onSalvarRascunho
    )
}
