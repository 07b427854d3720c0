/*
 * Hosts the main screen after login. It owns every piece of UI state as remembered MutableState
 * holders and starts the background loads: server identity, Room flows of trips and financial
 * entries, the next trip, company data, and recovery of an interrupted save. It then composes one
 * foreground screen chosen from those flags. The form, the assistant and the AI chat take priority
 * and end the Box early. After them come trip details, the calendar, the server agenda,
 * notifications, and finally the tab chosen by the route. The helpers below write the same
 * holders: navegar closes overlays before opening a tab, salvar persists a trip and resets the
 * agenda filters, and atualizar reloads trips and the last batch.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.content.Context
import com.drasavo.gestao.BuildConfig
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.FinanceiroSincronizacao
import com.drasavo.gestao.data.local.CadastroDuravel
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.local.ExclusaoLogicaLocal
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.local.FormularioDuravel
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.PoliticaPlanosBeta
import com.drasavo.gestao.domain.PreviaImportacao
import com.drasavo.gestao.domain.RecursoBeta
import com.drasavo.gestao.domain.ResumoViagem
import com.drasavo.gestao.ui.theme.VepcTokens
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Tela principal depois do login: guarda um estado por tela sobreposta e compõe a que estiver
 * aberta; sem nenhuma aberta, mostra o Início. A barra inferior troca de aba por [navegar].
 */
