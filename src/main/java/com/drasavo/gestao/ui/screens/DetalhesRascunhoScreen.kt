/*
 * Shows a draft trip in full and lets the user edit it: partner-handoff notice, route,
 * complementary sheet, financial entries with reversals, outbound and return itinerary points,
 * observations, sharing and duplication. The screen keeps its data in MutableState holders
 * remembered per trip id and hands them to top-level helpers (guardarPonto, trocarOrdem,
 * registrarLancamento), so those helpers can write and then refresh the UI. Each write helper
 * writes on Dispatchers.IO and then calls atualizar, which reloads points and entries from the
 * database and observations from SharedPreferences. One shared trabalhando flag serialises writes:
 * each write helper returns at once while it is true, sets it before launching its coroutine and
 * clears it in a finally block. parseUiError turns raw error text into a short message that can be
 * shown to the user.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.ViagemDao
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.CategoriaObservacao
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.EdicaoLocalSegura
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz
import com.drasavo.gestao.domain.ValorContrato
import com.drasavo.gestao.domain.whatsapp.TipoOperacaoWhatsApp
import com.drasavo.gestao.ui.theme.VepcTokens
import com.drasavo.gestao.util.CompartilhamentoViagem
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Draft-trip detail screen. Almost every piece of state is remembered with viagem.id as a key, so
 * opening another trip resets forms, dialogs and loaded lists. The trip itself also resets when
 * the caller passes a copy with a new atualizadoEm. Navigation callbacks, both the top-bar arrow
 * and the system back, receive the locally held trip rather than the original parameter, so the
 * caller sees the edits made here.
 */
