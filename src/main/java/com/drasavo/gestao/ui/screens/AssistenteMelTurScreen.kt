/*
 * Runs a chat screen where an assistant answers questions about trips and finances, either from
 * local data or through optional verified suspend lookups. AssistenteScreen builds per-trip query
 * records and a financial summary from the lists it receives. It keeps the conversation in
 * remembered MutableState holders and passes each submitted text to enviarAoAssistente. That
 * function picks one of three routes: a verified financial lookup, a verified agenda lookup, or a
 * local answer that may also produce a draft trip for onSalvarRascunho. While a lookup coroutine
 * runs, consultandoAgenda acts as a busy flag that blocks further sends and disables the input.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.assistente.AssistenteLocal
import com.drasavo.gestao.assistente.ContextoConversaAssistente
import com.drasavo.gestao.assistente.FinanceiroParaConsulta
import com.drasavo.gestao.assistente.LancamentoFinanceiroParaConsulta
import com.drasavo.gestao.assistente.SessaoCadastro
import com.drasavo.gestao.assistente.ViagemFinanceiraParaConsulta
import com.drasavo.gestao.assistente.ViagemParaConsulta
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.ContratoLocalParaResumo
import com.drasavo.gestao.domain.FinanceiroLocalSeguro
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.MovimentoFinanceiro
import com.drasavo.gestao.domain.ResumoViagem
import com.drasavo.gestao.domain.SinalizacaoAgenda
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import com.drasavo.gestao.ui.theme.VepcTokens
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Derived data (capacity, pending items, financial summary) is computed here, while every send
 * goes through the local enviar helper. The screen state passed to that helper is created once per
 * composition and reused across sends.
 */
