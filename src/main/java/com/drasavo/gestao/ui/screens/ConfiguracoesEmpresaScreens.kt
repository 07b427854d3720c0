/*
 * Builds the settings hub for one local company account as a single composable that switches
 * between a section list and one open section, driven by the remembered `secaoAberta` value. Two
 * views replace the whole screen through early returns: the deployment tools and the
 * help/suggestions screen. Each of these returns before the later `remember` calls, so the list
 * and form state below is dropped and rebuilt when the user comes back. Fleet and notification
 * lists are read from `ConfiguracaoEmpresaRepository` during composition. Edits to company data
 * reach the caller through `onAtualizarDadosEmpresa`, and short results appear in a shared
 * feedback banner.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.NotificacaoOperacionalItem
import com.drasavo.gestao.data.local.UsuarioAutorizadoItem
import com.drasavo.gestao.data.local.VeiculoFrotaItem
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.domain.PlanoComercialEmpresa
import com.drasavo.gestao.domain.RegraComercialMelTur
import com.drasavo.gestao.domain.ResumoPlanoComercialUi
import java.io.File
import java.util.Locale

/**
 * Shows the settings list, or one open section, for the account `contaLocal`. Saved company data
 * comes in through `dadosEmpresa` and `arquivoLogo`, and every change or navigation goes back out
 * through the callbacks.
 */
