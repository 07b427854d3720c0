/*
 * Wraps the recorded file and the shared playback, player and error states into a no-argument
 * callback that passes them to alternarReproducaoAudio on every call.
 */
package com.drasavo.gestao.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

internal class AlternarReproducaoAudioAcao(
    private val arqGravado: File,
    private val reproduzindoAudio: MutableState<Boolean>,
    private val playerAtivo: MutableState<MediaPlayer?>,
    private val mensagemErro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        alternarReproducaoAudio(reproduzindoAudio, playerAtivo, mensagemErro, arqGravado)
    }
}