@Composable
fun AssistenteScreen(
    viagens: List<ViagemEntity>,
    lancamentosLocais: List<LancamentoFinanceiroEntity>,
    textoInicial: String,
    gravando: Boolean,
    onVoltar: () -> Unit,
    onSalvarRascunho: (ViagemEntity) -> Unit,
    consultaAgendaVerificada: (suspend (String) -> String)? = null,
    consultaFinanceiraVerificada: (suspend (String) -> String)? = null,
    perfilUsuario: String? = "proprietario",
    escopoEmpresaResolvido: String? = null,
    sincronizadoComServidor: Boolean = false,
    contaLocal: String = ""
) {
    // System back calls onVoltar, the same callback the header's back action uses.
    BackHandler(onBack = onVoltar)
    // This context is what the complementary-record lookup inside consultas receives.
    val context = LocalContext.current.applicationContext
    // The field starts with textoInicial, but the LaunchedEffect below sends that text at once,
    // and sending clears the field.
    val entrada = remember { mutableStateOf(textoInicial) }
    // Non-null while the local assistant is running a registration dialogue. While it is set, both
    // verified routes in enviarAoAssistente are skipped.
    val sessao = remember { mutableStateOf<SessaoCadastro?>(null) }
    val contextoConversa = remember { mutableStateOf<ContextoConversaAssistente?>(null) }
    // The greeting takes id 0. Each later message gets the list size at append time as its id, so
    // the first user message is 1 and its reply is 2.
    val mensagens = remember {
        mutableStateOf(
            listOf(
                MensagemConversa(
                    id = 0,
                    usuario = false,
                    texto = "Olá! Posso responder em português natural sobre suas viagens, veículos ocupados ou livres, passageiros, pendências de conferência e resumo financeiro."
                )
            )
        )
    }
    val avisoVoz = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val escopo = rememberCoroutineScope()
    // This one busy flag covers both the financial and the agenda lookups.
    val consultandoAgenda = remember { mutableStateOf(false) }

    // Recomputed only when viagens changes. The result is read by trip id (sinalizacoes[v.id])
    // when pending items are built.
    val sinalizacoes = remember(viagens) {
        SinalizacaoAgenda.analisar(
            viagens.map {
                ResumoViagem(
                    it.id, it.dataSaida, it.horaSaida, it.dataRetorno, it.horaRetorno, it.veiculo,
                    it.tipoOperacao, it.situacao, it.dataFimServico, it.horaFimServico
                )
            }
        )
    }

    // Keyed on the trip list, the local account and the sync flag. Changing any of them rebuilds
    // every query record and rereads each record's complementary file.
    val consultas = remember(viagens, contaLocal, sincronizadoComServidor) {
        viagens.map { v ->
            // Ficha complementar da conta local; falhas de leitura são ignoradas
            val ficha = if (contaLocal.isNotBlank()) {
                runCatching {
                    ConfiguracaoEmpresaRepository.obterFichaComplementar(context, contaLocal, v.id)
                }.getOrNull()
            } else {
                null
            }
            // Without a complementary record, capacity is computed for one vehicle with an empty
            // custom description.
            val capacidade = ConfiguracaoEmpresaRepository.calcularCapacidadeLugares(
                v.veiculo,
                ficha?.quantidadeVeiculos ?: 1,
                ficha?.descricaoVeiculosCustom ?: ""
            )
            // With no record, the passenger count passed is null, while the vehicle count and
            // description use the same defaults as the capacity call.
            val alertaCapacidade = ConfiguracaoEmpresaRepository.validarCapacidadePassageiros(
                v.veiculo,
                ficha?.quantidadePassageiros,
                ficha?.quantidadeVeiculos ?: 1,
                ficha?.descricaoVeiculosCustom ?: ""
            )
            // The pending list merges agenda flags, the record's conference-pending value and the
            // capacity alert for this trip.
            val pendencias = AgendaRegras.identificarPendencias(
                ResumoViagem(
                    v.id, v.dataSaida, v.horaSaida, v.dataRetorno, v.horaRetorno, v.veiculo,
                    v.tipoOperacao, v.situacao, v.dataFimServico, v.horaFimServico
                ),
                v.clienteNome,
                v.origem,
                v.destino,
                sinalizacoes[v.id],
                ficha?.pendenciaConferencia,
                alertaCapacidade
            )
            // Every trip gets the screen-wide sync flag, which replaces the toConsulta default of
            // true.
            v.toConsulta(ficha?.quantidadePassageiros, capacidade, pendencias, sincronizadoComServidor)
        }
    }

    // Not wrapped in remember, so it is rebuilt on every recomposition, and so is
    // financeiroParaChat, which uses it.
    val contratosLocais = viagens.map { ContratoLocalParaResumo(it.situacao, it.tipoOperacao, it.valorCentavos) }

    val viagensFinanceiras = remember(viagens, sincronizadoComServidor) {
        viagens.map {
            ViagemFinanceiraParaConsulta(
                it.id, it.dataSaida, it.situacao, it.tipoOperacao, it.valorCentavos, sincronizadoComServidor
            )
        }
    }

    // A launch counts as a reversal when FinanceiroRegras.ehEstorno flags its description. The
    // same test is applied again to the summary movements below.
    val lancamentosConsulta = remember(lancamentosLocais, sincronizadoComServidor) {
        lancamentosLocais.map {
            LancamentoFinanceiroParaConsulta(
                it.id, it.viagemId, it.tipo, it.valorCentavos, it.dataLancamento, it.descricao,
                FinanceiroRegras.ehEstorno(it.descricao), sincronizadoComServidor
            )
        }
    }

    // Any exception while computing the summary leaves this null, and the assistant then receives
    // no financial data.
    val financeiroParaChat = runCatching {
        val contratado = FinanceiroLocalSeguro.contratado(contratosLocais)
        val resumo = FinanceiroRegras.calcular(
            contratado,
            lancamentosLocais.map {
                MovimentoFinanceiro(it.tipo, it.valorCentavos, FinanceiroRegras.ehEstorno(it.descricao))
            }
        )
        // A null perfilUsuario is passed on as an empty string.
        FinanceiroParaConsulta(
            resumo.recebidoCentavos,
            resumo.despesaCentavos,
            contratado,
            FinanceiroLocalSeguro.semValor(contratosLocais),
            viagensFinanceiras,
            lancamentosConsulta,
            perfilUsuario.orEmpty(),
            escopoEmpresaResolvido,
            sincronizadoComServidor
        )
    }.getOrNull()

    // Captures the values of the current composition. Called with no argument, it sends whatever
    // is in the input field.
    fun enviar(texto: String = entrada.value) = enviarAoAssistente(
        texto, gravando, consultaFinanceiraVerificada, escopo, consultas, financeiroParaChat, consultaAgendaVerificada,
        entrada, consultandoAgenda, avisoVoz, sessao, mensagens, contextoConversa, onSalvarRascunho, contaLocal
    )

    // Runs once on first composition and submits a non-blank initial text automatically.
    LaunchedEffect(Unit) {
        if (textoInicial.isNotBlank()) {
            enviar(textoInicial)
        }
    }
    // Keyed on the message count, so it fires on each append. It does not scroll while only the
    // greeting is shown.
    LaunchedEffect(mensagens.value.size) {
        if (mensagens.value.size > 1) listState.animateScrollToItem(mensagens.value.size)
    }

    Scaffold(
        containerColor = VepcTokens.FundoPadrao,
        topBar = { CabecalhoTela("Assistente", onVoltar) },
        bottomBar = {
            Column(
                Modifier
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Shown for as long as a verified lookup coroutine is running.
                if (consultandoAgenda.value) {
                    Text(
                        "Consultando dados da empresa e verificando sincronização...",
                        fontSize = 13.sp
                    )
                }

                // Disabled under the same conditions that make enviarAoAssistente return early,
                // recording or busy, apart from blank text.
                CampoMensagemVoz(
                    texto = entrada.value,
                    onTexto = { entrada.value = it },
                    onEnviar = { enviar(it) },
                    enabled = !gravando && !consultandoAgenda.value
                )
            }
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The list content receives the same state holders as enviar, so sends started from
            // the list share the busy flag and the message ids.
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                state = listState,
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = AssistenteLazyColumnContent(
                    escopoEmpresaResolvido, gravando, consultandoAgenda, consultaFinanceiraVerificada, escopo, consultas,
                    financeiroParaChat, consultaAgendaVerificada, entrada, avisoVoz, sessao, mensagens, contextoConversa, onSalvarRascunho
                )
            )
        }
    }
}

