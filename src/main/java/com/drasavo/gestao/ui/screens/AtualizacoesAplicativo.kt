/*
 * Drives app updates from two entry points: a manual check on the "about" screen and a silent
 * check once per app opening. Both use an update manager built for the company id with the
 * application context, and both push every state change into a Compose state that the card or
 * notice reads. The manual flow opens a dialog when a check finds a version, then starts a
 * cancellable download job or postpones that version. The automatic flow asks a shared control
 * object whether it may query and whether it should warn, and it releases that control when the
 * activity is really destroyed.
 */
package com.drasavo.gestao.ui.screens

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.drasavo.gestao.BuildConfig
import com.drasavo.gestao.atualizacao.AtualizacaoAutomaticaProcesso
import com.drasavo.gestao.atualizacao.AvisoAtualizacaoAutomatica
import com.drasavo.gestao.atualizacao.DialogNovaAtualizacaoDisponivel
import com.drasavo.gestao.atualizacao.EstadoAtualizacao
import com.drasavo.gestao.atualizacao.InstaladorPacoteAndroid
import com.drasavo.gestao.atualizacao.ManifestoAtualizacaoDto
import com.drasavo.gestao.atualizacao.SecaoSobreEAtualizacaoCard
import com.drasavo.gestao.atualizacao.configuracaoAppInstalado
import com.drasavo.gestao.atualizacao.criarAtualizacaoManager
import com.drasavo.gestao.atualizacao.pastaAtualizacoes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/** Conteúdo de "Sobre o aplicativo" → atualizações: verificação manual, download verificado e instalador do Android. */
@Composable
fun SecaoAtualizacoesAplicativo(empresaId: String) {
    // The application context outlives the activity, so the manager, installer and configuration
    // kept here do not hold the screen alive.
    val context = LocalContext.current.applicationContext
    val atualizacaoManager = remember(empresaId) { criarAtualizacaoManager(context, empresaId) }
    val configApp = remember(empresaId) { configuracaoAppInstalado(context, empresaId) }
    val instalador = remember { InstaladorPacoteAndroid(context) }
    // This starts from the manager's current state, so a card reopened after a postponement or a
    // finished check shows that state at once and not a blank one.
    val estadoAtualizacao = remember { mutableStateOf(atualizacaoManager.estadoAtual) }
    var verificando by remember { mutableStateOf(false) }
    var manifestoDialogo by remember { mutableStateOf<ManifestoAtualizacaoDto?>(null) }
    var download by remember { mutableStateOf<Job?>(null) }
    val escopo = rememberCoroutineScope()

    // The dialog closes before the job starts, and the job is kept in download so that
    // aoCancelarDownload can cancel that exact job.
    val atualizarAgora: (ManifestoAtualizacaoDto) -> Unit = { manifesto ->
        manifestoDialogo = null
        download = escopo.launch { baixarEVerificarAtualizacao(atualizacaoManager, manifesto, estadoAtualizacao) }
    }
    // After the postponement the state is read back from the manager, not set here, so the card
    // shows whatever the manager decided for a mandatory or optional version.
    val maisTarde: (ManifestoAtualizacaoDto) -> Unit = { manifesto ->
        manifestoDialogo = null
        atualizacaoManager.adiarAtualizacao(manifesto.versionCode, obrigatoria = manifesto.mandatory)
        estadoAtualizacao.value = atualizacaoManager.estadoAtual
    }

    SecaoSobreEAtualizacaoCard(
        configApp = configApp,
        estado = estadoAtualizacao.value,
        verificando = verificando,
        aoVerificarManualmente = {
            verificando = true
            escopo.launch {
                // The callback copies each intermediate state into the card while the check runs,
                // and resultado holds only the final state.
                val resultado = atualizacaoManager.verificarAtualizacao(BuildConfig.VEPC_UPDATE_MANIFEST_URL) {
                    estadoAtualizacao.value = it
                }
                // The spinner flag is cleared before the dialog is chosen, so the card stops
                // showing "checking" even when no version is found.
                verificando = false
                // Only a found version opens the dialog. Other results are already visible through
                // the state callback.
                if (resultado is EstadoAtualizacao.AtualizacaoDisponivel) manifestoDialogo = resultado.manifesto
            }
        },
        aoAtualizarAgora = atualizarAgora,
        aoInstalarVerificado = { manifesto, arquivo ->
            solicitarInstalacaoArquivo(atualizacaoManager, manifesto, arquivo.absolutePath, estadoAtualizacao)
        },
        aoAutorizarFonte = { instalador.abrirConfiguracaoPermissaoFonte() },
        aoMaisTarde = { versao ->
            (estadoAtualizacao.value as? EstadoAtualizacao.AtualizacaoDisponivel)?.manifesto
                ?.takeIf { it.versionCode == versao }?.let(maisTarde)
        },
        aoCancelarDownload = {
            download?.cancel()
            estadoAtualizacao.value = EstadoAtualizacao.SemAtualizacao("Download cancelado.")
        }
    )

    // The dialog shows while manifestoDialogo is non-null, and both of its buttons clear it
    // through atualizarAgora or maisTarde.
    manifestoDialogo?.let { manifesto ->
        DialogNovaAtualizacaoDisponivel(
            manifesto = manifesto,
            aoAtualizar = { atualizarAgora(manifesto) },
            aoMaisTarde = { maisTarde(manifesto) }
        )
    }
}

