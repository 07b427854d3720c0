/*
 * Click handler that stops audio playback synchronously, then launches an AnexarGravacaoAudio
 * block in the given scope to turn the recording into a pending attachment in the background. The
 * player, playback flag, attachment list and error states are the screen's own MutableState
 * objects, passed straight through.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PararEAnexarAudioAcao(
    private val scope: CoroutineScope,
    private val playerAtivo: MutableState<MediaPlayer?>,
    private val reproduzindoAudio: MutableState<Boolean>,
    private val ctx: Context,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val arqGravado: File,
    private val anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    private val arquivoGravadoAtual: MutableState<File?>,
    private val mensagemErro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Runs on the calling thread before the launch, so playback state is already reset when
        // the attachment step starts.
        pararReproducaoAudio(playerAtivo, reproduzindoAudio)
        // AnexarGravacaoAudio is itself a suspend (CoroutineScope) -> Unit, which matches launch's
        // block type, so it is passed without a wrapping lambda.
        scope.launch(
            block = AnexarGravacaoAudio(
                ctx = ctx,
                identificacao = identificacao,
                arqGravado = arqGravado,
                anexosPendentes = anexosPendentes,
                arquivoGravadoAtual = arquivoGravadoAtual,
                mensagemErro = mensagemErro
            )
        )
    }
}