/**
 * With its defaults, a trip maps with no passenger count, no capacity, no pending items and is
 * marked as synced.
 */
private fun ViagemEntity.toConsulta(
    passageiros: Int? = null,
    capacidadeLugares: Int? = null,
    pendencias: List<String> = emptyList(),
    sincronizada: Boolean = true
) = ViagemParaConsulta(
    id, dataSaida, horaSaida, origem, destino, veiculo, situacao, clienteNome,
    dataRetorno, horaRetorno, valorCentavos, passageiros, capacidadeLugares, pendencias, sincronizada
)

/**
 * Forwards only six parameters, so the remaining ones take their defaults. That means no verified
 * lookups, the "proprietario" profile, unsynced data and an empty local account, which skips the
 * complementary-record reads and leaves drafts with an empty company id.
 */
@Deprecated(
    "Substituído por AssistenteScreen para generalização multiempresa",
    ReplaceWith("AssistenteScreen(...)")
)
@Composable
fun AssistenteMelTurScreen(
    viagens: List<ViagemEntity>,
    lancamentosLocais: List<LancamentoFinanceiroEntity>,
    textoInicial: String,
    gravando: Boolean,
    onVoltar: () -> Unit,
    onSalvarRascunho: (ViagemEntity) -> Unit
) {
    AssistenteScreen(
        viagens = viagens,
        lancamentosLocais = lancamentosLocais,
        textoInicial = textoInicial,
        gravando = gravando,
        onVoltar = onVoltar,
        onSalvarRascunho = onSalvarRascunho
    )
}

/**
 * Envia uma mensagem ao assistente (campo ou sugestão): consulta verificada do financeiro ou da
 * agenda quando cabe, senão a resposta local, que também conduz o rascunho de viagem.
 */
