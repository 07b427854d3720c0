/*
 * Holds the actions a trip screen runs on one trip and the dialogs that start them. Each action
 * sets a busy flag in shared MutableState, launches in the given scope, reports through a message
 * state and clears the flag in finally, so a second tap while busy does nothing. Confirmation goes
 * through SinalizacaoAgendaFrota.confirmarViagemRascunhoSegura. When the server confirms, the trip
 * is stored as "confirmada" and the sync prefs are updated; otherwise the idempotency key is
 * queued for the next sync. Cancel, restore and complete share executarAcaoViagem, and local
 * deletion has its own path that reloads the deleted ids.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.ExclusaoLogicaLocal
import com.drasavo.gestao.data.local.ItemFilaConfirmacaoPersistente
import com.drasavo.gestao.data.local.ItemFilaSincronizacao
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.data.local.TransicaoFilasConfirmacao
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.FilaConfirmacaoViagemIdempotente
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import com.drasavo.gestao.domain.ViagemOperacional
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * encodeDefaults keeps default fields in the stored queues, so they decode with the same values.
 */
private val jsonFilas = Json { encodeDefaults = true }

internal fun setRascunhoParaConfirmar(rascunhoParaConfirmar: MutableState<ViagemEntity?>, valor: ViagemEntity?) { rascunhoParaConfirmar.value = valor }
internal fun getConfirmandoViagem(confirmandoViagem: MutableState<Boolean>): Boolean = confirmandoViagem.value

/** A viagem local como a regra de confirmação a lê, na empresa do servidor e na versão conhecida. */
internal fun operacional(v: ViagemEntity, empresa: String, versao: Int?): ViagemOperacional? = runCatching {
    // Any unparseable date or time makes the whole result null. A known version is used as is and
    // marks the trip synced; with none, the version is 1 and the trip counts as unsynced.
    ViagemOperacional(
        v.id, empresa, null, null, v.veiculo, v.clienteNome, v.origem, v.destino, LocalDate.parse(v.dataSaida),
        v.horaSaida?.let(LocalTime::parse), v.dataRetorno?.let(LocalDate::parse), v.horaRetorno?.let(LocalTime::parse),
        v.dataFimServico?.let(LocalDate::parse), v.horaFimServico?.let(LocalTime::parse), v.tipoOperacao, v.situacao,
        v.valorCentavos, versao ?: 1, versao != null
    )
}.getOrNull()

/**
 * Confirma o rascunho no servidor (POST /api/viagens/{id}/confirmar com Idempotency-Key) pela regra
 * segura: só grava "confirmada" com a resposta do servidor. Sem servidor, a viagem segue RASCUNHO e a
 * confirmação entra na fila da agenda com a mesma chave, enviada na próxima sincronização.
 */
