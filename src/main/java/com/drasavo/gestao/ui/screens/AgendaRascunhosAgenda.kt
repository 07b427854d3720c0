/*
 * Builds the Agenda tab from the full trip list. It first derives the visible cards by chaining
 * filters: local exclusions, the agenda-or-history rule, the search term, and then either an exact
 * picked date or the chosen period. The result is sorted by departure. All state lives in
 * MutableState holders owned by the caller, so every control here only writes those holders and
 * the hub recomposes with the new values. The same trip list also feeds the availability signals,
 * looked up by trip id for each card, and the recovery dialog of excluded or cancelled trips.
 * Import, undo and sync actions arrive prebuilt and are only wired to buttons.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PreviaImportacao
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.ResumoViagem
import com.drasavo.gestao.domain.SinalizacaoAgenda
import com.drasavo.gestao.domain.SinalizacaoViagem
import com.drasavo.gestao.domain.TipoSinalizacaoAgenda
import java.time.LocalDate

/** Resumo da viagem para as regras da agenda. */
internal fun ViagemEntity.resumo(): ResumoViagem = ResumoViagem(
    id, dataSaida, horaSaida, dataRetorno, horaRetorno, veiculo,
    tipoOperacao, situacao, dataFimServico, horaFimServico
)

/** Sinais da agenda (veículo em dois lugares) quando a empresa controla a disponibilidade. */
internal fun sinalizacoesAgenda(ctx: Context, contaLocal: String, registros: List<ViagemEntity>): Map<String, SinalizacaoViagem> =
    if (ConfiguracaoEmpresaRepository.controlarDisponibilidade(ctx, contaLocal)) SinalizacaoAgenda.analisar(registros.map { it.resumo() }) else emptyMap()

/** Períodos do filtro da agenda; "Todas" é o inicial de [periodoInicial]. */
private val periodosAgenda = listOf("Todas", "Hoje", "Semana", "Mês")

/**
 * Decides whether a departure date falls in the chosen period relative to today. "Semana" covers
 * today plus the next six days: with today on day 10, days 10 to 16 pass, while day 9 and day 17
 * do not. "Mês" compares both year and month, so the same month of another year does not match.
 * Any unknown period name keeps every trip.
 */
private fun noPeriodo(periodo: String, dataSaida: String, hoje: LocalDate): Boolean {
    // A departure date that AgendaRegras.data cannot read cannot be placed in any window, so that
    // trip survives only the unfiltered "Todas" period.
    val data = AgendaRegras.data(dataSaida) ?: return periodo == "Todas"
    return when (periodo) {
        "Hoje" -> data == hoje
        "Semana" -> !data.isBefore(hoje) && data.isBefore(hoje.plusDays(7))
        "Mês" -> data.year == hoje.year && data.month == hoje.month
        else -> true
    }
}

/**
 * Aba Agenda do hub: cabeçalho, busca, filtros de período e de data, histórico, cartões com o
 * menu de cada viagem e o acesso às viagens excluídas e canceladas.
 */
