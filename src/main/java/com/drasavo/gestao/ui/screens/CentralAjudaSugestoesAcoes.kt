/*
 * Holds the plain functions behind the help center's form and history. Submission results are
 * applied to MutableState fields owned by the screen, and a durable form record is concluded once
 * the server confirms. Audio uses two shared holders, recorderAtivo and playerAtivo. Only one
 * recorder and one player are kept, and each start first stops and releases the previous one. The
 * file of the recording not yet attached sits in arquivoGravadoAtual, is replaced on a new
 * recording and is deleted when discarded or failed. The attachment limit is checked both before
 * recording and when enabling the attach button.
 */
package com.drasavo.gestao.ui.screens

// Ações e estados da Central de Ajuda chamados pelas peças do formulário e do histórico.

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CategoriaAtendimentoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.StatusChamadoSuporte
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import com.drasavo.gestao.ui.theme.VepcTokens
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Relê da conta os chamados e suas respostas confirmadas. */
internal fun recarregarHistorico(
    prefs: SharedPreferences,
    identificacao: IdentificacaoEmpresaSuporte,
    chamados: MutableState<List<ChamadoSuporteVepc>>
) {
    // The list is replaced wholesale from the repository, filtered by the local account and the
    // server company id.
    chamados.value = CentralAjudaRepository.listarChamados(prefs, identificacao.contaLocal, identificacao.empresaIdServidor)
}

/**
 * Um reenvio ou uma sincronização que confirmou o chamado da operação aberta a conclui pelos passos
 * do diário (recuperar, concluir), para o próximo envio registrar o chamado do formulário.
 */
internal suspend fun concluirOperacaoConfirmada(registroFormulario: RegistroFormularioSuporteDuravel) {
    // Any failure in recuperar or concluir is swallowed. The operation is concluded only when the
    // recovered record says the server received it, so a record still pending stays open for the
    // next retry.
    runCatching { if (registroFormulario.recuperar()?.recebidoPeloServidor == true) registroFormulario.concluir() }
}

/**
 * All inputs and output states are forwarded into EnvioChamadoSuporte, and the created object is
 * invoked at once, so the sending logic lives in that class.
 */
internal suspend fun enviarChamado(
    ctx: Context,
    identificacao: IdentificacaoEmpresaSuporte,
    tipoAtivo: TipoManifestacaoSuporte,
    registroFormulario: RegistroFormularioSuporteDuravel,
    categoriaUnificada: CategoriaAtendimentoSuporte,
    transporte: TransporteSuporteRemoto?,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    arquivoGravadoAtual: MutableState<File?>,
    assunto: MutableState<String>,
    descricao: MutableState<String>,
    mensagemErro: MutableState<String?>,
    prefs: SharedPreferences,
    chamados: MutableState<List<ChamadoSuporteVepc>>,
    abaSelecionada: MutableState<String>,
    mensagemPendenteLocal: MutableState<String?>,
    mensagemSucessoServidor: MutableState<String?>,
    enviando: MutableState<Boolean>
) = EnvioChamadoSuporte(
    ctx, identificacao, tipoAtivo, registroFormulario, categoriaUnificada, transporte, anexosPendentes, arquivoGravadoAtual,
    assunto, descricao, mensagemErro, prefs, chamados, abaSelecionada, mensagemPendenteLocal, mensagemSucessoServidor, enviando
)()

/** Aplica ao formulário o resultado já registrado de uma sugestão: erro do campo, pendência local ou confirmação do servidor. */
internal suspend fun enviarSugestao(
    registroFormulario: RegistroFormularioSuporteDuravel,
    registrado: com.drasavo.gestao.data.local.ResultadoOperacaoSuporte,
    enviando: MutableState<Boolean>,
    assunto: MutableState<String>,
    descricao: MutableState<String>,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    arquivoGravadoAtual: MutableState<File?>,
    mensagemErro: MutableState<String?>,
    mensagemPendenteLocal: MutableState<String?>,
    mensagemSucessoServidor: MutableState<String?>,
    abaSelecionada: MutableState<String>
) {
    // The branches are tested in order: invalid input only shows the error, a locally kept result
    // moves to history with a pending notice, and only a server-confirmed result concludes the
    // record and clears the form.
    try {
        when {
            !registrado.valido -> mensagemErro.value = registrado.mensagemUsuario
            !registrado.recebidoPeloServidor -> {
                abaSelecionada.value = "HISTORICO"
                mensagemPendenteLocal.value = registrado.mensagemUsuario
            }
            else -> {
                // The record is concluded before the fields are cleared. If concluir throws, the
                // form keeps its content, and finally still clears the sending flag.
                registroFormulario.concluir()
                assunto.value = ""; descricao.value = ""; anexosPendentes.value = emptyList()
                arquivoGravadoAtual.value = null
                mensagemSucessoServidor.value = registrado.mensagemUsuario
                abaSelecionada.value = "HISTORICO"
            }
        }
    } finally {
        // Running in finally, the flag is reset on every path, including an exception, so the
        // submit button never stays stuck.
        enviando.value = false
    }
}