internal fun confirmarViagemRascunhoAgora(
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    confirmandoViagem: MutableState<Boolean>,
    importandoLote: MutableState<Boolean>,
    erro: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    ctx: Context,
    uid: String,
    contaLocal: String,
    perfilUsuarioAtivo: String,
    db: AppDatabase,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>,
    detalhes: MutableState<ViagemEntity?>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    rascunhoParaConfirmar: MutableState<ViagemEntity?>,
    viagem: ViagemEntity,
) {
    // Returns with no effect while a confirmation or a lot import is running.
    if (confirmandoViagem.value || importandoLote.value) return
    // The flags are set before launching, so a second tap that arrives first is already ignored.
    confirmandoViagem.value = true
    gravando.value = true
    erro.value = null
    scope.launch {
        try {
            val prefs = ctx.getSharedPreferences("vepc_sinc_agenda_$contaLocal", Context.MODE_PRIVATE)
            // This is empty when the agenda has no linked server company.
            val empresa = prefs.getString("empresa_servidor", null).orEmpty()
            // A token is requested only when the signed-in Firebase user has this uid; otherwise
            // it stays null and an empty token is passed on. getIdToken(false) may return a cached
            // token.
            val token = FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid }?.getIdToken(false)?.await()?.token
            val versoes = SincronizacaoAgendaManager.obterMapaVersoesServidor(ctx, contaLocal)
            val rascunho = operacional(viagem, empresa, versoes[viagem.id])
                ?: throw IllegalArgumentException("Data ou horário da viagem inválidos; confira antes de confirmar.")
            // The other trips in the list go to the rule as context; those that fail to parse are
            // left out.
            val existentes = registros.value.filter { it.id != viagem.id }.mapNotNull { operacional(it, empresa, versoes[it.id]) }
            val payload = SincronizacaoAgendaManager.converterParaRequisicaoMutacao(viagem).copy(versao = versoes[viagem.id])
            val resultado = SinalizacaoAgendaFrota.confirmarViagemRascunhoSegura(
                rascunho, empresa, perfilUsuarioAtivo, token.orEmpty(), existentes,
                FilaConfirmacaoViagemIdempotente.criarComSharedPreferences(prefs),
                executorRemotoConfirmacao = { _, _, chave, _ ->
                    runCatching {
                        val r = ServidorMelTur.confirmarViagemRascunho(uid, viagem.id, chave, payload)
                        JSONObject().put("confirmado_pelo_servidor", r.confirmadoPeloServidor && r.sucesso)
                            .put("situacao", r.situacao ?: r.status.orEmpty()).put("versao", r.versao ?: rascunho.versao + 1)
                            .put("auditoria_id", r.auditoriaId.orEmpty()).put("erro", r.erro ?: "O servidor não confirmou a transição da viagem.")
                    }
                }
            )
            // This is the key sent to the server, and on retry the same key goes into the queued
            // confirmation.
            val chave = resultado.idempotencyKey
            val confirmacoes = SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(prefs, contaLocal)
            if (resultado.confirmadoPeloServidor) {
                // The timestamp only moves forward: atualizadoEm 7000 with a clock of 6995 gives
                // 7001.
                val confirmada = viagem.copy(situacao = "confirmada", atualizadoEm = maxOf(System.currentTimeMillis(), viagem.atualizadoEm + 1))
                // The database row is written before the prefs; if the commit then fails, the
                // message asks for a sync.
                db.viagemDao().salvarViagensNoEscopo(contaLocal, listOf(confirmada))
                // One commit records the new version, drops this trip's queued confirmations and
                // marks the trip synced.
                check(
                    prefs.edit()
                        .putString("versoes_servidor_json", jsonFilas.encodeToString(MapSerializer(String.serializer(), Int.serializer()), versoes + (viagem.id to resultado.viagemAtualizada.versao)))
                        .putString("fila_confirmacao_json", jsonFilas.encodeToString(ListSerializer(ItemFilaConfirmacaoPersistente.serializer()), confirmacoes.filter { it.viagemId != viagem.id }))
                        .putStringSet("ids_sincronizados", prefs.getStringSet("ids_sincronizados", emptySet()).orEmpty() + viagem.id)
                        .putString("durabilidade_revisao", UUID.randomUUID().toString())
                        .commit()
                ) { "Confirmada no servidor, mas não foi possível registrar neste aparelho; sincronize a agenda." }
                if (detalhes.value?.id == viagem.id) detalhes.value = confirmada
                ultimaViagemNotificada.value = confirmada
                mensagemSucesso.value = resultado.mensagemUsuario
            } else {
                // Only an enqueued result with a key is added to the queue; a plain refusal just
                // shows its message.
                if (resultado.enfileiradoParaRetry && chave != null) {
                    // preparar returns both the offline queue that remains and the new
                    // confirmation queue, and the two are written in one commit.
                    val transicao = TransicaoFilasConfirmacao.preparar(
                        contaLocal, SincronizacaoAgendaManager.obterFilaOffline(ctx, contaLocal), confirmacoes,
                        ItemFilaConfirmacaoPersistente(chave, viagem.id, contaLocal, versaoBase = rascunho.versao, ultimoErro = resultado.mensagemUsuario)
                    )
                    check(
                        prefs.edit()
                            .putString("fila_offline_json", jsonFilas.encodeToString(ListSerializer(ItemFilaSincronizacao.serializer()), transicao.offlineRestante))
                            .putString("fila_confirmacao_json", jsonFilas.encodeToString(ListSerializer(ItemFilaConfirmacaoPersistente.serializer()), transicao.confirmacoes))
                            .putString("durabilidade_revisao", UUID.randomUUID().toString())
                            .commit()
                    ) { "Não foi possível guardar a confirmação na fila; tente novamente." }
                    resumoSincronizacao.value = "Confirmação pendente na fila: ${transicao.confirmacoes.size}"
                }
                // Shown on retry and on refusal alike; the trip stays a draft in the database.
                erro.value = resultado.mensagemUsuario
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends instead of showing an error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            erro.value = e.message ?: "Não foi possível confirmar agora. A viagem segue como rascunho."
        } finally {
            // Runs on every outcome: it reloads the list and the last lot, closes the dialog and
            // clears both busy flags.
            registros.value = db.viagemDao().listarViagensPorEmpresa(contaLocal)
            ultimoLote.value = db.viagemDao().ultimoLote(contaLocal)
            rascunhoParaConfirmar.value = null
            confirmandoViagem.value = false
            gravando.value = false
        }
    }
}