@Composable
fun AgendaRascunhosScreen(uidUsuario: String, onSair: () -> Unit) {
    // The Android context is taken from composition; it is passed on to every repository and
    // action that reads preferences or files.
    val ctx = LocalContext.current
    // The local account comes from the user id. It keys the database, the flows, the exclusions
    // and the recovery below, so a different user restarts them all.
    val contaLocal = remember(uidUsuario) { VinculoAgendaLocal.contaLocalDo(uidUsuario) }
    // The database handle is kept for as long as the account stays the same.
    val db = remember(contaLocal) { AppDatabase.obter(ctx) }

    // Initial values for the agenda, calendar and calendar date come from shared helpers, so every
    // place that needs a default uses the same one.
    val telaAgenda = remember { telaAgendaInicial() }
    val telaCalendario = remember { telaCalendarioInicial() }
    val dataCalendario = remember { DataCalendarioInicial() }
    val telaFinanceiro = remember { mutableStateOf(false) }
    val telaAvisos = remember { mutableStateOf(false) }
    val telaServidor = remember { mutableStateOf(false) }
    val telaMais = remember { mutableStateOf(false) }
    val secaoConfigInicial = remember { mutableStateOf<SecaoConfiguracao?>(null) }
    val chatAberto = remember { mutableStateOf(false) }
    val chatIaAberto = remember { mutableStateOf(false) }
    val textoParaChat = remember { mutableStateOf("") }
    // The form flag and the selected trip also use shared initial helpers.
    val formAberto = remember { formAbertoInicial() }
    val confirmarSaidaFormulario = remember { mutableStateOf(false) }
    val selecionado = remember { selecionadoInicial() }
    val detalhes = remember { mutableStateOf<ViagemEntity?>(null) }
    val historico = remember { mutableStateOf(false) }
    // dataFiltro is shared by the agenda list, the calendar and the form, which opens with the
    // filtered date as its departure date.
    val dataFiltro = remember { DataFiltroInicial() }
    // A single error line for the whole screen, shown in the bottom bar. Most actions clear it
    // before doing their work.
    val erro = remember { mutableStateOf<String?>(null) }
    // Agenda: busca, período, avisos, exclusões e cancelamentos.
    val busca = remember { BuscaInicial() }
    // The period starts from periodoInicial, and salvar sets it back to "Todas".
    val periodo = remember { periodoInicial() }
    val recuperarExclusoes = remember { mutableStateOf(false) }
    // Recursos do plano: vêm do plano que o servidor informa em /api/me; sem resposta, ficam desligados.
    val identidadeOficial = remember { mutableStateOf<IdentidadeOficial?>(null) }
    // Any failure of the identity request leaves identidadeOficial null. The plan rights below are
    // then built with no contract and no server company.
    LaunchedEffect(uidUsuario) { identidadeOficial.value = runCatching { ServidorMelTur.identidade(uidUsuario) }.getOrNull() }
    // The preferences file is per account and is handed to every plan-policy call below.
    val prefsPlano = remember { ctx.getSharedPreferences("vepc_cfg_empresa_$contaLocal", Context.MODE_PRIVATE) }
    // A build-time switch, fixed for the whole session.
    val modoComercialBeta = BuildConfig.VEPC_UPDATE_CHANNEL == "comercial"
    val empresaServidor = identidadeOficial.value?.empresa?.id
    val contratoPlano = identidadeOficial.value?.planoComercial
    // The rights are rebuilt only when the identity value changes. The three permissions and the
    // summary below are keyed on the rights, so they recompute in the same step.
    val direitosPlano = remember(identidadeOficial.value) { PoliticaPlanosBeta.construirDireitosValidadosDoServidor(contratoPlano, empresaServidor, prefsPlano) }
    val podeFinanceiroBeta = remember(direitosPlano) { PoliticaPlanosBeta.permiteComCompatibilidade(modoComercialBeta, direitosPlano, empresaServidor, RecursoBeta.FINANCEIRO, contratoPlano, prefsPlano) }
    val podeChatBeta = remember(direitosPlano) { PoliticaPlanosBeta.permiteComCompatibilidade(modoComercialBeta, direitosPlano, empresaServidor, RecursoBeta.CHAT, contratoPlano, prefsPlano) }
    val resumoPlanoComercial = remember(direitosPlano) { PoliticaPlanosBeta.resumoPlanoComercial(modoComercialBeta, direitosPlano, empresaServidor, contratoPlano, prefsPlano) }
    // Financial sync follows the permission whenever it changes. That includes the value computed
    // before the identity arrives.
    LaunchedEffect(podeFinanceiroBeta) { FinanceiroSincronizacao.definirHabilitado(ctx, contaLocal, podeFinanceiroBeta) }
    val estornoInicialId = remember { mutableStateOf("") }

    val registros = remember { mutableStateOf<List<ViagemEntity>>(emptyList()) }
    val lancamentosLocais = remember { mutableStateOf<List<LancamentoFinanceiroEntity>>(emptyList()) }
    val proxima = remember { mutableStateOf<ViagemEntity?>(null) }
    // combine emits each time either flow emits, pairing the latest trips with the latest entries.
    // Collection lasts while the account key stays the same.
    LaunchedEffect(contaLocal) {
        val dao = db.viagemDao()
        dao.observarViagensDaEmpresa(contaLocal)
            .combine(dao.observarLancamentosDaEmpresa(contaLocal), ::uniaoViagensLancamentos)
            .collect(AtualizarListasLocais(registros, lancamentosLocais))
    }
    // The next trip is queried again every time the trip list changes, so it follows inserts,
    // edits and cancellations.
    LaunchedEffect(registros.value) { proxima.value = db.viagemDao().obterProximaViagem(contaLocal) }

    // Compared as text with dataSaida, so a trip matches only when its stored date uses the same
    // year-month-day form LocalDate.toString produces.
    val hoje = ConfiguracaoEmpresaRepository.hoje().toString()
    val viagensHoje = registros.value.filter { it.dataSaida == hoje }.sortedWith(OrdenacaoPorHoraSaida())
    val sinais = sinalizacoesAgenda(ctx, contaLocal, registros.value)
    // Builds the same summary as resumo() field by field, then keeps only trips that have at least
    // one pendency.
    val pendentes = registros.value.filter { v ->
        val resumo = ResumoViagem(
            v.id, v.dataSaida, v.horaSaida, v.dataRetorno, v.horaRetorno, v.veiculo,
            v.tipoOperacao, v.situacao, v.dataFimServico, v.horaFimServico
        )
        // The signal is null when availability control is off, so only the trip's own fields can
        // make it pending.
        AgendaRegras.identificarPendencias(resumo, v.clienteNome, v.origem, v.destino, sinais[v.id]).isNotEmpty()
    }

    // Ações sobre a viagem: confirmar no servidor, cancelar, excluir deste aparelho.
    val scope = rememberCoroutineScope()
    // One in-flight flag is shared by saving, cancelling, deleting and confirming; salvar ignores
    // a call while it is true.
    val gravando = remember { mutableStateOf(false) }
    // importandoLote is raised by the CSV picker below and disables the agenda's import button
    // until the import clears it.
    val importandoLote = remember { mutableStateOf(false) }
    val mensagemSucesso = remember { mutableStateOf<String?>(null) }
    // The last imported batch, filled by atualizar and the sync; the undo buttons appear only
    // while it is set.
    val ultimoLote = remember { mutableStateOf<LoteImportacaoEntity?>(null) }
    val resumoSincronizacao = remember { mutableStateOf<String?>(null) }
    val ultimaViagemNotificada = remember { mutableStateOf<ViagemEntity?>(null) }
    // The excluded ids are read once per account from local logical exclusion; later changes are
    // written to this holder by the exclusion action.
    val idsExcluidos = remember(contaLocal) { mutableStateOf(ExclusaoLogicaLocal.ids(ctx, contaLocal)) }
    val rascunhoParaConfirmar = remember { mutableStateOf<ViagemEntity?>(null) }
    val confirmandoViagem = remember { mutableStateOf(false) }
    val viagemParaCancelar = remember { mutableStateOf<ViagemEntity?>(null) }
    // The holders for the draft to confirm, the trip to cancel and the trip to delete each open
    // their dialog while they are set.
    val excluirLocal = remember { mutableStateOf<ViagemEntity?>(null) }
    val avisoExclusao = remember { mutableStateOf<String?>(null) }
    // The profile is the empty string until the identity loads, so profile-gated actions start
    // from no profile.
    val perfilUsuarioAtivo = identidadeOficial.value?.usuario?.perfil.orEmpty()
    // Sincronização com o servidor e vínculo da agenda (SincronizacaoServidorAgenda).
    val sincronizandoServidor = remember { mutableStateOf(false) }
    // The sync state and its dialogs are shared by the sync component, the agenda button and the
    // save path.
    val autorizarFilaDialog = remember { mutableStateOf(false) }
    val vinculoDialog = remember { mutableStateOf<IdentidadeOficial?>(null) }
    val avisoFinanceiroSync = remember { mutableStateOf<String?>(null) }
    val dadosEmpresa = remember { mutableStateOf<DadosEmpresaConfig?>(null) }
    // Company data loads once per account; until then dadosEmpresa is null and the screens fall
    // back to their defaults.
    LaunchedEffect(contaLocal) { dadosEmpresa.value = ConfiguracaoEmpresaRepository.obterDadosEmpresa(ctx, contaLocal) }
    // The logo file is read at first composition per account and is replaced by the Mais screen's
    // save callback.
    val arquivoLogoEmpresa = remember(contaLocal) { mutableStateOf(ConfiguracaoEmpresaRepository.obterArquivoLogo(ctx, contaLocal)) }
    val confirmarSaidaMais = remember { mutableStateOf(false) }
    // Importação por CSV (agenda e Mais): prévia, carga num lote e reversão do último lote.
    val previaImportacao = remember { mutableStateOf<PreviaImportacao?>(null) }
    val csvImportadoTexto = remember { mutableStateOf<String?>(null) }
    val confirmarReversao = remember { mutableStateOf(false) }
    // A null uri, meaning the picker was dismissed, does nothing. Otherwise the import flag is
    // raised before the coroutine starts, so the import button disables at once.
    val seletorCsv = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { importandoLote.value = true; scope.launch { seletorCsvImportacao(ctx, it, contaLocal, db, csvImportadoTexto, previaImportacao, telaMais, telaAgenda, historico, erro, mensagemSucesso, importandoLote) } }
    }
    // Composed on every pass regardless of the visible screen, so its effects keep running
    // whichever tab is open.
    SincronizacaoServidorAgenda(
        uidUsuario, contaLocal, db, erro, sincronizandoServidor, autorizarFilaDialog, vinculoDialog, gravando,
        avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso
    )
    // Formulário de viagem: gravação pelo cadastro durável e recuperação de uma gravação interrompida.
    val emailAutenticado = FirebaseAuth.getInstance().currentUser?.email.orEmpty()
    // recuperacaoVerificada and falhaRecuperacao record the outcome of recovering an interrupted
    // save; the failure text is shown in the bottom bar.
    val recuperacaoVerificada = remember { mutableStateOf(false) }
    val falhaRecuperacao = remember { mutableStateOf<String?>(null) }
    // The recovery action is built once per account. It runs when the account is set and again
    // whenever the user taps the failure message.
    val recuperar = remember(contaLocal) {
        onGravar(scope, gravando, ctx, contaLocal, db, formAberto, selecionado, telaAgenda, busca, periodo, dataFiltro,
            ultimoLote, registros, resumoSincronizacao, recuperacaoVerificada, falhaRecuperacao)
    }
    LaunchedEffect(contaLocal) { recuperar() }

    // The cash summary is recomputed from both lists on every composition; only the Início screen
    // shows it.
    val caixa = resumoCaixa(registros.value, lancamentosLocais.value)

    // Rebuilt when the financial permission changes, so the closure never checks a stale value.
    val navegacao = remember(podeFinanceiroBeta) {
        NavegacaoRascunhos(
            podeFinanceiroBeta, formAberto, confirmarSaidaFormulario, erro, telaMais,
            secaoConfigInicial, telaAgenda, telaCalendario, telaFinanceiro, telaAvisos,
            telaServidor, chatAberto, detalhes, historico
        )
    }
    // Route priority is Mais, then Financeiro, then Agenda. With both telaAgenda and telaMais
    // true, the route is "mais"; with none set, it is "inicio".
    val rotaAtual = when {
        telaMais.value -> "mais"
        telaFinanceiro.value -> "financeiro"
        telaAgenda.value -> "agenda"
        else -> "inicio"
    }

    // The bottom bar stacks the error, the recovery failure and the notice or success message
    // above the navigation.
    Scaffold(
        bottomBar = {
            Column {
                // Shown in the alert colour and cleared by the next action that resets erro.
                erro.value?.let { Text(it, Modifier.padding(12.dp), color = VepcTokens.AlertaVermelho) }
                // Tapping the recovery failure retries the same recovery action.
                falhaRecuperacao.value?.let { Text(it, Modifier.clickable(onClick = recuperar).padding(12.dp), color = VepcTokens.AlertaVermelho) }
                (avisoExclusao.value ?: mensagemSucesso.value)?.let { Text(it, Modifier.padding(12.dp)) }
                // Every tab change closes the AI chat first, because navegar does not touch that
                // flag.
                NavegacaoInferior(atual = rotaAtual, aoAbrir = { chatIaAberto.value = false; navegacao(it) }, habilitada = true)
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // A consulta da abertura espera a empresa do servidor: a liberação da versão depende dela.
            empresaServidor?.let { VerificacaoAtualizacaoAutomatica(it) }
            // The form has top priority. Returning from the Box skips every other screen, the
            // action dialogs and the financial overlay while it is open.
            if (formAberto.value) {
                RegistroNovaViagemScreen(
                    contaLocal = contaLocal,
                    inicial = selecionado.value,
                    fichaInicial = selecionado.value?.let { ConfiguracaoEmpresaRepository.obterFichaComplementar(ctx, contaLocal, it.id) },
                    dataSaidaInicial = dataFiltro.value,
                    existentes = registros.value,
                    gravando = gravando,
                    formAberto = formAberto,
                    confirmarSaidaFormulario = confirmarSaidaFormulario,
                    erro = erro,
                    aoSalvar = AgendaRascunhosSalvarComFicha(
                        contaLocal, ctx, scope, gravando, confirmandoViagem, registros, erro, identidadeOficial, dadosEmpresa,
                        emailAutenticado, db, contaLocal, ultimoLote, resumoSincronizacao, sincronizandoServidor, autorizarFilaDialog,
                        avisoFinanceiroSync, mensagemSucesso, selecionado, formAberto, confirmarSaidaFormulario, busca, periodo,
                        dataFiltro, historico, chatAberto, telaAgenda, detalhes, ultimaViagemNotificada, recuperacaoVerificada, falhaRecuperacao
                    )
                )
                // Nothing below the form is composed in this pass.
                return@Box
            }
            // The assistant comes next. It saves drafts through the same path as the form, and its
            // checked queries require a signed-in Firebase user.
            if (chatAberto.value) {
                AssistenteScreen(
                    registros.value, lancamentosLocais.value, textoParaChat.value, gravando.value,
                    AgendaRascunhosFecharChat(chatAberto, textoParaChat),
                    AgendaRascunhosSalvarRascunho(
                        contaLocal, ctx, scope, gravando, confirmandoViagem, registros, erro, identidadeOficial, dadosEmpresa,
                        emailAutenticado, db, contaLocal, ultimoLote, resumoSincronizacao, sincronizandoServidor, autorizarFilaDialog,
                        avisoFinanceiroSync, mensagemSucesso, selecionado, formAberto, confirmarSaidaFormulario, busca, periodo,
                        dataFiltro, historico, chatAberto, telaAgenda, detalhes, ultimaViagemNotificada, recuperacaoVerificada, falhaRecuperacao
                    ),
                    consultaAgendaVerificada = { verificarAgendaChat(checkNotNull(FirebaseAuth.getInstance().currentUser), ctx, contaLocal, db, it) },
                    consultaFinanceiraVerificada = AgendaRascunhosConsultaFinanceiro(podeFinanceiroBeta, FirebaseAuth.getInstance().currentUser, ctx, contaLocal, identidadeOficial, dadosEmpresa, db),
                    perfilUsuario = perfilUsuarioAtivo, contaLocal = contaLocal
                )
                // The assistant hides everything below it, just as the form does.
                return@Box
            }
            // The AI chat model is remembered per account and profile. Each exit callback lowers
            // the flag before moving to the target screen.
            if (chatIaAberto.value) {
                AssistenteChatIaScreen(
                    remember(contaLocal, perfilUsuarioAtivo) { AssistenteChatIaViewModel.criarComContextoAndroid(ctx, ServidorMelTur.BASE_API_URL, RepositorioViagensRoomApp(ctx, contaLocal, db), perfilUsuarioAtivo) },
                    identidadeOficial.value, podeChatBeta, resumoPlanoComercial.modoEssencialAtivo, prefsPlano, rememberEntradaVozChatIa(),
                    { chatIaAberto.value = false; navegacao("agenda") }, { chatIaAberto.value = false; setTelaCalendario(telaCalendario, true) },
                    { chatIaAberto.value = false; navegacao("financeiro") }, { chatIaAberto.value = false }
                )
                // Nothing below the AI chat is composed while it is open.
                return@Box
            }
            // As telas de agenda, calendário, caixa, avisos, servidor, mais, chat, formulário e
            // detalhes entram aqui, cada uma pelo seu estado.
            DialogosAcoesViagem(
                confirmar = rascunhoParaConfirmar.value?.let {
                    // The confirmation dialog content is built only while a draft is waiting to be
                    // confirmed; otherwise null is passed.
                    ConfirmarViagemRascunhoDialogo(it, scope, gravando, confirmandoViagem, importandoLote, erro, mensagemSucesso, ctx, uidUsuario, contaLocal, perfilUsuarioAtivo, db, ultimoLote, registros, resumoSincronizacao, detalhes, ultimaViagemNotificada, rascunhoParaConfirmar)
                },
                rascunhoParaConfirmar = rascunhoParaConfirmar, confirmandoViagem = confirmandoViagem,
                viagemParaCancelar = viagemParaCancelar,
                onCancelar = { cancelarViagemLocal(scope, gravando, ctx, db, contaLocal, uidUsuario, avisoExclusao, viagemParaCancelar, it) },
                excluirLocal = excluirLocal,
                onExcluir = { alterarExclusaoLocal(scope, gravando, ctx, db, contaLocal, uidUsuario, identidadeOficial, idsExcluidos, detalhes, avisoExclusao, excluirLocal, it, true) },
            )
            // A cópia mais nova do banco (cancelada, realizada) substitui a aberta nos detalhes.
            val viagemAberta = detalhes.value?.let { d -> registros.value.firstOrNull { it.id == d.id && it.atualizadoEm > d.atualizadoEm } ?: d }
            // The listed copy replaces the held one only when its atualizadoEm is strictly newer.
            // The server company name is used only when its id equals the one saved in the sync
            // preferences. The saved company name is used only when it differs from the default
            // DadosEmpresaConfig name; otherwise no name is passed.
            if (viagemAberta != null) DetalhesRascunhoScreen(
                db, contaLocal, perfilUsuarioAtivo, emptyList(), emptyList(), viagemAberta, onBack = { setDetalhes(detalhes, null); setEstornoInicialId(estornoInicialId, "") },
                onFinalizarOperacaoCompleta = { _, _, _, _ -> }, uidAutenticado = uidUsuario,
                empresaServidorEsperada = identidadeOficial.value?.empresa?.id.orEmpty(), estornoInicialId = estornoInicialId.value,
                onConfirmarViagem = AgendaRascunhosDefinirAlvo(rascunhoParaConfirmar), confirmandoViagem = confirmandoViagem.value,
                acaoCancelar = { cancelarViagemLocal(scope, gravando, ctx, db, contaLocal, uidUsuario, avisoExclusao, viagemParaCancelar, viagemAberta) },
                acaoExcluir = { alterarExclusaoLocal(scope, gravando, ctx, db, contaLocal, uidUsuario, identidadeOficial, idsExcluidos, detalhes, avisoExclusao, excluirLocal, viagemAberta, true) },
                acaoConcluir = { concluirViagemLocal(scope, gravando, ctx, db, contaLocal, uidUsuario, avisoExclusao, viagemAberta) },
                onEditar = AbrirDetalhesViagemAction(viagemAberta, selecionado, detalhes, formAberto),
                // O texto compartilhado leva o nome da empresa vinculada (/api/me) ou, sem vínculo, o nome salvo em Mais.
                nomeEmpresa = identidadeOficial.value?.empresa
                    ?.takeIf { it.id == ctx.getSharedPreferences("vepc_sinc_agenda_$contaLocal", Context.MODE_PRIVATE).getString("empresa_servidor", null) }?.nome
                    ?: dadosEmpresa.value?.nomeEmpresa?.takeIf { it != DadosEmpresaConfig().nomeEmpresa }
            )
            else if (telaCalendario.value) CalendarioViagensScreen(
                registros.value, dataCalendario.value, AgendaRascunhosSelecionarData(dataCalendario, telaAgenda, dataFiltro),
                AgendaRascunhosSelecionarViagem(detalhes), AgendaRascunhosFecharFormulario(dataCalendario, dataFiltro, telaCalendario, telaAgenda, selecionado, formAberto),
                AgendaRascunhosFecharCalendario(telaCalendario)
            )
            else if (telaServidor.value) AgendaOficialScreen(uidUsuario, AgendaRascunhosFecharTelaServidor(telaServidor))
            else if (telaAvisos.value) {
                // Notifications show only the pending trips with their signals, under their own
                // header.
                Column {
                    // The header gets the avisos flag, which it uses to close the notifications.
                    CabecalhoNotificacoes(telaAvisos)
                    ConteudoAgendaRascunhos(
                        PaddingValues(0.dp), pendentes, resumoSincronizacao, erro, ultimaViagemNotificada,
                        telaAvisos, detalhes, ctx, contaLocal, sinais
                    )
                }
            } else if (rotaAtual == "agenda") {
                // The agenda gets both the list snapshot and its holder. The snapshot drives
                // filtering, and the holder lets imports write reloaded trips back.
                AgendaRascunhosAgenda(
                    registros.value, telaAgenda, secaoConfigInicial, telaMais, historico, busca, periodo, dataFiltro, erro,
                    detalhes, selecionado, formAberto, ultimaViagemNotificada, recuperarExclusoes, idsExcluidos, avisoExclusao,
                    viagemParaCancelar, excluirLocal, gravando, identidadeOficial, ctx, db, contaLocal, uidUsuario, dataCalendario, telaCalendario,
                    importandoLote, mensagemSucesso, ultimoLote, registros, resumoSincronizacao, rascunhoParaConfirmar,
                    previaImportacao, csvImportadoTexto, confirmarReversao, seletorCsv,
                    SincronizarAgendaClick(ctx, contaLocal, scope, erro, sincronizandoServidor, autorizarFilaDialog, uidUsuario, db, emailAutenticado,
                        avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso), SincronizarAgendaText(sincronizandoServidor)
                )
            } else if (rotaAtual == "mais") {
                // Mais falls back to reading the company data directly when the remembered value
                // has not loaded yet.
                TelaMaisOpcoesEstruturada(
                    contaLocal, uidUsuario, emailAutenticado, dadosEmpresa.value ?: ConfiguracaoEmpresaRepository.obterDadosEmpresa(ctx, contaLocal),
                    arquivoLogoEmpresa.value, secaoConfigInicial.value, resumoSincronizacao.value.orEmpty(), sincronizandoServidor.value,
                    ultimoLote.value, empresaServidor, resumoPlanoComercial, AgendaRascunhosSalvarDadosEmpresa(dadosEmpresa, arquivoLogoEmpresa),
                    SincronizarAgora(ctx, contaLocal, scope, erro, sincronizandoServidor, autorizarFilaDialog, uidUsuario, db, emailAutenticado,
                        avisoFinanceiroSync, identidadeOficial, dadosEmpresa, ultimoLote, registros, resumoSincronizacao, mensagemSucesso, telaAgenda, historico),
                    LimparFiltrosEAbrirAgenda(telaMais, secaoConfigInicial, telaAgenda, historico, busca, dataFiltro),
                    AbrirAvisos(telaMais, secaoConfigInicial, telaAvisos), AbrirChatBeta(podeChatBeta, telaMais, secaoConfigInicial, chatIaAberto, erro),
                    AbrirDetalhesViagem(registros, telaMais, secaoConfigInicial, detalhes), SelecionarCsvComErro(seletorCsv, erro),
                    onImportarPrevia(scope, erro, importandoLote, gravando, previaImportacao, csvImportadoTexto, ctx, contaLocal, db, telaMais, telaAgenda, historico, mensagemSucesso),
                    { onFecharMais(telaMais, secaoConfigInicial)(); VoltarParaAgenda(telaAgenda, historico, dataFiltro)(); onSolicitarReversao(confirmarReversao)() },
                    conteudoAtualizacoes = { SecaoAtualizacoesAplicativo(empresaServidor.orEmpty()) },
                    onSolicitarSaida = onSolicitarSaidaMais(confirmarSaidaMais), onVoltar = onFecharMais(telaMais, secaoConfigInicial)
                )
                // The exit confirmation is composed next to Mais and calls onSair only through its
                // own dialog.
                ConfirmacaoSaidaMais(confirmarSaidaMais, onSair)
            } else if (rotaAtual == "inicio") {
                // The name shown prefers the connected user's name when it is not blank, and
                // otherwise the owner's name.
                InicioScreen(
                    nomeProprietario = dadosEmpresa.value?.run { nomeUsuarioConectado.ifBlank { nomeProprietario } },
                    nomeEmpresa = dadosEmpresa.value?.nomeEmpresa ?: "VEPC Gestão",
                    arquivoLogoEmpresa = arquivoLogoEmpresa.value,
                    onAbrirPerfilEmpresa = AgendaRascunhosAbrirMais(secaoConfigInicial, telaMais),
                    onAbrirCalendario = AgendaRascunhosAbrirCalendario(telaCalendario),
                    viagensHoje = viagensHoje,
                    proxima = proxima.value,
                    pendencias = pendentes.size,
                    sinalizacaoProxima = proxima.value?.let { sinais[it.id] },
                    onAbrirChat = EnviarPerguntaChat(podeChatBeta, textoParaChat, chatAberto, erro),
                    onAbrirAgenda = VoltarParaAgenda(telaAgenda, historico, dataFiltro),
                    onAbrirHistorico = AbrirHistorico(telaAgenda, historico, dataFiltro),
                    onAbrirFinanceiro = AbrirFinanceiro(podeFinanceiroBeta, telaFinanceiro, erro),
                    onAbrirServidor = { setTelaServidor(telaServidor, true) },
                    onAbrirAvisos = AbrirAvisos(telaMais, secaoConfigInicial, telaAvisos),
                    onCadastroManual = AbrirFormularioNovo(telaAgenda, selecionado, formAberto),
                    onSair = onSair,
                    onAbrirViagem = AgendaRascunhosSelecionarViagem(detalhes),
                    mostrarResumoFinanceiro = podeFinanceiroBeta,
                    recebidoCentavos = caixa.recebidoCentavos,
                    despesaCentavos = caixa.despesaCentavos,
                    saldoCaixaCentavos = caixa.resultadoCaixaCentavos
                )
            }
            // Composed after the chain, so the cash screen overlays whichever tab is shown, but
            // never while trip details are open.
            if (telaFinanceiro.value && detalhes.value == null) FinanceiroScreen(
                registros.value, lancamentosLocais.value, identidadeOficial.value?.usuario?.perfil == "proprietario",
                AgendaRascunhosEstornarLancamento(registros, estornoInicialId, detalhes), AgendaRascunhosFecharFinanceiro(telaFinanceiro)
            )
        }
    }
}