@Composable
fun DetalhesRascunhoScreen(
    database: AppDatabase,
    empresaId: String,
    perfil: String,
    opcoesEmbarque: List<String>,
    opcoesDestino: List<String>,
    viagem: ViagemEntity,
    pontoInicialSelecionadoId: String? = null,
    itemObservacaoSelecionadoId: String = "",
    fichaComplementarInicial: FichaComplementarViagem? = null,
    onFichaComplementarChange: (FichaComplementarViagem?) -> Unit = {},
    permitirExclusaoRascunho: Boolean = true,
    onSalvarRegistroInicial: (String, String) -> Unit = { _, _ -> },
    onBack: (ViagemEntity) -> Unit,
    onViagemAtualizada: (ViagemEntity) -> Unit = {},
    onPedirSugestaoFaturamento: (ViagemEntity, List<String>, List<String>, List<PontoItinerarioEntity>) -> Unit = { _, _, _, _ -> },
    onFinalizarOperacaoCompleta: (ViagemEntity, List<String>, List<String>, List<PontoItinerarioEntity>) -> Unit,
    uidAutenticado: String = "",
    empresaServidorEsperada: String = "",
    estornoInicialId: String = "",
    onConfirmarViagem: ((ViagemEntity) -> Unit)? = null,
    confirmandoViagem: Boolean = false,
    acaoCancelar: (() -> Unit)? = null,
    acaoExcluir: (() -> Unit)? = null,
    acaoConcluir: (() -> Unit)? = null,
    onEditar: () -> Unit,
    nomeEmpresa: String? = null
) {
    val contexto = LocalContext.current
    // Observations and change history live in this company-scoped SharedPreferences, not in the
    // database; it is rebuilt only when empresaId changes.
    val preferences = remember(empresaId) { ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(contexto, empresaId) }
    // Keyed on atualizadoEm as well as id: when the caller hands in a newer copy of the same trip,
    // the local state starts again from that copy.
    val viagemState = remember(viagem.id, viagem.atualizadoEm) { mutableStateOf(viagem) }
    var viagemAtual by viagemState
    val propostaEdicaoVoz = remember(viagem.id) { mutableStateOf<PropostaEdicaoVoz?>(null) }
    val idaState = remember(viagem.id) { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    var pontosIda by idaState
    val retornoState = remember(viagem.id) { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    var pontosVolta by retornoState
    val lancamentosState = remember(viagem.id) { mutableStateOf<List<LancamentoFinanceiroEntity>>(emptyList()) }
    var lancamentos by lancamentosState
    val observacoesState = remember(viagem.id) { mutableStateOf<List<ItemObservacaoInteligente>>(emptyList()) }
    var observacoes by observacoesState
    // Sheet source in priority order: the caller's sheet, then the one stored for this company and
    // trip, then an empty sheet for the trip id. It is recomputed when the caller's sheet object
    // changes.
    val fichaState = remember(viagem.id, fichaComplementarInicial) {
        mutableStateOf(fichaComplementarInicial ?: ConfiguracaoEmpresaRepository.obterFichaComplementar(contexto, empresaId, viagem.id) ?: FichaComplementarViagem(viagem.id))
    }
    var fichaComplementar by fichaState
    var carregando by remember(viagem.id) { mutableStateOf(true) }
    var textoBusca by remember(viagem.id) { mutableStateOf("") }
    // Filter label that starts on the show-everything option; the search text starts empty.
    var textoFiltro by remember(viagem.id) { mutableStateOf("Todas as observações") }
    val exibirEdicaoFicha = remember(viagem.id) { mutableStateOf(false) }
    var textoDadosRodoviarios by remember(viagem.id) { mutableStateOf("") }
    var textoAcompanhante by remember(viagem.id) { mutableStateOf("") }
    var integrantesSelecionados by remember(viagem.id) { mutableStateOf<Set<String>>(emptySet()) }

    // Local wrapper that binds this screen's own state holders, so the effects below can reload
    // with no arguments.
    suspend fun atualizar() = atualizar(database, preferences, empresaId, viagemState, idaState, retornoState, lancamentosState, observacoesState)

    // Binds the screen's preferences and states to the top-level history writer, leaving only the
    // description to pass.
    fun registrarAlteracaoNoHistorico(descricao: String) = registrarAlteracaoNoHistorico(preferences, empresaId, viagemState, observacoesState, descricao)

    // Reload runs on first show and again whenever the trip id, the company or the trip's
    // atualizadoEm changes. A save that puts a trip with a new atualizadoEm into viagemState
    // therefore triggers a fresh reload. Restarting the effect cancels a reload still in flight.
    LaunchedEffect(viagemAtual.id, empresaId, viagemAtual.atualizadoEm) {
        carregando = true
        atualizar()
        carregando = false
    }

    // Reports every sheet value to the caller, including the initial one on first composition, so
    // the caller can hold on to unsaved sheet edits.
    LaunchedEffect(fichaComplementar) {
        onFichaComplementarChange(fichaComplementar)
    }

    // System back goes through the same path as the header arrow, handing over the current local
    // trip.
    BackHandler {
        onBack(viagemAtual)
    }

    var exibirModalPonto by remember(viagem.id) { mutableStateOf(false) }
    // Seeded once per trip id from the point lists as they stand at that composition; ordering
    // puts outbound points first, then by ordem.
    var pontoSelecionado by remember(viagem.id) { mutableStateOf(ordenarPontosPorSentidoEOrdem(pontosIda + pontosVolta).firstOrNull()) }
    val exibirModalLancamento = remember(viagem.id) { mutableStateOf(false) }
    // The entry picked on the Caixa screen opens the reversal dialog once its trip's entries load.
    val lancamentoParaEstorno = remember(viagem.id) { mutableStateOf<LancamentoFinanceiroEntity?>(null) }
    // Text of the reversal reason typed into the reversal dialog.
    val motivoEstorno = remember(viagem.id) { mutableStateOf("") }
    // Id of the entry the caller asked to reverse; it stays set until that entry appears in the
    // loaded list.
    val estornoPendenteId = remember(viagem.id) { mutableStateOf(estornoInicialId) }
    // Entries written elsewhere (sync, reversal) reach this trip's list as the company's entries change.
    LaunchedEffect(viagem.id, empresaId) { database.viagemDao().observarLancamentosDaEmpresa(empresaId).collect(LancamentosViagemCollector(viagemState, lancamentosState)) }
    // Runs each time the entry list changes. When an entry with the pending id appears, the
    // reversal dialog opens for it, and the id is cleared so later list updates do not reopen the
    // dialog.
    LaunchedEffect(lancamentos) {
        lancamentos.firstOrNull { it.id == estornoPendenteId.value }?.let { lancamentoParaEstorno.value = it; estornoPendenteId.value = "" }
    }

    // Coroutine scope tied to this composition; work launched from it is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Busy flag shared by every write on this screen; buttons and fields read it to disable
    // themselves and the write helpers check it to refuse a second concurrent write.
    val trabalhando = remember(viagem.id) { mutableStateOf(false) }
    // Last error message, shown in red above the financial section; null hides it.
    val erro = remember(viagem.id) { mutableStateOf<String?>(null) }

    // Runs a history-writing step after the main action has already succeeded. It returns true on
    // success. Coroutine cancellation is rethrown so it still stops the coroutine. Any other
    // failure becomes a message saying the main action finished but the local history was not
    // written, and the function returns false.
    suspend fun registrarEventoSeguro(acaoSegura: suspend () -> Unit): Boolean {
        try {
            acaoSegura()
            return true
        } catch (excecao: CancellationException) {
            throw excecao
        } catch (excecao: Exception) {
            erro.value = "A ação principal foi concluída, mas o histórico local não foi gravado: " +
                (excecao.message ?: "falha de armazenamento.")
            return false
        }
    }
    // Point being edited; non-null opens the point form in edit mode. novoPonto opens it in add
    // mode and excluirPonto opens the delete dialog.
    val editarPonto = remember(viagem.id) { mutableStateOf<PontoItinerarioEntity?>(null) }
    val excluirPonto = remember(viagem.id) { mutableStateOf<PontoItinerarioEntity?>(null) }
    val novoPonto = remember(viagem.id) { mutableStateOf(false) }
    // Share request: setting a trip here makes the effect at the end of the screen send it once.
    val viagemParaCompartilhar = remember(viagem.id) { mutableStateOf<ViagemEntity?>(null) }
    val novaObservacaoTexto = remember(viagem.id) { mutableStateOf("") }
    // Records where the last observation text came from; it starts as manual entry.
    val origemUltimaEntradaObs = remember(viagem.id) { mutableStateOf("MANUAL") }
    val avisoVozObs = remember(viagem.id) { mutableStateOf<String?>(null) }
    val obsEmEdicao = remember(viagem.id) { mutableStateOf<ItemObservacaoInteligente?>(null) }
    val textoEdicaoObs = remember(viagem.id) { mutableStateOf("") }
    // Recomputed from perfil on each composition; it gates point editing, the point editor and the
    // draft delete action.
    val podeEditar = EdicaoLocalSegura.perfilPodeEditar(perfil)
    val menuMaisOpcoes = remember(viagem.id) { mutableStateOf(false) }
    val mostrarDialogConcluir = remember(viagem.id) { mutableStateOf(false) }

    // Header and actions sit in the top bar. The delete action is passed only when the profile may
    // edit and the caller allows deleting the draft; otherwise it is null.
    Scaffold(topBar = {
        CabecalhoTela("Detalhes da viagem", aoVoltar = { onBack(viagemAtual) }, aoMenu = AbrirMenuMaisOpcoes(menuMaisOpcoes))
        AcoesDetalhesViagem(viagemState, menuMaisOpcoes, mostrarDialogConcluir, acaoCancelar, acaoExcluir?.takeIf { podeEditar && permitirExclusaoRascunho }, acaoConcluir)
    }, containerColor = FundoTela) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Trip details card, with the agenda sync status read for this company and the current
            // trip.
            Card(Modifier.fillMaxWidth()) { DetalhesViagemColumnContent(viagemState, SincronizacaoAgendaManager.obterStatusViagem(contexto, empresaId, viagemAtual)) }
            // Notice shown only for trips handed on to a partner, labelled as an operational
            // reason rather than a pending charge.
            objetivoNaoFaturadoParaAuditoria(viagemAtual)?.let { motivoNaoFaturado ->
                FinanceiroBox(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
                    // Merges the box's texts into one node so screen readers announce a single
                    // description.
                    contentDescription = "Objetivo: $motivoNaoFaturado."
                }, "Objetivo da viagem em rascunho", "$motivoNaoFaturado. Causa operacional; não representa cobrança pendente.", Color(0xFFDDEBFF), AzulAcao)
            }
            Card(Modifier.fillMaxWidth()) { with(RotaCardContent(viagemState, idaState)) { invoke() } }
            // Card for the complementary sheet and trip confirmation. It receives the finance and
            // confirm-button permissions for this profile, and the shared busy, error, sheet and
            // observation states it may update.
            Card(Modifier.fillMaxWidth()) {
                DetalhesRascunhoCardContent(
                    contexto, empresaId, EdicaoLocalSegura.perfilPodeAcessarFinanceiro(perfil),
                    com.drasavo.gestao.domain.SinalizacaoAgendaFrota.podeExibirBotaoConfirmarViagem(perfil), onConfirmarViagem, confirmandoViagem, viagemState,
                    podeEditar, exibirEdicaoFicha, fichaState, trabalhando, erro, preferences, observacoesState
                )(this)
            }
            // The conclude button appears only when the caller supplied an action and the profile
            // and current situation allow concluding. It opens a confirmation dialog instead of
            // calling the action directly.
            if (acaoConcluir != null && EdicaoLocalSegura.podeConcluirViagem(perfil, viagemAtual.situacao)) {
                Button(onClick = { mostrarDialogConcluir.value = true }, modifier = Modifier.fillMaxWidth(), content = ConteudoBotaoMarcarRealizada.conteudo)
            }
            erro.value?.let { Text(it, color = VepcTokens.AlertaVermelho) }
            // The whole financial section, including the new-entry form, is hidden from profiles
            // without finance access.
            if (EdicaoLocalSegura.perfilPodeAcessarFinanceiro(perfil)) {
                Text("Financeiro", fontWeight = FontWeight.Bold)
                lancamentos.forEach { item ->
                    Card(Modifier.fillMaxWidth()) {
                        // Each entry card receives the full list and flags telling whether the
                        // entry is itself a reversal and whether it was already reversed.
                        // Reversing is marked possible only when both the signed-in uid and the
                        // expected server company are non-blank. Picking an entry fills
                        // lancamentoParaEstorno, which opens the dialog below.
                        ResumoFinanceiroCardContent(
                            item, listOf(viagemAtual), lancamentos, uidAutenticado.isNotBlank() && empresaServidorEsperada.isNotBlank(),
                            FinanceiroRegras.ehEstorno(item.descricao), FinanceiroRegras.jaEstornado(item.id, lancamentos), lancamentoParaEstorno
                        )(this)
                    }
                }
                // Toggles the entry form open and closed.
                OutlinedButton(onClick = { exibirModalLancamento.value = !exibirModalLancamento.value }, modifier = Modifier.fillMaxWidth(), content = ConteudoBotaoRegistrarLancamento.conteudo)
                if (exibirModalLancamento.value) {
                    // The form gets the busy flag, to disable saving, and a suggested 20% deposit
                    // worked out from the trip's contracted cents. Saving goes to
                    // registrarLancamento with every state it needs to validate, write and reload.
                    FormularioFinanceiro(trabalhando.value, FinanceiroRegras.calcularSinal20PorCento(viagemAtual.valorCentavos)) { tipo, descricao, valor, data ->
                        registrarLancamento(
                            empresaId, scope, trabalhando, erro, lancamentosState, viagemState, contexto, database, uidAutenticado, preferences,
                            idaState, retornoState, observacoesState, exibirModalLancamento, tipo, descricao, valor, data
                        )
                    }
                }
            }
            // Outbound section first, then return, each listing its points in the order loaded.
            listOf("Itinerário de ida" to pontosIda, "Itinerário de retorno" to pontosVolta).forEach { (titulo, pontos) ->
                Text(titulo, fontWeight = FontWeight.Bold)
                pontos.forEachIndexed { indice, ponto ->
                    Card(Modifier.fillMaxWidth()) {
                        // The incomplete-address warning is checked only when the point has an
                        // address. Each card gets both direction lists and the shared states so it
                        // can reorder, edit or delete the point.
                        DetalhesRascunhoPontoColumn(
                            indice, ponto, ponto.endereco?.let { ConfirmacaoObservacoesRegras.verificarEnderecoIncompleto(it) }, podeEditar, pontos,
                            trabalhando, scope, idaState, retornoState, erro, database, empresaId, viagemState, preferences,
                            lancamentosState, observacoesState, editarPonto, excluirPonto
                        )
                    }
                }
            }
            // The point editor is offered only to profiles that may edit.
            if (podeEditar) {
                OutlinedButton(onClick = FecharEdicaoPontoAction(novoPonto, editarPonto), modifier = Modifier.fillMaxWidth()) { OutlinedButtonLabel(novoPonto, editarPonto) }
                // The form shows while adding or while a point is selected for editing. Saving
                // goes through GuardarPontoLambda, which carries the states guardarPonto needs.
                if (novoPonto.value || editarPonto.value != null) {
                    FormularioPonto(
                        editarPonto.value, trabalhando.value, clearEditorAction(editarPonto, novoPonto),
                        GuardarPontoLambda(editarPonto, scope, trabalhando, erro, idaState, retornoState, viagemState, database, empresaId, preferences, observacoesState, lancamentosState, novoPonto)
                    )
                }
            }
            Text("Observações", fontWeight = FontWeight.Bold)
            // Lists the observations loaded from preferences; Editar copies the item and its text
            // into the edit dialog state.
            observacoes.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("• ${item.texto}", Modifier.weight(1f))
                    TextButton(onClick = DetalhesRascunhoObsEditAction(item, obsEmEdicao, textoEdicaoObs)) { Text("Editar") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                // New-observation card with typed or dictated text. A voice command that proposes
                // a trip change fills propostaEdicaoVoz, which opens the confirmation dialog
                // below.
                DetalhesRascunhoColumnContent(
                    novaObservacaoTexto, origemUltimaEntradaObs, avisoVozObs, viagemState, trabalhando, propostaEdicaoVoz,
                    preferences, empresaId, contexto, observacoesState, fichaState
                )
            }
            // Only records the request; the share Intent is sent by the LaunchedEffect at the end
            // of this screen.
            OutlinedButton(onClick = CompartilharViagem(viagemAtual, viagemParaCompartilhar), modifier = Modifier.fillMaxWidth()) { Text("Compartilhar viagem") }
            // Duplicating or editing is left entirely to the caller's onEditar.
            Button(onClick = onEditar, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.ContentCopy, null)
                Text("Duplicar/editar este rascunho")
            }
        }
    }
    // The reversal dialog stays open while a target entry is set; dismissing or cancelling clears
    // the target.
    lancamentoParaEstorno.value?.let { alvo ->
        AlertDialog(
            onDismissRequest = LimparLancamentoEstornoAction(lancamentoParaEstorno),
            title = { Text("Estornar lançamento") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A reversal is registered as a new record and the original entry is kept, as
                    // this text tells the user.
                    Text("Informe o motivo para registrar o estorno sem apagar o histórico original.")
                    // The reason field is locked while a write is running.
                    OutlinedTextField(motivoEstorno.value, DefinirMotivoEstornoAction(motivoEstorno), Modifier.fillMaxWidth(), label = { Text("Motivo do estorno") }, enabled = !trabalhando.value)
                }
            },
            confirmButton = {
                TextButton(onClick = EstornarAction(
                    alvo, motivoEstorno, uidAutenticado.isNotBlank(), scope, trabalhando, erro, uidAutenticado, empresaServidorEsperada, contexto,
                    empresaId, database, viagemState, preferences, idaState, retornoState, lancamentosState, observacoesState, lancamentoParaEstorno
                )) { Text("Registrar") }
            },
            dismissButton = { TextButton(onClick = LimparLancamentoEstornoAction(lancamentoParaEstorno), enabled = !trabalhando.value) { Text("Cancelar") } }
        )
    }
    // Delete confirmation for the chosen point; it shows the place name, or the address when there
    // is no name, or nothing.
    excluirPonto.value?.let { ponto ->
        AlertDialog(
            onDismissRequest = LimparPontoExcluirAction(excluirPonto),
            title = { Text("Excluir ponto?") },
            text = { Text(ponto.nomeLocal ?: ponto.endereco.orEmpty()) },
            confirmButton = { TextButton(onClick = ExcluirPontoAction(scope, trabalhando, excluirPonto, ponto, database, empresaId, viagemState, preferences, observacoesState, idaState, retornoState, lancamentosState, erro)) { Text("Excluir") } },
            dismissButton = { TextButton(onClick = LimparPontoExcluirAction(excluirPonto)) { Text("Cancelar") } }
        )
    }
    // Edit dialog for one observation. The field's text passes through LimitarTextoObservacao, and
    // saving goes through ConfirmarEdicaoObservacao with the preferences, trip, observation and
    // sheet states.
    obsEmEdicao.value?.let { item ->
        AlertDialog(
            onDismissRequest = CancelarEdicaoObservacao(obsEmEdicao),
            title = { Text("Editar observação") },
            text = { OutlinedTextField(textoEdicaoObs.value, LimitarTextoObservacao(textoEdicaoObs), Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = ConfirmarEdicaoObservacao(preferences, empresaId, item, contexto, textoEdicaoObs, viagemState, observacoesState, fichaState, obsEmEdicao)) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = CancelarEdicaoObservacao(obsEmEdicao)) { Text("Cancelar") } }
        )
    }
    // Confirms a change the voice command proposed, showing the field's label with its old and new
    // formatted values.
    propostaEdicaoVoz.value?.let { proposta ->
        AlertDialog(
            onDismissRequest = DescartarAlteracaoVozAction(propostaEdicaoVoz, avisoVozObs),
            title = TituloConfirmarAlteracaoVoz.conteudo,
            text = { Text("${proposta.campo.rotuloAmigavel}: ${proposta.valorAtualFormatado} ➔ ${proposta.novoValorFormatado}") },
            confirmButton = {
                TextButton(onClick = {
                    val evento = ItemObservacaoInteligente(
                        UUID.randomUUID().toString(), viagemAtual.id, empresaId, "Histórico de alteração",
                        "Alteração por voz (${proposta.campo.rotuloAmigavel}): ${proposta.valorAtualFormatado} ➔ ${proposta.novoValorFormatado}",
                        "HISTORICO_ALTERACAO", Instant.now().toString(), autorUid = uidAutenticado.trim().ifBlank { null }
                    )
                    scope.launch {
                        // Saves the trip with the proposal applied to the current local copy and
                        // empresaId forced to this screen's company. The history event is built
                        // first with a fresh UUID, an ISO-8601 timestamp from Instant.now() and a
                        // null author when the uid is blank.
                        salvarEdicaoVozRascunho(
                            trabalhando, contexto, empresaId, database, proposta.aplicarNaViagem(viagemAtual).copy(empresaId = empresaId), evento,
                            preferences, proposta, viagemState, observacoesState, avisoVozObs, erro, propostaEdicaoVoz
                        )
                    }
                }, enabled = !trabalhando.value) { Text("Aplicar") }
            },
            dismissButton = { TextButton(onClick = DescartarAlteracaoVozAction(propostaEdicaoVoz, avisoVozObs)) { Text("Descartar") } }
        )
    }
    // Sends the share Intent once per tap, then clears the request.
    LaunchedEffect(viagemParaCompartilhar.value) {
        // Shares the trip together with the current sheet, both directions' points and the
        // observations, under the company name when given.
        viagemParaCompartilhar.value?.let {
            CompartilhamentoViagem.compartilhar(contexto, it, fichaComplementar, pontosIda + pontosVolta, observacoes, nomeEmpresa)
            // Clearing the request changes the effect's key again, so the same trip can be shared
            // on a later tap.
            viagemParaCompartilhar.value = null
        }
    }
}