/** Exclui ([excluir]) ou recupera a viagem só neste aparelho, pelas regras de perfil e conta de ExclusaoLogicaLocal. */
internal fun alterarExclusaoLocal(
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    idsExcluidos: MutableState<Set<String>>,
    detalhes: MutableState<ViagemEntity?>,
    avisoExclusao: MutableState<String?>,
    excluirLocal: MutableState<ViagemEntity?>,
    viagem: ViagemEntity,
    excluir: Boolean,
) {
    // Shares gravando with the other actions, so only one of these writes runs at a time.
    if (gravando.value) return
    gravando.value = true
    scope.launch {
        try {
            // With no server identity, an empty company id is passed.
            ExclusaoLogicaLocal.alterar(ctx, db, contaLocal, uid, identidadeOficial.value?.empresa?.id.orEmpty(), viagem, excluir)
            // The deleted ids are read again after the change, so the list hides or shows the
            // trip.
            idsExcluidos.value = ExclusaoLogicaLocal.ids(ctx, contaLocal)
            // Deleting the trip open in details closes them; a recovery leaves them open.
            if (excluir && detalhes.value?.id == viagem.id) detalhes.value = null
            avisoExclusao.value = if (excluir) "Viagem excluída deste aparelho. Recupere em Viagens excluídas e canceladas." else "Viagem recuperada."
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            avisoExclusao.value = e.message ?: "Não foi possível alterar a exclusão. Dados preservados."
        } finally {
            excluirLocal.value = null
            gravando.value = false
        }
    }
}

/** Cancela, restaura ou marca como realizada pela operação de ExclusaoLogicaLocal dada em [operacao]. */
private fun executarAcaoViagem(
    scope: CoroutineScope, gravando: MutableState<Boolean>, avisoExclusao: MutableState<String?>, sucesso: String,
    operacao: suspend () -> Unit,
) {
    // A second call while gravando is true is ignored.
    if (gravando.value) return
    gravando.value = true
    scope.launch {
        try {
            operacao()
            // The success text is set only after the operation returns without throwing.
            avisoExclusao.value = sucesso
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            avisoExclusao.value = e.message ?: "Não foi possível concluir a operação. Dados preservados."
        } finally {
            gravando.value = false
        }
    }
}

internal fun restaurarViagemCancelada(
    scope: CoroutineScope, gravando: MutableState<Boolean>, ctx: Context, db: AppDatabase, contaLocal: String,
    uid: String, avisoExclusao: MutableState<String?>, viagem: ViagemEntity,
) = executarAcaoViagem(scope, gravando, avisoExclusao, "Viagem restaurada como rascunho.") {
    ExclusaoLogicaLocal.restaurarViagemCancelada(ctx, db, contaLocal, uid, viagem)
}