/**
 * These accessors only read or write the given state, so composables can pass them around without
 * capturing lambdas.
 */
internal fun getEnviando(enviando: MutableState<Boolean>): Boolean = enviando.value
internal fun setEnviando(enviando: MutableState<Boolean>, valor: Boolean) { enviando.value = valor }
internal fun getGravandoAudio(gravandoAudio: MutableState<Boolean>): Boolean = gravandoAudio.value
internal fun setDescricao(descricao: MutableState<String>, valor: String) { descricao.value = valor }
internal fun setMensagemErro(mensagem: MutableState<String?>, valor: String?) { mensagem.value = valor }
internal fun setMensagemSucessoServidor(mensagem: MutableState<String?>, valor: String?) { mensagem.value = valor }
internal fun setMensagemPendenteLocal(mensagem: MutableState<String?>, valor: String?) { mensagem.value = valor }

/** O texto ditado entra na descrição; com o resumo ainda vazio, o começo do ditado o preenche. */
internal class DitadoVozOnTexto(
    private val descricao: MutableState<String>,
    private val assunto: MutableState<String>
) : (String) -> Unit {
    override fun invoke(texto: String) {
        // Both parts are trimmed, empty parts are dropped and the rest are joined with one space,
        // capped at 4000 characters. For example, "Olá " plus " mundo" gives "Olá mundo", and an
        // empty description plus "teste" gives just "teste".
        descricao.value = listOf(descricao.value.trim(), texto.trim()).filter { it.isNotEmpty() }.joinToString(" ").take(4000)
        // The subject is filled only while blank, so later dictations never overwrite a subject
        // the user already has.
        if (assunto.value.isBlank()) assunto.value = texto.trim().take(140)
    }
}

/**
 * Voice status messages replace the previous one and do not accumulate.
 */
internal class DitadoVozOnAviso(private val aviso: MutableState<String?>) : (String) -> Unit {
    override fun invoke(mensagem: String) { aviso.value = mensagem }
}

@Composable
internal fun GravarAudioConteudo(gravandoAudio: MutableState<Boolean>) {
    // The label follows the recording flag, so the same button starts and stops.
    Text(if (gravandoAudio.value) "Parar gravação" else "Gravar áudio", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

/** Painel do áudio gravado e ainda não anexado: ouvir, anexar ao chamado ou apagar. */
@Composable
internal fun AudioGravadoConteudo(
    arqGravado: File,
    reproduzindoAudio: MutableState<Boolean>,
    playerAtivo: MutableState<MediaPlayer?>,
    mensagemErro: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context,
    identificacao: IdentificacaoEmpresaSuporte,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    arquivoGravadoAtual: MutableState<File?>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Integer division floors the size, and coerceAtLeast shows a file under 1024 bytes, such
        // as 500 bytes, as 1 KB rather than 0 KB.
        Text("Áudio gravado (${(arqGravado.length() / 1024).coerceAtLeast(1L)} KB)", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = AlternarReproducaoAudioAcao(arqGravado, reproduzindoAudio, playerAtivo, mensagemErro),
                content = { TextoBotaoAudio(reproduzindoAudio)(this) }
            )
            // Attaching is disabled once the pending list reaches the repository limit, the same
            // limit that blocks starting a recording.
            Button(
                onClick = PararEAnexarAudioAcao(scope, playerAtivo, reproduzindoAudio, ctx, identificacao, arqGravado, anexosPendentes, arquivoGravadoAtual, mensagemErro),
                enabled = anexosPendentes.value.size < CentralAjudaRepository.LIMITE_ANEXOS_POR_CHAMADO
            ) { Text("Anexar") }
            // The column scope is passed so that the delete action can be built with access to it.
            TextButton(onClick = ApagarGravacaoAcao(this@Column, playerAtivo, reproduzindoAudio, arqGravado, arquivoGravadoAtual)) { Text("Apagar") }
        }
    }
}

/** Começa a gravar em um arquivo da conta; a gravação anterior ainda não anexada é substituída. */
internal fun iniciarGravacaoDireta(
    ctx: Context,
    playerAtivo: MutableState<MediaPlayer?>,
    reproduzindoAudio: MutableState<Boolean>,
    mensagemErro: MutableState<String?>,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    arquivoGravadoAtual: MutableState<File?>,
    recorderAtivo: MutableState<MediaRecorder?>,
    gravandoAudio: MutableState<Boolean>
) {
    // The limit is checked before anything is stopped or deleted, so a refused start leaves the
    // current playback and file untouched.
    if (anexosPendentes.value.size >= CentralAjudaRepository.LIMITE_ANEXOS_POR_CHAMADO) {
        mensagemErro.value = "Limite de ${CentralAjudaRepository.LIMITE_ANEXOS_POR_CHAMADO} anexos por chamado atingido."
        return
    }
    pararReproducaoAudio(playerAtivo, reproduzindoAudio)
    // A recording not yet attached is deleted before a new one starts, so only one unattached file
    // exists at a time.
    arquivoGravadoAtual.value?.let { runCatching { it.delete() } }
    // The millisecond timestamp makes each file name distinct, and mkdirs creates the folder under
    // filesDir on first use.
    val arquivo = File(File(ctx.filesDir, "suporte_gravacoes").apply { mkdirs() }, "audio_${System.currentTimeMillis()}.m4a")
    // From API 31 (S), the constructor that takes a Context is used. Older versions use the
    // deprecated no-argument constructor.
    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
    try {
        // MediaRecorder requires this order of steps: source, output format, encoder, output file,
        // prepare, start. A step out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(arquivo.absolutePath)
        recorder.prepare()
        recorder.start()
        // The states are set only after start succeeds, so a failed start never leaves a recorder
        // marked active.
        recorderAtivo.value = recorder
        arquivoGravadoAtual.value = arquivo
        gravandoAudio.value = true
        mensagemErro.value = null
    } catch (e: Exception) {
        // On failure the recorder is released and the empty file removed. The previous file was
        // already deleted above, so nothing is left selected.
        runCatching { recorder.release() }
        runCatching { arquivo.delete() }
        arquivoGravadoAtual.value = null
        mensagemErro.value = "Não foi possível iniciar a gravação. Verifique o microfone e tente novamente."
    }
}

