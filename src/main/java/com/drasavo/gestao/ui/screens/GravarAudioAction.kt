/*
 * Toggle handler for the audio-recording button: one click either stops the current recording or
 * starts a new one. Starting needs the microphone permission. When that permission is missing, the
 * click only launches the permission request and nothing is recorded on that click.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import java.io.File

internal class GravarAudioAction(
    private val ctx: android.content.Context,
    private val permissaoMicrofoneLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val gravandoAudio: androidx.compose.runtime.MutableState<Boolean>,
    private val recorderAtivo: androidx.compose.runtime.MutableState<android.media.MediaRecorder?>,
    private val arquivoGravadoAtual: androidx.compose.runtime.MutableState<File?>,
    private val mensagemErro: androidx.compose.runtime.MutableState<String?>,
    private val playerAtivo: androidx.compose.runtime.MutableState<android.media.MediaPlayer?>,
    private val reproduzindoAudio: androidx.compose.runtime.MutableState<Boolean>,
    private val anexosPendentes: androidx.compose.runtime.MutableState<List<AnexoChamadoSuporte>>,
) : () -> Unit {
    override fun invoke() {
        // The recording flag alone picks the branch, so a click during recording always stops it
        // and never checks permission.
        if (getGravandoAudio(gravandoAudio)) {
            pararGravacaoAudio(recorderAtivo, gravandoAudio, arquivoGravadoAtual, mensagemErro, false)
        } else {
            // Permission is checked on every start because the user can revoke it between clicks.
            if (ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                permissaoMicrofoneLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            } else {
                iniciarGravacaoDireta(ctx, playerAtivo, reproduzindoAudio, mensagemErro, anexosPendentes, arquivoGravadoAtual, recorderAtivo, gravandoAudio)
            }
        }
    }
}