/**
 * Troca de aba pela barra inferior. Com o formulário aberto, só pede a confirmação de saída; nas
 * demais, fecha as telas sobrepostas e abre a da rota. O Caixa passa pela regra do plano.
 */
internal fun navegar(
    podeFinanceiroBeta: Boolean,
    formAberto: MutableState<Boolean>,
    confirmarSaidaFormulario: MutableState<Boolean>,
    erro: MutableState<String?>,
    telaMais: MutableState<Boolean>,
    secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    telaAgenda: MutableState<Boolean>,
    telaCalendario: MutableState<Boolean>,
    telaFinanceiro: MutableState<Boolean>,
    telaAvisos: MutableState<Boolean>,
    telaServidor: MutableState<Boolean>,
    chatAberto: MutableState<Boolean>,
    detalhes: MutableState<ViagemEntity?>,
    historico: MutableState<Boolean>,
    rota: String
) {
    // With the form open, the requested route is dropped and only the exit confirmation is raised;
    // no screen flag changes.
    if (formAberto.value) {
        // The form's own confirmation dialog reads this flag.
        confirmarSaidaFormulario.value = true
        return
    }
    // A refused Caixa goes through AbrirFinanceiro with the false permission and leaves the
    // current screen untouched.
    if (rota == "financeiro" && !podeFinanceiroBeta) {
        AbrirFinanceiro(podeFinanceiroBeta, telaFinanceiro, erro).invoke()
        return
    }
    // Everything is closed before the target opens. "inicio" therefore needs no branch: all flags
    // end false, so rotaAtual falls back to "inicio".
    erro.value = null
    setTelaMais(telaMais, false)
    setSecaoConfigInicial(secaoConfigInicial, null)
    setTelaAgenda(telaAgenda, false)
    setTelaCalendario(telaCalendario, false)
    setTelaFinanceiro(telaFinanceiro, false)
    setTelaServidor(telaServidor, false)
    telaAvisos.value = false
    chatAberto.value = false
    // Details are cleared because they take priority over every tab in the screen.
    setDetalhes(detalhes, null)
    // The history flag is cleared so that opening the agenda always lands on the main list.
    historico.value = false
    // Any route other than the three listed leaves everything closed, which shows Início.
    when (rota) {
        "agenda" -> setTelaAgenda(telaAgenda, true)
        "financeiro" -> AbrirFinanceiro(podeFinanceiroBeta, telaFinanceiro, erro).invoke()
        "mais" -> setTelaMais(telaMais, true)
    }
}

