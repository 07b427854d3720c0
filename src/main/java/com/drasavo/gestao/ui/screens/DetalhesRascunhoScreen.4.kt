package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DetalhesRascunhoScreen(
    empresaId: String,
    uidAutenticado: String,
    empresaServidorEsperada: String?,
    empresaAutenticada: Boolean,
    onEditar: (String) -> Unit,
    onReverterConcluido: (String) -> Unit,
    onExcluido: () -> Unit,
    onVoltar: () -> Unit
) {
    val context = LocalContext.current
val database = remember(empresaId) { AppDatabase.obter(context) }
    val preferences = remember { context.getSharedPreferences("vepc_gestao", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    val viagem = remember { mutableStateOf<ViagemEntity?>(null) }
    var ida by remember { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    var retorno by remember { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    val lancamentos = remember { mutableStateOf<List<LancamentoFinanceiroEntity>>(emptyList()) }
    val observacoes = remember { mutableStateOf<List<ItemObservacaoInteligente>>(emptyList()) }
    var confirmarExclusao by remember { mutableStateOf(false) }
    val lancamentoParaEstorno = remember { mutableStateOf<LancamentoFinanceiroEntity?>(null) }
    val motivoEstorno = remember { mutableStateOf("") }
    val trabalhando = rememberSaveable(key = "detalhes-rascunho-trabalhando") { mutableStateOf(false) }
    val erro = rememberSaveable(key = "detalhes-rascunho-erro") { mutableStateOf<String?>(null) }

// Runs a history write after the main action has already succeeded. A storage failure is shown in
// erro and returns false instead of throwing, so that success is never reported as a failure.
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

suspend fun atualizar() {
        val carregada = database.viagemDao().listarViagensPorEmpresa(empresaId).firstOrNull { it.id == viagem.value?.id }
        viagem.value = carregada
        // With no trip loaded, every list becomes empty rather than keeping rows from an earlier
        // trip.
        ida = carregada?.let { database.viagemDao().listarPontosPorSentido(empresaId, it.id, "ida") }.orEmpty()
        retorno = carregada?.let { database.viagemDao().listarPontosPorSentido(empresaId, it.id, "retorno") }.orEmpty()
        val dadosAtualizados = carregada?.let { database.viagemDao().listarLancamentos(empresaId, it.id) }.orEmpty()
        lancamentos.value = dadosAtualizados
        observacoes.value = carregada?.let { montarObservacoesInteligentes(preferences, empresaId, database, it) }.orEmpty()
    }

fun estornarConcluido(
        lancamento: LancamentoFinanceiroEntity,
        empresa: String,
        motivoAuditoria: String,
        viagemAtual: ViagemEntity,
        sessaoValidada: IdentidadeOficial
    ): LancamentoFinanceiroEntity {
        // Authorization is checked again when the entry is built. Both the screen's session flags
        // and the identity returned by the server must name the owner profile for this company.
        if (!empresaAutenticada || empresaServidorEsperada != empresa || sessaoValidada.usuario.perfil != "proprietario") {
            throw IllegalArgumentException("O estorno exige acesso autenticado do proprietário nesta empresa.")
        }
        // Only an active entry of this company and this trip can be reversed, and its category and
        // value must be valid. Entries of zero or negative value are refused, except "Multa do
        // dia".
        if (lancamento.empresaId != empresa || lancamento.viagemId != viagemAtual.id || lancamento.status != "ATIVO" || !textoFinanceiroValido(lancamento.categoria) || !valorFinanceiroValido(lancamento.valorCentavos) || (lancamento.valorCentavos <= 0L && !lancamento.categoria.trim().equals("Multa do dia", ignoreCase = true))) {
            throw IllegalArgumentException("Lançamento indisponível para estorno.")
        }
        // The same UUID serves as the entry id and the mutationId.
        val identificador = UUID.randomUUID().toString()
        // The reversal is a new entry with the amount negated, for example 1500 becomes -1500. It
        // links back through eventoOrigemId, and the original entry is left untouched.
        return LancamentoFinanceiroEntity(
            id = identificador,
            empresaId = lancamento.empresaId,
            viagemId = lancamento.viagemId,
            categoria = lancamento.categoria.trim(),
            valorCentavos = -lancamento.valorCentavos,
            status = "ATIVO",
            motivoAuditoria = motivoAuditoria.trim(),
            eventoOrigemId = lancamento.id,
            atualizadoPor = sessaoValidada.usuario.id,
            versao = 1,
            mutationId = identificador,
            criadoEmMillis = System.currentTimeMillis()
        )
    }

fun estornar(alvo: LancamentoFinanceiroEntity, motivo: String) {
        // While trabalhando is set, a second tap is rejected, so one entry cannot be reversed
        // twice in parallel.
        if (!empresaAutenticada || trabalhando.value) {
            erro.value = "O estorno exige acesso autorizado do proprietário e conexão para validar a sessão."
            return
        }
        val motivoLimpo = motivo.trim()
        if (motivoLimpo.isBlank()) {
            erro.value = "Informe o motivo do estorno para auditoria contábil."
            return
        }
        scope.launch {
            trabalhando.value = true
            erro.value = null
            // Once the financial entry is stored, later failures must not report the reversal as lost.
            var financeiroRegistrado = false
            try {
                val oficial = ServidorMelTur.identidade(uidAutenticado)
                // The server identity must match the company this screen expects, not only the
                // local session.
                require(oficial.usuario.perfil == "proprietario" && empresaServidorEsperada != null && oficial.empresa.id == empresaServidorEsperada) {
                    "O servidor não autorizou o estorno nesta empresa."
                }
                // viagem.value is non-null here, because the dialog that calls this only renders
                // after the null return below.
                val concluido = CadastroDuravel.registrarFinanceiroAuditavel(context, empresaId, database, viagem.value!!.id, oficial.usuario.id) {
                    estornarConcluido(alvo, empresaId, motivoLimpo, viagem.value!!, oficial)
                }
                financeiroRegistrado = true
                atualizar()
                // concluido is false when the financial entry was stored but its history entry was
                // not.
                if (!concluido) {
                    erro.value = "Estorno registrado no financeiro; histórico pendente para recuperação."
                }
                // The dialog and the reason are cleared only on success. After a failure the
                // dialog stays open and keeps the typed reason.
                lancamentoParaEstorno.value = null
                motivoEstorno.value = ""
            } catch (excecao: CancellationException) {
                throw excecao
            } catch (excecao: Exception) {
                // Once the entry is stored, a later failure, such as the refresh, must not tell
                // the user the reversal was lost.
                erro.value = if (financeiroRegistrado) {
                    "Estorno registrado no financeiro; confira a lista e o histórico."
                } else {
                    excecao.message ?: "Falha ao registrar estorno contábil."
                }
            } finally {
                trabalhando.value = false
            }
        }
    }

    // Nothing below renders until the trip has loaded.
    val atual = viagem.value ?: return

objetivoNaoFaturadoParaAuditoria(atual)?.let { motivoNaoFaturado ->
        FinanceiroBox(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            contentDescription = "Objetivo: $motivoNaoFaturado."
        }, "Objetivo da viagem em rascunho", "$motivoNaoFaturado. Causa operacional; não representa cobrança pendente.", Color(0xFFDDEBFF), Accent)
    }
    observacoes.value.forEach { observacao -> InfoBox(observacao.titulo, observacao.texto, observacao.cor) }
    Text("Itinerário de ida", color = Ink, fontWeight = FontWeight.Bold)
    ida.forEach { TimelineRow(it.horarioPlanejadoIda, "Saída · ${it.nome}", "${it.endereco} · ${it.cidade}") }
    Text("Itinerário de retorno", color = Ink, fontWeight = FontWeight.Bold)
    // With no return points, a single placeholder row is built from the trip's return address and
    // city.
    retorno.ifEmpty { listOf(PontoItinerarioEntity("", empresaId, atual.id, "Aguardando retorno do evento", atual.enderecoRetorno, atual.cidadeRetorno, "", dataFutura(atual.dataRetorno, 18), categoria = "DESTINO_PRINCIPAL")) }.forEach { TimelineRow(it.horarioPlanejadoRetorno, "Saída · ${it.nome}", it.endereco) }
    ListaFinanceiraDesacoplada(
        financeiro = lancamentos.value,
        usuarioPodeGerirFinanceiro = empresaAutenticada && empresaServidorEsperada == empresaId && uidAutenticado.isNotBlank(),
        operacaoProtegida = trabalhando.value,
        empresaServidorEsperada = empresaServidorEsperada,
        sessaoReservada = empresaServidorEsperada == empresaId && uidAutenticado.isNotBlank(),
        onEstornar = { lancamentoParaEstorno.value = it }
    )
    // The confirm button stays enabled, but estornar ignores taps while an operation is running.
    lancamentoParaEstorno.value?.let { lancamento ->
        AlertDialog(
            onDismissRequest = { lancamentoParaEstorno.value = null },
            title = { Text("Estornar lançamento") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Text("Informe o motivo para registrar o estorno sem apagar o histórico original.") ; AppField(motivoEstorno.value, { motivoEstorno.value = it }, "Motivo do estorno", maxLength = 240, enabled = !trabalhando.value) } },
            confirmButton = { TextButton(onClick = { estornar(lancamento, motivoEstorno.value) }) { Text("Registrar") } },
            dismissButton = { FinanceiroOutlinedButton(onClick = { lancamentoParaEstorno.value = null }, enabled = !trabalhando.value) { Text("Cancelar") } }
        )
    }
    FinanceiroFilledButton(
        onClick = { onEditar(atual.id) },
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
        colors = ButtonDefaults.buttonColors(containerColor = Link, contentColor = Color.White)
    ) { Text("Duplicar/editar este rascunho") }
}