// Reloads outbound/return points and financial entries from the database, then the observations.
suspend fun atualizar(
    database: AppDatabase,
    preferences: SharedPreferences,
    empresaId: String,
    viagem: MutableState<ViagemEntity>,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>
) {
    // The three queries run one after another inside a single IO block, all for the trip id held
    // at call time; ida and retorno are the direction values the points are stored under.
    val dao = database.viagemDao()
    val resposta = withContext(Dispatchers.IO) {
        Triple(
            dao.listarPontosPorSentido(empresaId, viagem.value.id, "ida"),
            dao.listarPontosPorSentido(empresaId, viagem.value.id, "retorno"),
            dao.listarLancamentos(empresaId, viagem.value.id)
        )
    }
    // States are assigned only after the IO block returns, back on the caller's context, so all
    // three lists change together.
    ida.value = resposta.first
    retorno.value = resposta.second
    lancamentos.value = resposta.third
    // Observations come from preferences on the calling thread, not from the database.
    observacoes.value = ConfirmacaoObservacoesRegras.listarObservacoes(preferences, empresaId, viagem.value.id)
}

/**
 * Appends a change-history item to the trip's observations.
 */
fun registrarAlteracaoNoHistorico(
    preferences: SharedPreferences,
    empresaId: String,
    viagem: MutableState<ViagemEntity>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    descricao: String
) {
    // Records the description as an auditable item of kind HISTORICO_ALTERACAO and replaces the
    // observations state with the list the call returns.
    observacoes.value = ConfirmacaoObservacoesRegras.adicionarObservacaoAuditavel(
        preferences,
        empresaId,
        viagem.value.id,
        descricao,
        "HISTORICO_ALTERACAO"
    )
}