/**
 * These are plain setters and getters over the hub's holders. Each writes or reads immediately,
 * with no checks and no side effects.
 */
internal fun setTelaAgenda(telaAgenda: MutableState<Boolean>, valor: Boolean) { telaAgenda.value = valor }
internal fun setTelaCalendario(telaCalendario: MutableState<Boolean>, valor: Boolean) { telaCalendario.value = valor }
internal fun setTelaFinanceiro(telaFinanceiro: MutableState<Boolean>, valor: Boolean) { telaFinanceiro.value = valor }
internal fun setTelaServidor(telaServidor: MutableState<Boolean>, valor: Boolean) { telaServidor.value = valor }
internal fun setTelaMais(telaMais: MutableState<Boolean>, valor: Boolean) { telaMais.value = valor }
internal fun setSecaoConfigInicial(secaoConfigInicial: MutableState<SecaoConfiguracao?>, valor: SecaoConfiguracao?) { secaoConfigInicial.value = valor }
internal fun setDetalhes(detalhes: MutableState<ViagemEntity?>, valor: ViagemEntity?) { detalhes.value = valor }
internal fun getRegistros(registros: MutableState<List<ViagemEntity>>): List<ViagemEntity> = registros.value
internal fun setEstornoInicialId(estornoInicialId: MutableState<String>, valor: String) { estornoInicialId.value = valor }
internal fun setChatAberto(chatAberto: MutableState<Boolean>, valor: Boolean) { chatAberto.value = valor }
internal fun setTextoParaChat(textoParaChat: MutableState<String>, valor: String) { textoParaChat.value = valor }