internal fun cancelarViagemLocal(
    scope: CoroutineScope, gravando: MutableState<Boolean>, ctx: Context, db: AppDatabase, contaLocal: String,
    uid: String, avisoExclusao: MutableState<String?>, viagemParaCancelar: MutableState<ViagemEntity?>, viagem: ViagemEntity,
) = executarAcaoViagem(scope, gravando, avisoExclusao, "Viagem cancelada. Consulte em Viagens excluídas e canceladas.") {
    // The dialog closes before the operation runs, so it closes even when cancelling fails.
    viagemParaCancelar.value = null
    ExclusaoLogicaLocal.cancelarViagem(ctx, db, contaLocal, uid, viagem)
}

internal fun concluirViagemLocal(
    scope: CoroutineScope, gravando: MutableState<Boolean>, ctx: Context, db: AppDatabase, contaLocal: String,
    uid: String, avisoExclusao: MutableState<String?>, viagem: ViagemEntity,
) = executarAcaoViagem(scope, gravando, avisoExclusao, "Viagem marcada como realizada.") {
    ExclusaoLogicaLocal.concluirViagem(ctx, db, contaLocal, uid, viagem)
}

/**
 * Diálogos das ações sobre uma viagem, abertos pelos estados do hub: confirmar no servidor
 * ([rascunhoParaConfirmar]), cancelar ([viagemParaCancelar]) e excluir deste aparelho ([excluirLocal]).
 */
@androidx.compose.runtime.Composable
internal fun DialogosAcoesViagem(
    confirmar: ConfirmarViagemRascunhoDialogo?,
    rascunhoParaConfirmar: MutableState<ViagemEntity?>,
    confirmandoViagem: MutableState<Boolean>,
    viagemParaCancelar: MutableState<ViagemEntity?>,
    onCancelar: (ViagemEntity) -> Unit,
    excluirLocal: MutableState<ViagemEntity?>,
    onExcluir: (ViagemEntity) -> Unit,
) {
    // Each dialog follows its own state, so more than one can be open at once.
    val alvo = rascunhoParaConfirmar.value
    // Needs both a target and a confirm action; with confirmar null, no dialog shows.
    if (alvo != null && confirmar != null) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = FecharConfirmacaoRascunho(rascunhoParaConfirmar),
            title = { androidx.compose.material3.Text("Confirmar viagem no servidor?") },
            text = { androidx.compose.material3.Text("${alvo.clienteNome} • ${alvo.origem} → ${alvo.destino}") },
            confirmButton = {
                androidx.compose.material3.Button(onClick = confirmar, enabled = !confirmandoViagem.value) {
                    // The label reads confirmandoViagem, and the button stays disabled while it is
                    // true.
                    with(RotuloConfirmarViagemRascunho(confirmandoViagem)) { invoke() }
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = FecharConfirmacaoRascunho(rascunhoParaConfirmar), content = ConteudoBotaoVoltar.conteudo)
            },
        )
    }
    // Here only dismissal and Voltar clear the state; confirming just calls onCancelar with the
    // trip.
    viagemParaCancelar.value?.let { v ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { viagemParaCancelar.value = null },
            title = TituloCancelarViagem.conteudo,
            text = TextoCancelarViagem.conteudo,
            confirmButton = { androidx.compose.material3.Button(onClick = { onCancelar(v) }, content = ConteudoBotaoCancelarViagem.conteudo) },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { viagemParaCancelar.value = null }, content = ConteudoBotaoVoltar.conteudo) },
        )
    }
    // Here only dismissal and Voltar clear excluirLocal; alterarExclusaoLocal also clears it in
    // its finally.
    excluirLocal.value?.let { v ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { excluirLocal.value = null },
            title = { androidx.compose.material3.Text("Excluir esta viagem deste aparelho?") },
            text = { androidx.compose.material3.Text("${v.clienteNome} • ${v.origem} → ${v.destino}") },
            confirmButton = { androidx.compose.material3.Button(onClick = { onExcluir(v) }, content = ConteudoBotaoConfirmarExclusao.conteudo) },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { excluirLocal.value = null }, content = ConteudoBotaoVoltar.conteudo) },
        )
    }
}