// A trip handed on to a partner is not billed by this company (FinanceiroLocalSeguro leaves it out
// of the contracted total and of the trips without value); its operation label is the reason kept.
private fun objetivoNaoFaturadoParaAuditoria(viagem: ViagemEntity): String? =
    TipoOperacaoWhatsApp.REPASSADA_PARCEIRO.takeIf { it.codigoDb == viagem.tipoOperacao }?.rotuloAmigavel

// Title in the accent colour over the text, on the given background.
@Composable
private fun FinanceiroBox(modifier: Modifier, titulo: String, texto: String, fundo: Color, destaque: Color) {
    // Rounded 8 dp surface whose 1 dp border uses the same accent colour as the title.
    Surface(modifier = modifier, color = fundo, shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, destaque)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(titulo, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = destaque)
            Text(texto, fontSize = 13.sp)
        }
    }
}

// Outbound points come first, then every other direction, each by ordem (ida 2, retorno 1, ida
// 1 → ida 1, ida 2, retorno 1).
private fun ordenarPontosPorSentidoEOrdem(pontos: List<PontoItinerarioEntity>) =
    pontos.sortedWith(compareBy<PontoItinerarioEntity> { if (it.sentido == "ida") 0 else 1 }.thenBy { it.ordem })

/**
 * Plain readers and writers of the screen's state holders, so helpers outside the composable can
 * get and set their values.
 */
internal fun viagemAtual(viagem: MutableState<ViagemEntity>): ViagemEntity = viagem.value

internal fun lerViagem(viagem: MutableState<ViagemEntity>): ViagemEntity = viagem.value

internal fun lerTrabalhando(trabalhando: MutableState<Boolean>): Boolean = trabalhando.value

internal fun definirTrabalhando(trabalhando: MutableState<Boolean>, valor: Boolean) { trabalhando.value = valor }

internal fun definirErro(erro: MutableState<String?>, valor: String?) { erro.value = valor }

internal fun viagemDoEstado(viagem: MutableState<ViagemEntity>): ViagemEntity = viagem.value

internal fun definirViagem(viagem: MutableState<ViagemEntity>, valor: ViagemEntity) { viagem.value = valor }

internal fun definirObservacoes(observacoes: MutableState<List<ItemObservacaoInteligente>>, valor: List<ItemObservacaoInteligente>) { observacoes.value = valor }

internal fun definirAvisoVozObs(avisoVozObs: MutableState<String?>, valor: String?) { avisoVozObs.value = valor }

internal fun definirPropostaEdicaoVozPendente(proposta: MutableState<PropostaEdicaoVoz?>, valor: PropostaEdicaoVoz?) { proposta.value = valor }

internal fun lerTextoEdicaoObs(texto: MutableState<String>): String = texto.value

internal fun definirTextoEdicaoObs(texto: MutableState<String>, valor: String) { texto.value = valor }

internal fun fichaDoEstado(ficha: MutableState<FichaComplementarViagem>): FichaComplementarViagem = ficha.value