/**
 * Grava a viagem do formulário pelo cadastro durável (viagem, paradas de ida, ficha e observação
 * juntas). Gravada, o formulário fecha e a agenda abre sem filtros, onde a viagem aparece.
 */
internal fun salvar(
    contaLocal: String,
    ctx: Context,
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    confirmandoViagem: MutableState<Boolean>,
    registros: MutableState<List<ViagemEntity>>,
    erro: MutableState<String?>,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    dadosEmpresa: MutableState<DadosEmpresaConfig?>,
    emailAutenticado: String,
    db: AppDatabase,
    uid: String?,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    resumoSincronizacao: MutableState<String?>,
    sincronizandoServidor: MutableState<Boolean>,
    autorizarFilaDialog: MutableState<Boolean>,
    avisoFinanceiroSync: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    selecionado: MutableState<ViagemEntity?>,
    formAberto: MutableState<Boolean>,
    confirmarSaidaFormulario: MutableState<Boolean>,
    busca: MutableState<String>,
    periodo: MutableState<String>,
    dataFiltro: MutableState<String?>,
    historico: MutableState<Boolean>,
    chatAberto: MutableState<Boolean>,
    telaAgenda: MutableState<Boolean>,
    detalhes: MutableState<ViagemEntity?>,
    ultimaViagemNotificada: MutableState<ViagemEntity?>,
    recuperacaoVerificada: MutableState<Boolean>,
    falhaRecuperacao: MutableState<String?>,
    v: ViagemEntity,
    ficha: FichaComplementarViagem = FichaComplementarViagem(v.id),
    telefone: String? = null,
    paradasNovas: List<ParadaForm> = emptyList(),
    pendente: Boolean = false
) {
    // A second call while a save runs is ignored, not queued. The flag is raised synchronously
    // before the launch, so two taps in the same frame cannot both start a save.
    if (gravando.value) return
    gravando.value = true
    // The coroutine runs in the screen's scope and is cancelled if the screen leaves composition.
    scope.launch {
        try {
            // Each new stop becomes an outbound "ida" point with order 0 and a fresh UUID, and a
            // blank name or address is stored as null. The phone, when given, becomes one pair
            // with an empty key. The opened trip is passed along only when its id matches the trip
            // being saved.
            val pontos = paradasNovas.map {
                PontoItinerarioEntity(UUID.randomUUID().toString(), v.id, "ida", 0, "parada", it.nome.ifBlank { null }, it.endereco.ifBlank { null })
            }
            // Editing compares against the trip as it was opened; a new or duplicated trip has none.
            CadastroDuravel.salvar(ctx, contaLocal, db, v, ficha.copy(viagemId = v.id), pontos, listOfNotNull(telefone?.let { "" to it }), selecionado.value?.takeIf { it.id == v.id })
            // This runs only after the durable save returns; an exception skips it and the
            // clean-up below.
            FormularioDuravel.concluir(ctx, contaLocal)
            // The form and overlays are closed and the filters reset, so the saved trip is not
            // hidden. For example, a search "Porto", period "Hoje" or a picked date would
            // otherwise leave a trip for another day or client out of the list.
            erro.value = null
            confirmarSaidaFormulario.value = false
            formAberto.value = false
            selecionado.value = null
            detalhes.value = null
            chatAberto.value = false
            historico.value = false
            busca.value = ""
            // "Todas" is the one period that keeps every date, including unreadable ones.
            periodo.value = "Todas"
            dataFiltro.value = null
            telaAgenda.value = true
            // The success text shares the bottom-bar line with the exclusion notice, which takes
            // precedence when both are set.
            mensagemSucesso.value = "Viagem salva na agenda."
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen ends the coroutine instead of
            // showing an error.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message, and the form stays open with its data so the
            // user can retry.
            erro.value = "Não foi possível salvar a viagem: ${e.message}"
        } finally {
            // Runs on every path, including cancellation, so the flag can never stay raised after
            // a save ends.
            gravando.value = false
        }
    }
}