@Composable
internal fun AgendaRascunhosAgenda(
    registros: List<ViagemEntity>,
    telaAgenda: MutableState<Boolean>,
    secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    telaMais: MutableState<Boolean>,
    historico: MutableState<Boolean>,
    busca: MutableState<String>,
    periodo: MutableState<String>,
    dataFiltro: MutableState<String?>,
    erro: MutableState<String?>,
    detalhes: MutableState<ViagemEntity?>,
    selecionado: MutableState<ViagemEntity?>,
    formAberto: MutableState<Boolean>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    recuperarExclusoes: MutableState<Boolean>,
    idsExcluidos: MutableState<Set<String>>,
    avisoExclusao: MutableState<String?>,
    viagemParaCancelar: MutableState<ViagemEntity?>,
    excluirLocal: MutableState<ViagemEntity?>,
    gravando: MutableState<Boolean>,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    dataCalendario: MutableState<String>,
    telaCalendario: MutableState<Boolean>,
    importandoLote: MutableState<Boolean>, mensagemSucesso: MutableState<String?>, ultimoLote: MutableState<LoteImportacaoEntity?>,
    registrosEstado: MutableState<List<ViagemEntity>>, resumoSincronizacao: MutableState<String?>,
    rascunhoParaConfirmar: MutableState<ViagemEntity?>,
    previaImportacao: MutableState<PreviaImportacao?>, csvImportadoTexto: MutableState<String?>, confirmarReversao: MutableState<Boolean>,
    seletorCsv: ManagedActivityResultLauncher<Array<String>, Uri?>,
    sincronizarAgenda: SincronizarAgendaClick, textoSincronizarAgenda: SincronizarAgendaText,
) {
    // Coroutines launched from this scope are cancelled when the tab leaves composition, so
    // preview imports, undo and menu actions started here stop if the tab is closed.
    val scope = rememberCoroutineScope()
    // Whether the error details are expanded; it is kept across recompositions and reset when the
    // tab is recomposed from scratch.
    val detalhesErroAbertos = remember { mutableStateOf(false) }
    // Importação por CSV: a prévia, o seletor e a reversão vêm do hub (também os abre o Mais).
    val (mostrarPendencias, mostrarItens) = List(2) { remember { mutableStateOf(false) } }
    // Read once per composition, so the history split and the period windows below all judge
    // against the same day.
    val hoje = ConfiguracaoEmpresaRepository.hoje()
    // This is an empty map when the company does not control availability, so every sinais[v.id]
    // below yields null and no card shows a conflict.
    val sinais = sinalizacoesAgenda(ctx, contaLocal, registros)
    // Feeds the recovery button and dialog. A trip counts if its id is in the local exclusion set,
    // or if its situation is either spelling of cancelled. A trip matching both conditions still
    // appears once, because this is a single filter over the list.
    val excluidasOuCanceladas = registros.filter { it.id in idsExcluidos.value || it.situacao in setOf("cancelada", "cancelado") }
    // Trimmed so that a search made only of spaces behaves as no search.
    val termo = busca.value.trim()
    // Excluded ids go first. The history flag then swaps the agenda rule for the history rule. The
    // search matches client, origin or destination, ignoring case. A picked date replaces the
    // period entirely by exact text equality with dataSaida, so with "Hoje" selected and a date
    // picked, only that date's trips show. The result is ordered by the first shared comparator,
    // with the second one breaking ties.
    val visiveis = registros
        .filter { it.id !in idsExcluidos.value }
        .filter { if (historico.value) AgendaRegras.historico(it.resumo(), hoje) else AgendaRegras.visivelNaAgendaPrincipal(it.resumo(), hoje) }
        .filter { termo.isEmpty() || listOf(it.clienteNome, it.origem, it.destino).any { c -> c.contains(termo, ignoreCase = true) } }
        .filter { dataFiltro.value?.let { d -> it.dataSaida == d } ?: noPeriodo(periodo.value, it.dataSaida, hoje) }
        .sortedWith(compareBy(ordenarPorDataSaida, ordenarPorHoraSaida))

    // The header stays fixed above the scrolling list.
    Column(Modifier.fillMaxSize()) {
        // The header gets the tab, settings-section, Mais and history holders, because its actions
        // switch between those screens.
        CabecalhoAgenda(telaAgenda, secaoConfigInicial, telaMais, historico).invoke()
        // Every control is a list item, so the search, filters and buttons scroll together with
        // the cards.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // Each keystroke is written back through AtualizarBusca, and the next composition
                // recomputes visiveis with the new term.
                OutlinedTextField(
                    value = busca.value,
                    onValueChange = AtualizarBusca(busca),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Buscar cliente, origem ou destino") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = { BuscaIconButton(busca).invoke() },
                    singleLine = true,
                )
            }
            // Period buttons, one per entry of periodosAgenda.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each click handler receives the date filter holder as well as the period,
                    // since a picked date overrides any period chosen here.
                    periodosAgenda.forEach { nome ->
                        TextButton(onClick = PeriodoFiltroClick(nome, periodo, dataFiltro)) { PeriodoFiltroText(nome, periodo).invoke() }
                    }
                }
            }
            item {
                Column {
                    // The picker writes the chosen day into dataFiltro, which switches the list
                    // from period filtering to exact-date filtering.
                    OutlinedButton(onClick = DatePickerAbrir(this, ctx, dataFiltro), modifier = Modifier.fillMaxWidth()) { DataFiltroTexto(dataFiltro) }
                    // The clear button appears only while a date is picked; with no date, the
                    // period filter is already in effect.
                    if (dataFiltro.value != null) {
                        TextButton(onClick = LimparDataFiltro(dataFiltro), content = RotuloBotaoMostrarTodasDatas.showAllDatesLabel)
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The new-trip handler gets the selection, the form flag and the error holder.
                    Button(onClick = NovoRegistroClick(selecionado, formAberto, erro), content = ConteudoBotaoNovaViagem.newTripButtonContent)
                    // Only one of the two buttons shows: in history mode it leads back to the
                    // agenda, otherwise it opens the history. Both also receive the date filter
                    // holder.
                    if (historico.value) {
                        OutlinedButton(onClick = VoltarParaAgenda(telaAgenda, historico, dataFiltro)) { Text("Voltar para a agenda") }
                    } else {
                        OutlinedButton(onClick = AbrirHistorico(telaAgenda, historico, dataFiltro)) { Text("Histórico") }
                    }
                }
            }
            // The calendar button gets the current date filter along with the calendar date and
            // calendar flag.
            item { OutlinedButton(onClick = CalendarioAbrirClick(dataFiltro, dataCalendario, telaCalendario), modifier = Modifier.fillMaxWidth(), content = RotuloBotaoCalendarioViagens.tripCalendarButtonLabel) }
            // The click handler and the label are built by the hub; the label is invoked with this
            // button's RowScope.
            item { OutlinedButton(onClick = sincronizarAgenda, modifier = Modifier.fillMaxWidth()) { textoSincronizarAgenda(this) } }
            item {
                // The button is disabled while importandoLote is true, so a second CSV cannot be
                // picked here while a batch is loading.
                OutlinedButton(onClick = AbrirSeletorCsv(seletorCsv), modifier = Modifier.fillMaxWidth(), enabled = !importandoLote.value, content = RotuloBotaoImportarCsvViagens.importCsvButtonLabel)
                // The undo button appears only once a last imported batch is known; it raises the
                // confirmation flag read by the dialog below.
                if (ultimoLote.value != null) OutlinedButton(onClick = onSolicitarReversao(confirmarReversao), modifier = Modifier.fillMaxWidth(), content = RotuloBotaoDesfazerImportacao.undoImportButtonLabel)
            }
            // The preview card exists only while a preview is held. Its column receives every
            // holder that confirming or discarding the import must update.
            previaImportacao.value?.let { previa ->
                item {
                    Card {
                        with(AgendaRascunhosPreviaColuna(previa, mostrarPendencias, mostrarItens, previaImportacao, importandoLote, scope, csvImportadoTexto, erro,
                            mensagemSucesso, db, contaLocal, ctx, ultimoLote, registrosEstado, resumoSincronizacao, ultimaViagemNotificada)) { invoke() }
                    }
                }
            }
            // The error item only appears while an error message is set; the expansion flag is
            // shared with the message content.
            erro.value?.let { mensagem -> item { MensagemErroContent(mensagem, detalhesErroAbertos).Content() } }
            // A shortcut to the last trip that produced a notification, shown only while one is
            // held.
            ultimaViagemNotificada.value?.let { vNotif ->
                item {
                    TextButton(onClick = { AbrirViagemNotificadaAction(vNotif, detalhes, erro).invoke() }) {
                        with(AbrirViagemRelacionadaLabel(vNotif)) { invoke() }
                    }
                }
            }
            // The empty-state text depends on the mode, so history and agenda report their own
            // empty case.
            if (visiveis.isEmpty()) {
                item { Text(if (historico.value) "Nenhuma viagem no histórico." else "Nenhuma viagem encontrada para os filtros escolhidos.") }
            }
            // Keying by id keeps each card's remembered menu flag attached to its trip when
            // filters reorder or drop items.
            items(visiveis, key = { it.id }) { v ->
                val menuAbertoCard = remember(v.id) { mutableStateOf(false) }
                Box {
                    // Both the warning and the overlap flag come from the same sinais entry, which
                    // is null when the trip has no signal or control is off.
                    CartaoViagemPadronizado(
                        v,
                        aviso = AgendaRegras.obterAvisoCartao(v.resumo(), v.clienteNome, v.origem, v.destino, sinais[v.id]),
                        alertaConflitoHorario = sinais[v.id]?.tipo == TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR,
                        aoAbrir = AbrirDetalhes(v, detalhes, erro),
                    )
                    // Drawn over the card's top-right corner inside the Box, so it opens the menu
                    // without triggering the card's own open action.
                    IconButton(onClick = AbrirMenuCard(menuAbertoCard), modifier = Modifier.align(Alignment.TopEnd)) {
                        Icon(Icons.Default.MoreVert, "Opções da viagem")
                    }
                    DropdownMenu(expanded = menuAbertoCard.value, onDismissRequest = FecharMenuCard(menuAbertoCard)) {
                        // The shared menu receives the user profile, which is the empty string
                        // until the server identity has loaded.
                        MenuViagemRascunho(
                            v, viagemParaCancelar, identidadeOficial.value?.usuario?.perfil.orEmpty(), excluirLocal,
                            menuAbertoCard, scope, gravando, ctx, db, contaLocal, uid, avisoExclusao,
                        )
                        DropdownMenuItem(
                            text = { Row { RotuloBotaoEditar.editButtonLabel(this) } },
                            onClick = { menuAbertoCard.value = false; SelecionarParaFormulario(v, selecionado, formAberto, erro).invoke() },
                        )
                        // Confirming on the server is offered only for trips in "rascunho" or
                        // "a_conferir"; both edit and confirm close the menu before acting.
                        if (v.situacao in setOf("rascunho", "a_conferir")) DropdownMenuItem(
                            text = { Text("Confirmar viagem no servidor") },
                            onClick = { menuAbertoCard.value = false; ConfirmarRascunho(v, rascunhoParaConfirmar, erro).invoke() },
                        )
                    }
                }
            }
            // The recovery entry appears only when at least one trip is excluded or cancelled, and
            // it shows their count.
            if (excluidasOuCanceladas.isNotEmpty()) {
                item {
                    TextButton(onClick = RecuperarExclusoes(recuperarExclusoes)) {
                        ExcluidasOuCanceladasIconRow(excluidasOuCanceladas.size).invoke(this)
                    }
                }
            }
        }
    }

    // The undo confirmation shows while the flag is raised. The confirm action gets the holders it
    // must reload or clear after removing the last batch.
    if (confirmarReversao.value) {
        AlertDialog(
            onDismissRequest = FecharConfirmacaoReversao(confirmarReversao),
            confirmButton = {
                TextButton(onClick = ConfirmarReversaoAction(confirmarReversao, ultimoLote, scope, importandoLote, erro, db, contaLocal, ctx, registrosEstado,
                    resumoSincronizacao, previaImportacao, csvImportadoTexto, ultimaViagemNotificada, mensagemSucesso)) { Text("Desfazer") }
            },
            dismissButton = { TextButton(onClick = FecharConfirmacaoReversao(confirmarReversao)) { Text("Cancelar") } },
            title = { Text("Desfazer última importação?") },
            text = { Text("As viagens do último lote importado saem da agenda.") },
        )
    }

    // The recovery dialog lists the same excluidasOuCanceladas list as the button. Closing it only
    // lowers the flag.
    if (recuperarExclusoes.value) {
        AlertDialog(
            onDismissRequest = { recuperarExclusoes.value = false },
            confirmButton = { TextButton(onClick = { recuperarExclusoes.value = false }) { Text("Fechar") } },
            title = { Text("Viagens excluídas e canceladas") },
            text = {
                LazyColumn {
                    // Each row is told whether the trip is cancelled and whether it is locally
                    // excluded, using the same tests that built the list.
                    items(excluidasOuCanceladas, key = { it.id }) { alvo ->
                        AgendaRascunhosLinhaLambda(
                            alvo.situacao in setOf("cancelada", "cancelado"), alvo, gravando, alvo.id in idsExcluidos.value,
                            scope, ctx, db, contaLocal, uid, identidadeOficial, idsExcluidos, avisoExclusao, excluirLocal,
                            detalhes, recuperarExclusoes,
                        )
                    }
                }
            },
        )
    }
}