internal fun definirFicha(ficha: MutableState<FichaComplementarViagem>, valor: FichaComplementarViagem) { ficha.value = valor }

internal fun definirObsEmEdicao(obsEmEdicao: MutableState<ItemObservacaoInteligente?>, valor: ItemObservacaoInteligente?) { obsEmEdicao.value = valor }

internal fun definirPontoExcluir(excluirPonto: MutableState<PontoItinerarioEntity?>, valor: PontoItinerarioEntity?) { excluirPonto.value = valor }

/**
 * Saves a new or edited itinerary point and then reloads the screen. The input is checked on the
 * caller's thread first. The write, the history entry and the reload then run in one coroutine,
 * and the form closes only when all of them succeed.
 */
fun guardarPonto(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    viagem: MutableState<ViagemEntity>,
    database: AppDatabase,
    empresaId: String,
    preferences: SharedPreferences,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    editarPonto: MutableState<PontoItinerarioEntity?>,
    novoPonto: MutableState<Boolean>,
    sentido: String,
    tipo: String,
    local: String,
    endereco: String,
    entity: PontoItinerarioEntity?
) {
    // A write already in progress makes this call do nothing, so a double tap cannot save twice.
    if (trabalhando.value) return
    // Only the two directions and three point types the form offers are accepted; anything else
    // sets an error and stops.
    if (sentido !in listOf("ida", "retorno") || tipo !in listOf("embarque", "parada", "desembarque")) {
        erro.value = "Escolha o sentido e a função do ponto."
        return
    }
    // At least one of name and address must be filled; one alone is enough.
    if (local.isBlank() && endereco.isBlank()) {
        erro.value = "Informe o nome do local ou endereço."
        return
    }
    val lista = if (sentido == "ida") ida.value else retorno.value
    // An edit that stays in the same direction keeps its position. A new point, or one moved to
    // the other direction, goes after the highest ordem there. For example, retorno with ordens 1
    // and 3 gives 4, and an empty list gives 1.
    val ordem = if (entity != null && entity.sentido == sentido) entity.ordem else (lista.maxOfOrNull { it.ordem } ?: 0) + 1
    // Reuses the edited point's id, or makes a new UUID; name and address are trimmed and stored
    // as null when blank.
    val novo = PontoItinerarioEntity(entity?.id ?: UUID.randomUUID().toString(), viagem.value.id, sentido, ordem, tipo, local.trim().ifBlank { null }, endereco.trim().ifBlank { null })

    // Set before launching, so a second call arriving before the coroutine starts still returns at
    // the busy check.
    trabalhando.value = true
    erro.value = null

    scope.launch {
        try {
            try {
                withContext(Dispatchers.IO) {
                    // The database write runs off the main thread.
                    GuardarPontoAction(database, empresaId, novo, viagem)()
                }

                // The history text joins action, direction in upper case, type, name and address.
                // For example, a new outbound boarding point named Rodoviária with no address
                // gives "Ponto adicionado (IDA • embarque): Rodoviária".
                val acao = if (entity == null) "Ponto adicionado" else "Ponto editado"

                registrarAlteracaoNoHistorico(
                    preferences,
                    empresaId,
                    viagem,
                    observacoes,
                    "$acao (${sentido.uppercase()} • $tipo): ${local.trim()} ${endereco.trim()}".trim()
                )

                // Reload after the write, so the lists show the stored order and the new history
                // item.
                atualizar(database, preferences, empresaId, viagem, ida, retorno, lancamentos, observacoes)

                // The form closes only on success; on failure it stays open with the user's input.
                editarPonto.value = null
                novoPonto.value = false

            } catch (e: Exception) {
                // Any failure in the write, history or reload shows the same message.
                erro.value = "Não foi possível salvar o ponto."
            }
        } finally {
            // The busy flag is cleared on success and on failure alike.
            trabalhando.value = false
        }
    }
}

/**
 * Swaps a point with its neighbour in the same direction: the previous one when anterior is true,
 * the next one otherwise. It then reloads both lists.
 */
internal fun trocarOrdem(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    erro: MutableState<String?>,
    database: AppDatabase,
    empresaId: String,
    viagem: MutableState<ViagemEntity>,
    preferences: SharedPreferences,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    entity: PontoItinerarioEntity,
    anterior: Boolean
) {
    if (trabalhando.value) return
    // The neighbour is looked up in the loaded list of the point's own direction.
    val lista = if (entity.sentido == "ida") ida.value else retorno.value
    val index = lista.indexOfFirst { it.id == entity.id }
    val destino = index + if (anterior) -1 else 1
    // Nothing happens when the point is not in the list, or when it is already first and moving up
    // (destino -1) or already last and moving down.
    if (index < 0 || destino !in lista.indices) return
    val outro = lista[destino]
    trabalhando.value = true
    erro.value = null

    scope.launch {
        try {
            try {
                withContext(Dispatchers.IO) {
                    // The swap of the two points is written off the main thread.
                    TrocarOrdemAction(database, empresaId, entity, outro, viagem)()
                }
                // Reload so both lists show the order as stored.
                atualizar(
                    database = database,
                    preferences = preferences,
                    empresaId = empresaId,
                    viagem = viagem,
                    ida = ida,
                    retorno = retorno,
                    lancamentos = lancamentos,
                    observacoes = observacoes
                )
            } catch (e: Exception) {
                erro.value = "Não foi possível reordenar os pontos."
            }
        } finally {
            trabalhando.value = false
        }
    }
}