/** Para o gravador; com [descartar], ou se a gravação falhou, o arquivo é apagado. */
internal fun pararGravacaoAudio(
    recorderAtivo: MutableState<MediaRecorder?>,
    gravandoAudio: MutableState<Boolean>,
    arquivoGravadoAtual: MutableState<File?>,
    mensagemErro: MutableState<String?>,
    descartar: Boolean
) {
    // Calling this when nothing is recording does nothing. The state is cleared before stop, so
    // the UI leaves recording mode even if stop throws.
    val recorder = recorderAtivo.value ?: return
    recorderAtivo.value = null
    gravandoAudio.value = false
    // MediaRecorder.stop throws when no valid audio was captured, as with a very short tap, and
    // that marks the recording as failed.
    val concluiu = runCatching { recorder.stop() }.isSuccess
    runCatching { recorder.release() }
    if (descartar || !concluiu) {
        arquivoGravadoAtual.value?.let { runCatching { it.delete() } }
        arquivoGravadoAtual.value = null
        // The error is shown only when a kept recording failed. An intentional discard stays
        // silent.
        if (!concluiu && !descartar) mensagemErro.value = "A gravação ficou curta demais ou falhou. Grave novamente."
    }
}

internal fun pararGravacao(
    recorderAtivo: MutableState<MediaRecorder?>,
    gravandoAudio: MutableState<Boolean>,
    arquivoGravadoAtual: MutableState<File?>,
    mensagemErro: MutableState<String?>
) = pararGravacaoAudio(recorderAtivo, gravandoAudio, arquivoGravadoAtual, mensagemErro, false)

internal fun descartarGravacao(
    recorderAtivo: MutableState<MediaRecorder?>,
    gravandoAudio: MutableState<Boolean>,
    arquivoGravadoAtual: MutableState<File?>,
    mensagemErro: MutableState<String?>
) = pararGravacaoAudio(recorderAtivo, gravandoAudio, arquivoGravadoAtual, mensagemErro, true)

/**
 * stop may throw when the player never started or already finished, so only stop is wrapped. The
 * player is always released and both states reset.
 */
internal fun pararReproducaoAudio(playerAtivo: MutableState<MediaPlayer?>, reproduzindoAudio: MutableState<Boolean>) {
    playerAtivo.value?.let { player ->
        runCatching { player.stop() }
        player.release()
    }
    playerAtivo.value = null
    reproduzindoAudio.value = false
}

/** Toca o arquivo local; tocando, o mesmo toque para a reprodução. */
internal fun reproduzirAudioLocal(
    arquivo: File,
    reproduzindoAudio: MutableState<Boolean>,
    playerAtivo: MutableState<MediaPlayer?>,
    mensagemErro: MutableState<String?>
) {
    // A second tap while playing only stops playback, which turns the play button into a toggle.
    if (reproduzindoAudio.value) {
        pararReproducaoAudio(playerAtivo, reproduzindoAudio)
        return
    }
    // Any leftover player is released before a new one is created, so at most one player is held.
    pararReproducaoAudio(playerAtivo, reproduzindoAudio)
    val player = MediaPlayer()
    try {
        player.setDataSource(arquivo.absolutePath)
        // When playback ends on its own, the same cleanup runs, which releases the player and
        // resets the button label.
        player.setOnCompletionListener { pararReproducaoAudio(playerAtivo, reproduzindoAudio) }
        player.prepare()
        player.start()
        playerAtivo.value = player
        reproduzindoAudio.value = true
    } catch (e: Exception) {
        player.release()
        mensagemErro.value = "Não foi possível reproduzir o áudio."
    }
}

internal fun alternarReproducaoAudio(
    reproduzindoAudio: MutableState<Boolean>,
    playerAtivo: MutableState<MediaPlayer?>,
    mensagemErro: MutableState<String?>,
    arqGravado: File
) = reproduzirAudioLocal(arqGravado, reproduzindoAudio, playerAtivo, mensagemErro)