internal fun enviarAoAssistente(
    texto: String,
    gravando: Boolean,
    consultaFinanceiraVerificada: (suspend (String) -> String)?,
    escopo: CoroutineScope,
    consultas: List<ViagemParaConsulta>,
    financeiroParaChat: FinanceiroParaConsulta?,
    consultaAgendaVerificada: (suspend (String) -> String)?,
    entrada: MutableState<String>,
    consultandoAgenda: MutableState<Boolean>,
    avisoVoz: MutableState<String?>,
    sessao: MutableState<SessaoCadastro?>,
    mensagens: MutableState<List<MensagemConversa>>,
    contextoConversa: MutableState<ContextoConversaAssistente?>,
    onSalvarRascunho: (ViagemEntity) -> Unit,
    contaLocal: String = ""
) {
    // Outer whitespace is removed before the empty check and before the text is stored as a
    // message.
    val t = texto.trim()
    // A blank text, an active recording or a running lookup drops the send and leaves the input
    // field untouched.
    if (t.isEmpty() || gravando || consultandoAgenda.value) return
    entrada.value = ""
    avisoVoz.value = null
    // The keyword list below is matched against this normalized text. Any hit marks a trip-filter
    // question, which keeps the message away from both verified routes.
    val textoNormalizado = AssistenteLocal.normalizar(t)
    val temFiltroViagens = listOf(
        "destino", "passageiro", "quantos lugares", "essa data", "nessa data", "nesse dia", "nesta data",
        "dessa viagem", "nesta viagem", "desta semana", "dessa semana", "falta conferir", "sem horario",
        "pendente", "pendencia", "confirmadas", "situacao", "proxima viagem"
    ).any { textoNormalizado.contains(it) }
    // Financial route: there is no open session, no trip-filter keyword, a financial question or
    // intent is detected, the text is not a "create/book trip" command, and a lookup is available.
    // For example, "cadastrar viagem amanhã" never takes this route.
    if (sessao.value == null && !temFiltroViagens &&
        (AssistenteLocal.ehPerguntaFinanceira(textoNormalizado) || SinalizacaoAgendaFrota.extrairIntencaoFinanceira(t) != null) &&
        !Regex("""(?i)\b(cadastrar|agendar|reservar|criar|marcar)\s+viagem\b""").containsMatchIn(t) &&
        consultaFinanceiraVerificada != null
    ) {
        consultandoAgenda.value = true
        // With only the greeting present, the user message gets id 1 and the awaited reply gets id
        // 2.
        val idUsuario = mensagens.value.size
        mensagens.value = mensagens.value + MensagemConversa(idUsuario, true, t)
        // The reply is appended after the await by reading mensagens again, so the user message
        // added above is kept.
        escopo.launch {
            val resposta = try {
                consultaFinanceiraVerificada(t)
            } catch (cancelado: CancellationException) {
                throw cancelado
            } catch (erro: Exception) {
                val local = AssistenteLocal.responder(
                    mensagem = t,
                    sessao = null,
                    viagens = consultas,
                    financeiro = financeiroParaChat,
                    contextoConversa = contextoConversa.value
                )
                contextoConversa.value = local.contextoAtualizado ?: contextoConversa.value
                local.texto
            } finally {
                // Runs on success, failure and cancellation, so the input is always re-enabled.
                consultandoAgenda.value = false
            }
            mensagens.value = mensagens.value + MensagemConversa(idUsuario + 1, false, resposta)
        }
        return
    }
    // The local answer is always computed first, even when the agenda route follows, because its
    // text is the fallback there.
    val resposta = AssistenteLocal.responder(
        mensagem = t,
        sessao = sessao.value,
        viagens = consultas,
        financeiro = financeiroParaChat,
        contextoConversa = contextoConversa.value
    )
    // A null session in the response ends any registration dialogue in progress.
    sessao.value = resposta.sessao
    contextoConversa.value = resposta.contextoAtualizado ?: contextoConversa.value
    // Agenda route: only when no local trips are loaded, the text has a date token and an agenda
    // word, and it has no create/edit/cancel verb and is not historical. For example, "viagens dia
    // 10" with an empty trip list is sent to the verified lookup.
    if (
        sessao.value == null &&
        !temFiltroViagens &&
        consultas.isEmpty() &&
        consultaAgendaVerificada != null &&
        !AssistenteLocal.ehConsultaHistorica(t) &&
        SinalizacaoAgendaFrota.contemTokenDeData(t) &&
        Regex("""(?i)\b(viagem|viagens|agenda|disponibilidade|disponível|ocupado|ocupada)\b""").containsMatchIn(t) &&
        !Regex("""(?i)\b(cadastrar|agendar|reservar|criar|marcar|editar|alterar|cancelar)\b""").containsMatchIn(t)
    ) {
        consultandoAgenda.value = true
        val idUsuario = mensagens.value.size
        mensagens.value = mensagens.value + MensagemConversa(idUsuario, true, t)
        escopo.launch {
            val verificado = try {
                consultaAgendaVerificada(t)
            } catch (cancelado: CancellationException) {
                throw cancelado
            } catch (erro: Exception) {
                // The fallback reuses the local answer. The conversation context from that answer
                // was already stored before the launch.
                resposta.texto
            } finally {
                consultandoAgenda.value = false
            }
            mensagens.value = mensagens.value + MensagemConversa(idUsuario + 1, false, verificado)
        }
        return
    }
    // On the local route, the user message and the reply are appended together with consecutive
    // ids.
    val idUsuario = mensagens.value.size
    mensagens.value = mensagens.value +
        MensagemConversa(idUsuario, true, t) +
        MensagemConversa(idUsuario + 1, false, resposta.texto)
    // A draft from the chat always gets a new random id, the local account, no value, the "propria"
    // operation type and the "rascunho" state.
    resposta.novoRascunho?.let { d ->
        onSalvarRascunho(
            ViagemEntity(
                id = UUID.randomUUID().toString(),
                empresaId = contaLocal,
                clienteNome = d.cliente,
                origem = d.origem,
                destino = d.destino,
                dataSaida = d.data,
                horaSaida = d.hora,
                dataRetorno = d.dataRetorno,
                horaRetorno = d.horaRetorno,
                veiculo = d.veiculo,
                tipoOperacao = "propria",
                valorCentavos = null,
                situacao = "rascunho"
            )
        )
    }
}