// Form for adding or editing a route point: direction, type, place name and address,
// with voice input and save/cancel buttons.
@Composable
private fun FormularioPonto(
    inicial: PontoItinerarioEntity?,
    salvando: Boolean,
    aoCancelarEdicao: () -> Unit,
    aoSalvar: (String, String, String, String) -> Unit,
) {
    // Fields are keyed on the edited point's id, so choosing another point refills them; a new
    // point starts as outbound boarding with empty texts.
    val sentido = remember(inicial?.id) { mutableStateOf(inicial?.sentido ?: "ida") }
    val tipo = remember(inicial?.id) { mutableStateOf(inicial?.tipo ?: "embarque") }
    val nomeLocal = remember(inicial?.id) { mutableStateOf(inicial?.nomeLocal ?: "") }
    val endereco = remember(inicial?.id) { mutableStateOf(inicial?.endereco ?: "") }
    val avisoVoz = remember(inicial?.id) { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (inicial == null) "Adicionar ponto" else "Editar ponto",
            fontWeight = FontWeight.Bold,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chosen direction is marked with a leading dot, since both buttons share the same
            // outlined style.
            OutlinedButton(
                onClick = { setSentido(sentido, "ida") },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(if (lerSentido(sentido) == "ida") "● Ida" else "Ida") }
            OutlinedButton(
                onClick = { setSentido(sentido, "retorno") },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(if (lerSentido(sentido) == "retorno") "● Retorno" else "Retorno") }
        }

        // One button per point type, capitalised for display, for example "● Embarque" when
        // boarding is chosen.
        listOf("embarque", "parada", "desembarque").forEach { opcao ->
            OutlinedButton(
                onClick = { setTipo(tipo, opcao) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text(
                    "${if (lerTipo(tipo) == opcao) "● " else ""}${
                        opcao.replaceFirstChar { it.uppercase() }
                    }",
                )
            }
        }

        OutlinedTextField(
            value = lerNome(nomeLocal),
            onValueChange = { setNome(nomeLocal, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome do local") },
        )
        OutlinedTextField(
            value = lerEndereco(endereco),
            onValueChange = { setEndereco(endereco, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Endereço") },
        )
        // The completeness check runs only once the address has text, so an empty field shows no
        // warning.
        val avisoEndereco = if (lerEndereco(endereco).isNotBlank()) {
            ConfirmacaoObservacoesRegras.verificarEnderecoIncompleto(
                lerEndereco(endereco),
                CategoriaObservacao.ENDERECO,
            )
        } else {
            null
        }
        avisoEndereco?.let {
            Text(
                it,
                color = Color(0xFFB25900),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        lerAvisoVoz(avisoVoz)?.let {
            Text(it, color = Color(0xFF0E4F9E), fontSize = 13.sp)
        }
        VozInline(
            enabled = !salvando,
            // Dictated text fills the place name first, then the address.
            onTexto = {
                if (lerNome(nomeLocal).isBlank()) setNome(nomeLocal, it)
                else setEndereco(endereco, it)
            },
            onAviso = { setAvisoVoz(avisoVoz, it) },
        )
        // Raw field values are handed over as typed; trimming and validation happen in
        // guardarPonto.
        Button(
            onClick = {
                aoSalvar(
                    lerSentido(sentido),
                    lerTipo(tipo),
                    lerNome(nomeLocal),
                    lerEndereco(endereco),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !salvando,
        ) { Text("Salvar ponto") }
        // Cancel appears only when editing; while adding, the outer toggle button closes the form.
        if (inicial != null) {
            OutlinedButton(
                onClick = aoCancelarEdicao,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text("Cancelar edição") }
        }
        Text(
            "Confira o papel de cada local: origem, parada e destino não são intercambiáveis.",
            fontSize = 14.sp,
        )
    }
}

private fun lerSentido(value: MutableState<String>): String = value.value

private fun lerTipo(value: MutableState<String>): String = value.value

private fun lerNome(value: MutableState<String>): String = value.value

private fun lerEndereco(value: MutableState<String>): String = value.value

private fun lerAvisoVoz(value: MutableState<String?>): String? = value.value

private fun setSentido(value: MutableState<String>, novo: String) { value.value = novo }

private fun setTipo(value: MutableState<String>, novo: String) { value.value = novo }

private fun setNome(value: MutableState<String>, novo: String) { value.value = novo }

private fun setEndereco(value: MutableState<String>, novo: String) { value.value = novo }

private fun setAvisoVoz(value: MutableState<String?>, novo: String?) { value.value = novo }

/**
 * Form for a new receipt or expense. Its fields are remembered with no keys, so they survive
 * recomposition while the form is shown. Hiding the form removes it from composition, so reopening
 * it starts with empty fields.
 */
@Composable
private fun FormularioFinanceiro(
    gravando: Boolean,
    sinal20SugeridoCentavos: Long? = null,
    aoSalvar: (tipo: String, descricao: String, valor: String, data: String) -> Unit
) {
    var tipo by remember { mutableStateOf("recebimento") }
    var descricao by remember { mutableStateOf("") }
    var valor by remember { mutableStateOf("") }
    // Defaults to today's date in ISO form (yyyy-MM-dd).
    var data by remember { mutableStateOf(java.time.LocalDate.now().toString()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Novo lançamento financeiro", fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { tipo = "recebimento" },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
            ) {
                Text(if (tipo == "recebimento") "● Recebimento" else "Recebimento")
            }
            OutlinedButton(
                onClick = { tipo = "despesa" },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
            ) {
                Text(if (tipo == "despesa") "● Despesa" else "Despesa")
            }
        }
        // The deposit shortcut appears only for receipts and only when a positive suggestion
        // exists.
        if (tipo == "recebimento" && sinal20SugeridoCentavos != null && sinal20SugeridoCentavos > 0L) {
            val preencherSinal = remember(sinal20SugeridoCentavos) {
                {
                    // Cents are turned into a comma-decimal text. For example, 12345 gives
                    // "123,45" and 1005 gives "10,05" because the cents are padded to two digits.
                    val inteiro = sinal20SugeridoCentavos / 100
                    val cent = (sinal20SugeridoCentavos % 100).toString().padStart(2, '0')
                    valor = "$inteiro,$cent"
                    // Text the user already typed is kept; the default description fills only a
                    // blank field.
                    if (descricao.isBlank()) {
                        descricao = "Sinal de 20% da reserva"
                    }
                }
            }
            OutlinedButton(
                onClick = preencherSinal,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
            ) {
                Text(
                    "Preencher sinal padrão de 20% (" +
                        com.drasavo.gestao.util.CurrencyFormatter.formatarCentavos(sinal20SugeridoCentavos) + ")",
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        OutlinedTextField(
            value = descricao,
            onValueChange = { descricao = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descrição") }
        )
        OutlinedTextField(
            value = valor,
            onValueChange = { valor = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Valor (R$)") }
        )
        // The preview is recomputed only when the value text changes; null hides it.
        val previaValor = remember(valor) {
            com.drasavo.gestao.domain.ValorContrato.previaFormatada(valor)
        }
        if (previaValor != null) {
            Text(
                "Valor formatado: $previaValor",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1B5E20)
            )
        }
        CampoData(
            titulo = "Data do lançamento",
            valor = data,
            mudar = { data = it },
            false
        )
        // Raw strings are handed over; parsing, validation and the duplicate check happen in
        // registrarLancamento.
        Button(
            onClick = { aoSalvar(tipo, descricao, valor, data) },
            enabled = !gravando,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
        ) {
            Text("Salvar lançamento", fontSize = 18.sp)
        }
        Text(
            "Valor contratado, pagamento e despesas são informações diferentes.",
            fontSize = 14.sp
        )
    }
}

// Small state readers and writers that the screen's form and detail sections use to read and
// update their values.

private fun formularioFinanceiroLambda158(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

private fun formularioFinanceiroLambda161(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

private fun formularioFinanceiroLambda164(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

private fun formularioFinanceiroLambda167(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

fun definirRascunhoVisivel(
    rascunhoVisivel: MutableState<ViagemEntity?>,
    entity: ViagemEntity?,
) {
    rascunhoVisivel.value = entity
}

fun definirPropostaVozVisivel(
    propostaVozVisivel: MutableState<PropostaEdicaoVoz?>,
    voz: PropostaEdicaoVoz?,
) {
    propostaVozVisivel.value = voz
}

private fun definirPontosAuxiliaresVisiveis(
    pontosAuxiliaresVisiveis: MutableState<List<PontoItinerarioEntity>>,
    it: List<PontoItinerarioEntity>,
) {
    pontosAuxiliaresVisiveis.value = it
}

private fun definirAeroportosVisiveis(
    aeroportosVisiveis: MutableState<List<PontoItinerarioEntity>>,
    list: List<PontoItinerarioEntity>,
) {
    aeroportosVisiveis.value = list
}

fun definirLancamentosFinanceirosVisiveis(
    lancamentosFinanceirosVisiveis: MutableState<List<LancamentoFinanceiroEntity>>,
    list: List<LancamentoFinanceiroEntity>,
) {
    lancamentosFinanceirosVisiveis.value = list
}

fun definirJustificativasVisiveis(
    justificativasVisiveis: MutableState<List<ItemObservacaoInteligente>>,
    list: List<ItemObservacaoInteligente>,
) {
    justificativasVisiveis.value = list
}

/**
 * Despite sharing the parameter name with definirRascunhoVisivel, this state holds a
 * FichaComplementarViagem, not a ViagemEntity.
 */
fun definirFichaComplementarVisivel(
    rascunhoVisivel: MutableState<FichaComplementarViagem?>,
    viagem: FichaComplementarViagem?,
) {
    rascunhoVisivel.value = viagem
}

fun definirDataPartida(
    dataPartida: MutableState<String>,
    it: String,
) {
    dataPartida.value = it
}

fun definirHoraPartida(
    horaPartida: MutableState<String>,
    it: String,
) {
    horaPartida.value = it
}

fun definirDataDestino(
    dataDestino: MutableState<String>,
    it: String,
) {
    dataDestino.value = it
}

fun definirJustificativaEditando(
    justificativaEditando: MutableState<ItemObservacaoInteligente?>,
    selecionado: ItemObservacaoInteligente?,
) {
    justificativaEditando.value = selecionado
}

fun definirTipoForm(
    tipoForm: MutableState<String>,
    editarTipo: String,
) {
    tipoForm.value = editarTipo
}

fun definirErroTipoPonto(
    erroTipoPonto: MutableState<String>,
    it: String,
) {
    erroTipoPonto.value = it
}

/**
 * Both this setter and the next assign the selected point to the given state in the same way.
 */
fun detalhesRascunhoScreenLambda52(
    pontoEditando: MutableState<PontoItinerarioEntity?>,
    selecionado: PontoItinerarioEntity?,
) {
    pontoEditando.value = selecionado
}

fun detalhesRascunhoScreenLambda55(
    pontoEditando: MutableState<PontoItinerarioEntity?>,
    selecionado: PontoItinerarioEntity?,
) {
    pontoEditando.value = selecionado
}

fun definirLancamentoEditando(
    lancamentoEditando: MutableState<LancamentoFinanceiroEntity?>,
    selecionado: LancamentoFinanceiroEntity?,
) {
    lancamentoEditando.value = selecionado
}

fun definirExplicacaoExterna(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun definirRecibo(
    recibo: MutableState<String>,
    it: String,
) {
    recibo.value = it
}

private fun definirPagoPor(
    pagoPor: MutableState<String>,
    it: String,
) {
    pagoPor.value = it
}

private fun definirComprovante(
    comprovante: MutableState<String>,
    it: String,
) {
    comprovante.value = it
}

private fun definirReembolso(
    reembolso: MutableState<String>,
    it: String,
) {
    reembolso.value = it
}

private fun definirTrecho(
    trecho: MutableState<String>,
    it: String,
) {
    trecho.value = it
}

private fun definirCustoTrecho(
    custoTrecho: MutableState<String>,
    it: String,
) {
    custoTrecho.value = it
}

private fun definirDataPonto(
    data: MutableState<String>,
    it: String,
) {
    data.value = it
}

private fun definirPartindoDe(
    partindoDe: MutableState<String>,
    it: String,
) {
    partindoDe.value = it
}

private fun definirIndoPara(
    indoPara: MutableState<String>,
    it: String,
) {
    indoPara.value = it
}

private fun definirEmpresaPonto(
    empresa: MutableState<String>,
    it: String,
) {
    empresa.value = it
}

private fun definirCodPonto(
    cod: MutableState<String>,
    it: String,
) {
    cod.value = it
}

private fun formularioFinanceiroLambda159(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda162(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda165(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda168(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

/**
 * Editor for the trip's complementary sheet and fleet data. Every field is keyed on the incoming
 * sheet, so a new sheet object refills them. Saving hands a copy of the sheet with the edited
 * fields to aoSalvar.
 */
@Composable
internal fun FormularioFichaComplementar(
    viagem: FichaComplementarViagem,
    veiculoCodigo: String = "onibus",
    aoSalvar: (FichaComplementarViagem) -> Unit
) {
    var contato by remember(viagem) { mutableStateOf(viagem.contatoCliente) }
    // A missing passenger count shows as an empty field.
    var passageiros by remember(viagem) { mutableStateOf(viagem.quantidadePassageiros?.toString().orEmpty()) }
    var veiculos by remember(viagem) { mutableStateOf(viagem.quantidadeVeiculos.toString()) }
    var veiculosCustom by remember(viagem) { mutableStateOf(viagem.descricaoVeiculosCustom) }
    // No input here changes usaParceiro or pendencia; they go back into the saved copy as loaded,
    // pendencia trimmed.
    var usaParceiro by remember(viagem) { mutableStateOf(viagem.usaVeiculoParceiro) }
    var responsavel by remember(viagem) { mutableStateOf(viagem.responsavelGrupo) }
    var novaNegociacao by remember(viagem) { mutableStateOf(viagem.ehNovaNegociacao) }
    var pendencia by remember(viagem) { mutableStateOf(viagem.pendenciaConferencia) }
    // Capacity warning, recomputed whenever passengers, vehicle type or fleet fields change
    val validacao = remember(passageiros, veiculoCodigo, veiculos, veiculosCustom) {
        // Vehicle count is clamped to 1–20, and non-numeric or empty text counts as 1. For
        // example, "0" becomes 1 and "35" becomes 20. A null result means no capacity warning.
        ConfiguracaoEmpresaRepository.validarCapacidadePassageiros(
            veiculoCodigo = veiculoCodigo,
            quantidadePassageiros = passageiros.toIntOrNull(),
            quantidadeVeiculos = veiculos.toIntOrNull()?.coerceIn(1, 20) ?: 1,
            descricaoVeiculosCustom = veiculosCustom
        )
    }
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HorizontalDivider()
        Text("Dados complementares da viagem e frota", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = contato,
            onValueChange = { contato = it.take(80) },
            label = { Text("Contato/responsável da viagem") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = passageiros,
                onValueChange = { passageiros = it.filter(Char::isDigit).take(4) },
                label = { Text("Passageiros") },
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = veiculos,
                onValueChange = { veiculos = it.filter(Char::isDigit).take(2) },
                label = { Text("Veículos") },
                modifier = Modifier.weight(1f)
            )
        }
        validacao?.let { mensagem ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF4E5),
                border = BorderStroke(1.dp, Color(0xFFE65100)),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    mensagem,
                    modifier = Modifier.padding(10.dp),
                    color = Color(0xFFB25900),
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
        OutlinedTextField(
            value = veiculosCustom,
            onValueChange = { veiculosCustom = it.take(120) },
            label = { Text("Controle manual da frota, se necessário") },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = responsavel,
            onValueChange = { responsavel = it.take(80) },
            label = { Text("Responsável(is) pelo grupo") },
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = novaNegociacao,
                onCheckedChange = { novaNegociacao = it }
            )
            Text(
                "Nova negociação (aplicar cálculo de 20% de sinal)",
                fontSize = 14.sp
            )
        }
        // Saves trimmed texts. A passenger count of 0 or an empty field is stored as null, and the
        // vehicle count is clamped the same way as in the validation.
        Button(
            onClick = {
                aoSalvar(
                    viagem.copy(
                        contatoCliente = contato.trim(),
                        quantidadePassageiros = passageiros.toIntOrNull()?.takeIf { it > 0 },
                        quantidadeVeiculos = veiculos.toIntOrNull()?.coerceIn(1, 20) ?: 1,
                        descricaoVeiculosCustom = veiculosCustom.trim(),
                        usaVeiculoParceiro = usaParceiro,
                        responsavelGrupo = responsavel.trim(),
                        ehNovaNegociacao = novaNegociacao,
                        pendenciaConferencia = pendencia.trim()
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) { Text("Salvar complementos") }
    }
}

/**
 * Registers a financial entry for the trip. Parsing, validation and the duplicate check happen
 * synchronously and stop at the first problem with a message in erro. The write runs in a
 * coroutine and then reloads the screen.
 */
fun registrarLancamento(empresaId: String, scope: CoroutineScope, trabalhando: MutableState<Boolean>, erro: MutableState<String?>, lancamentos: MutableState<List<LancamentoFinanceiroEntity>>, viagem: MutableState<ViagemEntity>, context: Context, database: AppDatabase, usuarioId: String, preferences: SharedPreferences, ida: MutableState<List<PontoItinerarioEntity>>, retorno: MutableState<List<PontoItinerarioEntity>>, observacoes: MutableState<List<ItemObservacaoInteligente>>, novoLancamento: MutableState<Boolean>, tipo: String, descricao: String, valorTexto: String, data: String) {
    // A write already in progress makes this call do nothing.
    if (estaTrabalhando(trabalhando)) return
    // A value text the parser rejects shows the parser's own message; an empty value (null) asks
    // the user to fill it in.
    val valor = try { ValorContrato.centavosOuNulo(valorTexto) } catch (invalido: IllegalArgumentException) { definirErro(erro, invalido.message); return }
    if (valor == null) { definirErro(erro, "Informe o valor do lançamento."); return }
    // The domain rules return an error message, or null when the entry is acceptable.
    FinanceiroRegras.validar(tipo, descricao, valor, data)?.let { definirErro(erro, it); return }
    // The duplicate check runs only against the entries currently loaded, comparing type, trimmed
    // description, cents and date; an entry differing in any one of them is accepted.
    val duplicado = lancamentosDoEstado(lancamentos).any { it.tipo == tipo && it.descricao == descricao.trim() && it.valorCentavos == valor && it.dataLancamento == data }
    if (duplicado) { definirErro(erro, "Já existe um lançamento idêntico nesta viagem. Confira antes de registrar novamente."); return }
    // The entry gets a new UUID and the trimmed description; the trip id is read from the state at
    // this moment.
    val novo = LancamentoFinanceiroEntity(id = UUID.randomUUID().toString(), viagemId = viagemDoEstado(viagem).id, empresaId = empresaId, tipo = tipo, descricao = descricao.trim(), valorCentavos = valor, dataLancamento = data)
    definirTrabalhando(trabalhando, true)
    definirErro(erro, null)
    scope.launch {
        // true once the financial record call has returned, whatever its result
        var registrado = false
        try {
            // A false result means the entry was recorded but its history was left pending; that
            // case is reported after the reload.
            val gravado = CadastroDuravel.registrarFinanceiroAuditavel(context, empresaId, database, viagemDoEstado(viagem).id, usuarioId, RegistroFinanceiroConcluidoAction(novo, tipo, descricao, valor, data))
            registrado = true
            // Reload and close the form; a failure here still counts as recorded.
            atualizar(database, preferences, empresaId, viagem, ida, retorno, lancamentos, observacoes)
            definirNovoLancamento(novoLancamento, false)
            if (!gravado) definirErro(erro, "Lançamento gravado; histórico pendente para recuperação segura.")
        } catch (cancelada: CancellationException) { throw cancelada } catch (_: Exception) {
            // Cancellation is rethrown above. Any other failure gives a message that depends on
            // whether the record call had returned, steering the user to check before retrying.
            definirErro(erro, if (registrado) "Lançamento gravado no financeiro; confira a lista e o histórico." else "Lançamento não confirmado. Confira antes de tentar novamente.")
        } finally { definirTrabalhando(trabalhando, false) }
    }
}

internal fun estaTrabalhando(trabalhando: MutableState<Boolean>): Boolean = trabalhando.value

internal fun lancamentosDoEstado(lancamentos: MutableState<List<LancamentoFinanceiroEntity>>): List<LancamentoFinanceiroEntity> = lancamentos.value

internal fun definirNovoLancamento(novoLancamento: MutableState<Boolean>, valor: Boolean) { novoLancamento.value = valor }

internal fun definirLancamentos(lancamentos: MutableState<List<LancamentoFinanceiroEntity>>, valor: List<LancamentoFinanceiroEntity>) { lancamentos.value = valor }

private val AVISO_SUPABASE_SEM_SESSAO = Color(0xFF805500)

/**
 * Turns raw error text into a single-line message that can be shown to the user. Blank input gives
 * the generic message. A JSON object yields its message field, or else its hint field. Anything
 * else goes through mensagemAmigavel, so technical text falls back to the generic message.
 */
fun parseUiError(raw: String?): String {
    if (raw.isNullOrBlank()) return "Não foi possível concluir a operação."
    val trimmed = raw.trim()
    // Text that is not valid JSON, and JSON with neither message nor hint, falls through to the
    // generic handling at the end.
    if (trimmed.startsWith("{")) {
        runCatching { JSONObject(trimmed) }.getOrNull()?.let { json ->
            json.optString("erro"); json.optString("error"); json.optString("message")
                .takeIf { it.isNotBlank() }?.trim()?.let { return it.normalizarParaExibicao() }
                ?: json.optString("hint")
                    .takeIf { it.isNotBlank() }
                    ?.let { if (it.trim().startsWith("{")) {return mensagemAmigavel(it.trim()).normalizarParaExibicao() } else {return it.trim().normalizarParaExibicao() } }
            // A sequence permission refusal is mapped to the generic message, because
            // mensagemAmigavel replaces any "permission denied" text.
            if (trimmed.contains("permission denied for sequence", ignoreCase = true)) return mensagemAmigavel("permission denied for sequence exames_id_seq").normalizarParaExibicao()
        }
    }
    // Plain text keeps its wording, with only the spacing normalised. For example, "  Tempo\n
    // esgotado " gives "Tempo esgotado".
    return mensagemAmigavel(trimmed).normalizarParaExibicao()
}

// Raw technical text (a JSON object or a database refusal) is not shown to the user: the generic
// message stands in for it. Any other text is kept.
private fun mensagemAmigavel(texto: String): String =
    if (texto.startsWith("{") || texto.contains("permission denied", ignoreCase = true)) "Não foi possível concluir a operação." else texto

// Trims the text and joins line breaks and runs of spaces into single spaces.
private fun String.normalizarParaExibicao(): String = trim().replace(Regex("\\s+"), " ")
