/*
 * Callback that discards the current recording. It stops playback, deletes the file and clears the
 * current-recording state, in that order.
 */
package com.drasavo.gestao.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.io.File

internal class ApagarGravacaoAcao(
    private val thisColumn: ColumnScope,
    private val playerAtivo: MutableState<MediaPlayer?>,
    private val reproduzindoAudio: MutableState<Boolean>,
    private val arqGravado: File,
    private val arquivoGravadoAtual: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        // Playback is stopped before the delete, so the player and playback flag are reset before
        // the file goes away.
        pararReproducaoAudio(playerAtivo, reproduzindoAudio)
        runCatching { arqGravado.delete() }
        arquivoGravadoAtual.value = null
    }
}