/**
 * "Mais opções" dos detalhes (MenuMaisOpcoesContent: cancelar, excluir) e os diálogos de cancelar,
 * excluir e marcar como realizada, que rodam as ações dadas pelo hub.
 */
@androidx.compose.runtime.Composable
internal fun AcoesDetalhesViagem(
    viagem: MutableState<ViagemEntity>,
    menuMaisOpcoes: MutableState<Boolean>,
    mostrarDialogConcluir: MutableState<Boolean>,
    acaoCancelar: (() -> Unit)?,
    acaoExcluir: (() -> Unit)?,
    acaoConcluir: (() -> Unit)?,
) {
    // Keyed by trip id, so opening another trip starts with both dialogs closed.
    val mostrarDialogCancelar = androidx.compose.runtime.remember(viagem.value.id) { androidx.compose.runtime.mutableStateOf(false) }
    val mostrarDialogExcluir = androidx.compose.runtime.remember(viagem.value.id) { androidx.compose.runtime.mutableStateOf(false) }
    val v = viagem.value
    // The menu content receives both local dialog flags and opens the dialogs through them.
    androidx.compose.material3.DropdownMenu(
        expanded = menuMaisOpcoes.value, onDismissRequest = FecharMenuMaisOpcoes(menuMaisOpcoes),
    ) { MenuMaisOpcoesContent(acaoCancelar, acaoExcluir, viagem, menuMaisOpcoes, mostrarDialogCancelar, mostrarDialogExcluir).invoke(this) }
    if (mostrarDialogCancelar.value) androidx.compose.material3.AlertDialog(
        onDismissRequest = FecharDialogCancelar(mostrarDialogCancelar),
        title = TituloCancelarViagem.conteudo,
        text = TextoCancelarViagem.conteudo,
        confirmButton = { androidx.compose.material3.Button(onClick = CancelarAction(acaoCancelar, mostrarDialogCancelar), content = ConteudoBotaoCancelarViagem.conteudo) },
        dismissButton = { androidx.compose.material3.TextButton(onClick = FecharDialogCancelar(mostrarDialogCancelar), content = ConteudoBotaoVoltar.conteudo) },
    )
    if (mostrarDialogExcluir.value) androidx.compose.material3.AlertDialog(
        onDismissRequest = FecharDialogExcluir(mostrarDialogExcluir),
        title = { androidx.compose.material3.Text("Excluir esta viagem deste aparelho?") },
        text = { androidx.compose.material3.Text("${v.clienteNome} • ${v.origem} → ${v.destino}") },
        confirmButton = { androidx.compose.material3.Button(onClick = ExcluirAction(acaoExcluir, mostrarDialogExcluir), content = ConteudoBotaoConfirmarExclusao.conteudo) },
        dismissButton = { androidx.compose.material3.TextButton(onClick = FecharDialogExcluir(mostrarDialogExcluir), content = ConteudoBotaoVoltar.conteudo) },
    )
    // This dialog's flag comes from the caller, unlike the cancel and delete flags kept here.
    if (mostrarDialogConcluir.value) androidx.compose.material3.AlertDialog(
        onDismissRequest = FecharDialogConcluir(mostrarDialogConcluir),
        title = { androidx.compose.material3.Text("Marcar esta viagem como realizada?") },
        text = { androidx.compose.material3.Text("${v.clienteNome} • ${v.origem} → ${v.destino}") },
        confirmButton = { androidx.compose.material3.Button(onClick = ConcluirAction(acaoConcluir, mostrarDialogConcluir)) { androidx.compose.material3.Text("Confirmar") } },
        dismissButton = { androidx.compose.material3.TextButton(onClick = FecharDialogConcluir(mostrarDialogConcluir), content = ConteudoBotaoVoltar.conteudo) },
    )
}