/** Relê da base as viagens e o último lote importado da conta. */
internal suspend fun atualizar(
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    ultimoLote: MutableState<LoteImportacaoEntity?>,
    registros: MutableState<List<ViagemEntity>>,
    resumoSincronizacao: MutableState<String?>
) {
    // These are two separate reads: trips first, then the latest batch of the same account.
    registros.value = db.viagemDao().listarViagensPorEmpresa(contaLocal)
    ultimoLote.value = db.viagemDao().ultimoLote(contaLocal)
}
/**
 * More plain accessors over the hub's holders, for callbacks built in other files; they write the
 * value as given.
 */
internal fun setDataCalendario(dataCalendario: MutableState<String>, valor: String) { dataCalendario.value = valor }
internal fun getDataCalendario(dataCalendario: MutableState<String>): String = dataCalendario.value
internal fun getTelaAgenda(telaAgenda: MutableState<Boolean>): Boolean = telaAgenda.value
internal fun setDataFiltro(dataFiltro: MutableState<String?>, valor: String?) { dataFiltro.value = valor }
internal fun setSelecionado(selecionado: MutableState<ViagemEntity?>, valor: ViagemEntity?) { selecionado.value = valor }
internal fun setFormAberto(formAberto: MutableState<Boolean>, valor: Boolean) { formAberto.value = valor }