/**
 * Consulta silenciosa uma vez por abertura do app ([AtualizacaoAutomaticaProcesso]); avisa de uma
 * versão nova não adiada nem dispensada. O fim da abertura (atividade destruída) libera a próxima consulta.
 */
@Composable
fun VerificacaoAtualizacaoAutomatica(empresaId: String) {
    // The activity context is kept separately because only it can answer isChangingConfigurations.
    // The manager gets the application context.
    val contextoAtividade = LocalContext.current
    val context = contextoAtividade.applicationContext
    val atualizacaoManager = remember(empresaId) { criarAtualizacaoManager(context, empresaId) }
    // This control is reached statically, not through remember, so it keeps its answers across
    // recompositions and recreated activities for as long as it exists.
    val controle = AtualizacaoAutomaticaProcesso.controle
    val estadoAtualizacao = remember { mutableStateOf<EstadoAtualizacao?>(null) }
    var downloadSolicitado by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    // Keyed on the manager, this runs again only when the company changes. iniciarConsulta then
    // decides whether this opening may still query.
    LaunchedEffect(atualizacaoManager) {
        if (controle.iniciarConsulta()) {
            // The post-update routine runs before the check and only when a query is allowed, so
            // it also runs at most once per opening.
            atualizacaoManager.executarRotinaPosAtualizacao(pastaAtualizacoes(context))
            atualizacaoManager.verificarAtualizacao(
                BuildConfig.VEPC_UPDATE_MANIFEST_URL,
                silencioso = true,
                aoMudarEstado = atualizacaoEstadoCallback(true, estadoAtualizacao)
            )
        }
    }
    val cicloAtualizacao = LocalLifecycleOwner.current
    // On rotation the activity is destroyed with isChangingConfigurations true, which does not end
    // the opening and so does not allow a second silent check.
    DisposableEffect(cicloAtualizacao) {
        val observador = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_DESTROY && (contextoAtividade as? Activity)?.isChangingConfigurations != true) {
                controle.encerrarAbertura()
            }
        }
        cicloAtualizacao.lifecycle.addObserver(observador)
        // The owner and observer are handed to the effect's disposal result.
        CicloDisposableResult(cicloAtualizacao, observador)
    }

    // Nothing is drawn until the silent check reports a state, and onFechar sets it back to null
    // to hide the notice.
    val estado = estadoAtualizacao.value ?: return
    // Only an available-version notice is suppressed, when the control says not to warn or the
    // user postponed that versionCode. Download and install states still show.
    if (estado is EstadoAtualizacao.AtualizacaoDisponivel &&
        (!controle.deveAvisar(estado) || atualizacaoManager.versaoFoiAdiada(estado.manifesto.versionCode))
    ) return
    // Tapping update dismisses the version first, so the control stops announcing it while the
    // download callback drives the notice's later states.
    AvisoAtualizacaoAutomatica(
        estado = estado,
        downloadSolicitado = downloadSolicitado,
        onAtualizar = { manifesto ->
            downloadSolicitado = true
            controle.dispensar(manifesto.versionCode)
            escopo.launch {
                atualizacaoManager.baixarVerificarESolicitarInstalacao(
                    manifesto,
                    aoMudarEstado = atualizacaoEstadoCallback(false, estadoAtualizacao)
                )
            }
        },
        onFechar = {
            (estado as? EstadoAtualizacao.AtualizacaoDisponivel)?.let { controle.dispensar(it.manifesto.versionCode) }
            estadoAtualizacao.value = null
        },
        onContinuarInstalacao = { manifesto, caminho ->
            atualizacaoManager.solicitarInstalacaoDeArquivoVerificado(
                manifesto, File(caminho), atualizacaoEstadoCallback(false, estadoAtualizacao)
            )
        }
    )
}