@Composable
fun TelaMaisOpcoesEstruturada(
    contaLocal: String,
    uid: String,
    emailAutenticado: String?,
    dadosEmpresa: DadosEmpresaConfig,
    arquivoLogo: File?,
    secaoInicial: SecaoConfiguracao? = null,
    resumoSincronizacao: String,
    sincronizandoServidor: Boolean,
    ultimoLote: LoteImportacaoEntity?,
    empresaIdServidor: String? = null,
    resumoPlanoComercial: ResumoPlanoComercialUi? = null,
    onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    onSincronizarServidorAgora: () -> Unit,
    onAbrirHistoricoViagens: () -> Unit,
    onAbrirAvisos: () -> Unit,
    onAbrirChatVoz: () -> Unit,
    onAbrirViagemPorId: (String) -> Unit,
    onImportarCsvExterno: () -> Unit,
    onCarregarBaseOficial25Protegida: () -> Unit,
    onDesfazerUltimoLote: () -> Unit,
    conteudoAtualizacoes: (@Composable () -> Unit)? = null,
    onSolicitarSaida: () -> Unit,
    onVoltar: () -> Unit
) {
    // Checked before any other state is created. While this flag is true, only the tools screen is
    // composed, and everything remembered further down leaves composition. Back from the tools
    // screen therefore lands on `secaoInicial` again, not on the section that was open.
    var mostrarFerramentasImplantacao by remember { mutableStateOf(false) }
    if (mostrarFerramentasImplantacao) {
        FerramentasImplantacaoScreen(empresaId = contaLocal, onVoltar = { mostrarFerramentasImplantacao = false })
        return
    }

    // The application context, not the Activity, is passed to repository calls and child cards.
    // This keeps long-lived helpers from holding a reference to the Activity.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Keyed on `secaoInicial`, so a caller that passes a different initial section reopens the
    // screen on that section. With `null`, it opens on the list.
    var secaoAberta by remember(secaoInicial) { mutableStateOf<SecaoConfiguracao?>(secaoInicial) }

    // Help is handled here rather than inside the `when` below. It gets its own full screen with
    // its own back handling, and its `onVoltar` returns to the list by clearing `secaoAberta`.
    if (secaoAberta == SecaoConfiguracao.AJUDA_SUGESTOES) {
        // Rebuilt only when one of the listed inputs changes. Missing values fall back in a fixed
        // order: the user name tries the connected user, then the owner, then "Gestor". The email
        // prefers the authenticated address over the stored access email. The profile defaults to
        // "proprietario" and the plan name to "Compatível".
        val suporteIdentificacao = remember(contaLocal, empresaIdServidor, dadosEmpresa, uid, emailAutenticado, resumoPlanoComercial) {
            IdentificacaoEmpresaSuporte(
                contaLocal = contaLocal,
                empresaIdServidor = empresaIdServidor,
                nomeEmpresa = dadosEmpresa.nomeEmpresa,
                uidUsuario = uid,
                nomeUsuario = dadosEmpresa.nomeUsuarioConectado.ifBlank { dadosEmpresa.nomeProprietario.ifBlank { "Gestor" } },
                emailUsuario = emailAutenticado ?: dadosEmpresa.emailAcesso,
                perfilUsuario = dadosEmpresa.perfilUsuarioConectado.ifBlank { "proprietario" },
                planoComercial = resumoPlanoComercial?.nomePlano ?: "Compatível",
                versaoApp = "0.10.10-beta01"
            )
        }
        CentralAjudaSugestoesScreen(
            suporteIdentificacao = suporteIdentificacao,
            onVoltar = { secaoAberta = null }
        )
        return
    }

    // Holds one message for the banner at the top, or `null` when there is nothing to show.
    // Opening another section or going back clears it.
    var feedbackLocal by remember { mutableStateOf<String?>(null) }

    // Kept as a `MutableState` object instead of a delegated var, so the fleet card can write the
    // new list back into it. It is read synchronously from the repository once for each
    // `contaLocal`.
    val frota = remember(contaLocal) {
        mutableStateOf<List<VeiculoFrotaItem>>(ConfiguracaoEmpresaRepository.listarFrota(appContext, contaLocal))
    }
    var usuariosAutorizados by remember(contaLocal) {
        mutableStateOf<List<UsuarioAutorizadoItem>>(
            ConfiguracaoEmpresaRepository.listarUsuariosAutorizados(
                appContext,
                contaLocal,
                emailAutenticado.orEmpty(),
                dadosEmpresa.nomeProprietario.ifBlank { dadosEmpresa.nomeUsuarioConectado }
            )
        )
    }
    // Loaded once for each account and not reloaded while the screen stays composed. It only feeds
    // the notifications card.
    var notificacoesRecentes by remember(contaLocal) {
        mutableStateOf<List<NotificacaoOperacionalItem>>(ConfiguracaoEmpresaRepository.listarNotificacoes(appContext, contaLocal))
    }

    // A `null` uri means the picker closed without a choice, and nothing happens. On success, the
    // company data is read again from the repository, so the caller gets the stored record
    // together with the new logo file. A `null` return from the save shows the failure message
    // instead.
    val seletorLogo = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            val arquivoSalvo = ConfiguracaoEmpresaRepository.salvarLogoEmpresaFromUri(appContext, contaLocal, uri)
            if (arquivoSalvo != null) {
                val atualizado = ConfiguracaoEmpresaRepository.obterDadosEmpresa(appContext, contaLocal)
                onAtualizarDadosEmpresa(atualizado, arquivoSalvo)
                feedbackLocal = "Foto/logotipo da empresa atualizado com sucesso."
            } else {
                feedbackLocal = "Não foi possível carregar a imagem selecionada (use imagem até 5 MB)."
            }
        }
    }

    // Back (the arrow or the phone's) from a section returns to the section list and clears the
    // feedback banner. Only back from the list itself leaves the screen.
    val voltar = {
        if (secaoAberta == null) onVoltar() else {
            secaoAberta = null
            feedbackLocal = null
        }
    }
    // Uses the same lambda as the top-bar arrow, so the system back and the arrow always behave
    // the same way.
    BackHandler(onBack = voltar)
    Scaffold(
        topBar = {
            CabecalhoTela(
                secaoAberta?.titulo ?: "Configurações e mais opções",
                voltar
            )
        },
        containerColor = FundoTela
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Drawn above both the section list and any open section, so messages set by child
            // cards through `onFeedback` show in one place.
            if (feedbackLocal != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFE8F5E9),
                    border = BorderStroke(1.dp, Color(0xFF2E7D32))
                ) {
                    Text(
                        text = feedbackLocal.orEmpty(),
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }

            // In list mode the screen shows, in order, the sync summary card, the section cards
            // and the exit button.
            if (secaoAberta == null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, Color(0xFFD6E0F0))
                ) {
                    ResumoSincronizacaoEmpresa(
                        arquivoLogo = arquivoLogo,
                        dados = dadosEmpresa,
                        resumoSincronizacao = resumoSincronizacao
                    )
                }

                // Seven sections are offered here. `MINHA_EMPRESA`, `MEU_PERFIL`, `VEICULOS` and
                // `NOTIFICACOES` are left out of the list, but they can still be opened through
                // `secaoInicial` and share branches in the `when` below.
                listOf(
                    SecaoConfiguracao.PERFIL_EMPRESA_VEICULOS,
                    SecaoConfiguracao.AJUDA_SUGESTOES,
                    SecaoConfiguracao.VOZ_ACESSIBILIDADE,
                    SecaoConfiguracao.SEGURANCA_CONTA,
                    SecaoConfiguracao.INTEGRACAO_WHATSAPP,
                    SecaoConfiguracao.HISTORICO_DADOS,
                    SecaoConfiguracao.SOBRE_APLICATIVO
                ).forEach { secao ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, Color(0xFFE4EAF2))
                    ) {
                        // Picking a section also clears the banner, so a message from an earlier
                        // action does not carry over into the new section.
                        ItemSecaoConfiguracao(
                            secaoAberta = secaoAberta,
                            secao = secao,
                            onSecaoAbertaChange = {
                                secaoAberta = it
                                feedbackLocal = null
                            }
                        )
                    }
                }

                OutlinedButton(
                    onClick = onSolicitarSaida,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                ) {
                    Text("Sair com segurança")
                }
            } else {
                // `secaoAberta` is a delegated var, so Kotlin cannot smart-cast it. The `!!`
                // relies on the `null` case having been handled by the `if` above.
                when (secaoAberta!!) {
                    // Four section values render the same three cards: company identity,
                    // contact/profile and fleet.
                    SecaoConfiguracao.MINHA_EMPRESA,
                    SecaoConfiguracao.MEU_PERFIL,
                    SecaoConfiguracao.VEICULOS,
                    SecaoConfiguracao.PERFIL_EMPRESA_VEICULOS -> {
                        // These field states are keyed on `dadosEmpresa`. When the caller passes
                        // new data, for example after a save, every field resets to the saved
                        // value and any unsaved typing is discarded.
                        val nomeUsuario = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.nomeUsuarioConectado)
                        }
                        val perfilUsuario = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.perfilUsuarioConectado)
                        }
                        val nome = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.nomeEmpresa)
                        }
                        val proprietario = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.nomeProprietario)
                        }
                        val telefone = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.telefoneContato)
                        }
                        val cidadeUf = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.cidadeUf)
                        }
                        // These three are not keyed, so they keep their values only while this
                        // branch stays composed. Leaving the section resets them, and `ddd` starts
                        // again at "46". They are handed to the fleet card as `prefix`, `local`
                        // and `mensagem`.
                        val ddi = remember { mutableStateOf("") }
                        val ddd = remember { mutableStateOf("46") }
                        var salvando by remember { mutableStateOf(false) }
                        val mensagemLocal = remember { mutableStateOf("") }

                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            CartaoIdentificacaoEmpresa(
                                nome = nome,
                                proprietario = proprietario,
                                telefone = telefone,
                                cidadeUf = cidadeUf,
                                contaLocal = contaLocal,
                                dadosEmpresa = dadosEmpresa,
                                arquivoLogo = arquivoLogo,
                                seletorLogo = seletorLogo,
                                appContext = appContext,
                                onAtualizarDadosEmpresa = onAtualizarDadosEmpresa,
                                onFeedback = { feedbackLocal = it }
                            )
                        }

                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {

                            // Receives the logo file and the update callback, so a save here can
                            // report back the full company record without losing the current logo.
                            CartaoContatoEmpresa(nomeUsuario = nomeUsuario, perfilUsuario = perfilUsuario, dadosEmpresa = dadosEmpresa, emailAutenticado = emailAutenticado, appContext = appContext, contaLocal = contaLocal, onAtualizarDadosEmpresa = onAtualizarDadosEmpresa, arquivoLogo = arquivoLogo, onFeedback = { feedbackLocal = it })
                        }

                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {

                            // Gets the fleet state object itself, so any change the card writes is
                            // visible here on the next recomposition.
                            CartaoVeiculosFrota(frota = frota, appContext = appContext, contaLocal = contaLocal, onFeedback = { feedbackLocal = it }, prefix = ddi, local = ddd, mensagem = mensagemLocal)
                        }
                    }

                    SecaoConfiguracao.INTEGRACAO_WHATSAPP -> {
                        WhatsAppPreparacaoConteudo(
                            contaLocal = contaLocal,
                            uid = uid
                        )
                    }

                    // Voice/accessibility and notifications share one branch, and both cards
                    // appear whichever of the two was opened.
                    SecaoConfiguracao.VOZ_ACESSIBILIDADE,
                    SecaoConfiguracao.NOTIFICACOES -> {
                        val vozDemonstracao = remember { mutableStateOf("") }
                        val vozFeedback = remember { mutableStateOf("") }

                        // Starts from the stored large-font setting and resets to it whenever the
                        // caller supplies new `dadosEmpresa`.
                        val aumentarFonte = remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.fonteAmpliadaIdosos)
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            // These locals only rename values for the call below. `onFb` is the
                            // one that writes into `feedbackLocal`.
                            val dados = dadosEmpresa
                            val context = appContext
                            val accountKey = contaLocal
                            val onAtualizar = onAtualizarDadosEmpresa
                            val logo = arquivoLogo
                            val onFb = { msg: String -> feedbackLocal = msg }
                            val demonstracao = vozDemonstracao
                            val vozFb = vozFeedback
                            val onAbrirChat = onAbrirChatVoz

                            CartaoVozAcessibilidade(fonteAmplia = aumentarFonte, dadosEmpresa = dados, appContext = context, contaLocal = accountKey, onAtualizarDadosEmpresa = onAtualizar, arquivoLogo = logo, onFeedback = onFb, vozDemonstracao = demonstracao, vozFeedback = vozFb, onAbrirChatVoz = onAbrirChat)
                        }

                        // The toggle state lives here and the card reports changes through
                        // `onNotificacoesAtivasChange`. Because it is keyed on `dadosEmpresa`, it
                        // resets to the stored value when new data arrives.
                        var notificacoesAtivas by remember(dadosEmpresa) {
                            mutableStateOf(dadosEmpresa.notificacoesAtivas)
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            CartaoNotificacoes(notificacoesAtivas = notificacoesAtivas, onNotificacoesAtivasChange = { notificacoesAtivas = it }, dadosEmpresa = dadosEmpresa, appContext = appContext, contaLocal = contaLocal, onAtualizarDadosEmpresa = onAtualizarDadosEmpresa, arquivoLogo = arquivoLogo, notificacoesRecentes = notificacoesRecentes, onAbrirViagemPorId = onAbrirViagemPorId, onAbrirAvisos = onAbrirAvisos)
                        }
                    }

                    SecaoConfiguracao.SEGURANCA_CONTA -> {
                        // Lowercasing with `Locale.ROOT` keeps the match independent of the device
                        // language. The check accepts the name with or without the space:
                        // "Transportes MELTUR" lowercases to contain "meltur" and gets the special
                        // plan. Any other name gets the standard plan built from that name.
                        val nomeEmpresaMinusculo = dadosEmpresa.nomeEmpresa.lowercase(Locale.ROOT)
                        val ehMelTur = nomeEmpresaMinusculo.contains("mel tur") || nomeEmpresaMinusculo.contains("meltur")
                        // Computed again only when the company name, or the flag derived from it,
                        // changes.
                        val planoComercial: PlanoComercialEmpresa = remember(ehMelTur, dadosEmpresa.nomeEmpresa) {
                            if (ehMelTur) RegraComercialMelTur.obterPlanoEspecialMelTur()
                            else RegraComercialMelTur.obterPlanoPadraoVepc(dadosEmpresa.nomeEmpresa)
                        }

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            // Both plan inputs are passed: the caller's summary, which may be
                            // `null`, and the rule-based plan computed above.
                            CartaoSegurancaConta(plano = resumoPlanoComercial, regra = planoComercial, onSolicitarSaida = onSolicitarSaida)
                        }
                    }

                    SecaoConfiguracao.HISTORICO_DADOS -> {
                        // Not keyed, so both flags start as `false` every time this section is
                        // opened again. They are passed to the content below, which can change
                        // them.
                        val melTurEntradaAberta = remember { mutableStateOf(false) }

                        val empresaProtegidaConfirmada = remember { mutableStateOf(false) }

                        val nomeEmpresaMinusculo = dadosEmpresa.nomeEmpresa.lowercase(Locale.ROOT)
                        val ehMelTur = nomeEmpresaMinusculo.contains("mel tur") || nomeEmpresaMinusculo.contains("meltur")

                        // Evaluated on every recomposition, so when the content sets
                        // `empresaProtegidaConfirmada` to true, visibility of the protected import
                        // is checked again at once.
                        val visivelBase25 = ConfiguracaoEmpresaRepository.podeExibirImportacaoOficialMelTur(
                            emailAutenticado = emailAutenticado.orEmpty(),
                            nomeEmpresa = dadosEmpresa.nomeEmpresa,
                            empresaProtegidaConfirmada = empresaProtegidaConfirmada.value
                        )
                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            val onAbrirHistorico = onAbrirHistoricoViagens
                            val sincronizando = sincronizandoServidor
                            val onSincronizarServidor = onSincronizarServidorAgora
                            val resumo = resumoSincronizacao
                            val onCsv = onImportarCsvExterno
                            val lote = ultimoLote
                            val onDesfazer = onDesfazerUltimoLote
                            val base25 = onCarregarBaseOficial25Protegida
                            // The arguments are positional. Several of them are `() -> Unit`
                            // callbacks, so swapping two of them would still compile but wire the
                            // wrong action. Their order must follow the parameter order of
                            // `TelaMaisOpcoesEstruturadaContent`.
                            TelaMaisOpcoesEstruturadaContent(onAbrirHistorico, sincronizando, onSincronizarServidor, resumo, onCsv, lote, onDesfazer, ehMelTur, melTurEntradaAberta, base25, visivelBase25, emailAutenticado.orEmpty(), empresaProtegidaConfirmada)
                        }
                        // Ferramentas de implantação: revisão de CSV/anotações colados e primeiro acesso.
                        OutlinedButton(onClick = { mostrarFerramentasImplantacao = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                            Text("Implantação e revisão de viagens")
                        }
                    }

                    // Never reached with content, because this section returns earlier with its
                    // own screen.
                    SecaoConfiguracao.AJUDA_SUGESTOES -> { /* navegação própria acima */ }
                    SecaoConfiguracao.SOBRE_APLICATIVO -> {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            SobreAplicativoResumo()
                        }
                        // When the caller supplies update content, it is drawn below the about
                        // card. When it is `null`, nothing extra is shown.
                        conteudoAtualizacoes?.invoke()
                    }
                    else -> Unit
                }
            }
        }
    }
}
