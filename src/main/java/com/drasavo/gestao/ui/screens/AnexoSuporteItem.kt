/*
 * Renders one pending support-ticket attachment as a row with its type label, file name and size,
 * plus a play/stop button for audio and a remove button. All state lives in caller-owned
 * MutableState values, so playback, recording, sending and the pending list stay shared with the
 * rest of the form.
 */
package com.drasavo.gestao.ui.screens

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.TipoAnexoSuporte
import java.io.File

@Composable
internal fun AnexoSuporteItem(
    suporte: AnexoChamadoSuporte,
    arqLocal: File,
    formularioPodeEditar: Boolean,
    enviando: MutableState<Boolean>,
    gravandoAudio: MutableState<Boolean>,
    reproduzindoAudio: MutableState<Boolean>,
    playerAtivo: MutableState<MediaPlayer?>,
    mensagemErro: MutableState<String?>,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column the leftover width, so the buttons keep their natural
        // size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("${suporte.tipo.rotulo}: ${suporte.nomeArquivo}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Integer division floors, then the minimum is 1, so 500 bytes shows 1 KB and 2047
            // bytes also shows 1 KB.
            val kb = (suporte.tamanhoBytes / 1024).coerceAtLeast(1L)
            Text("$kb KB • Pronto para envio", color = Color(0xFF546E7A), fontSize = 12.sp)
        }
        // The play button appears only for audio attachments whose local file still exists on
        // disk.
        if (suporte.tipo == TipoAnexoSuporte.AUDIO && arqLocal.exists()) {
            TextButton(
                onClick = {
                    reproduzirAudioLocal(arqLocal, reproduzindoAudio, playerAtivo, mensagemErro)
                },
                enabled = formularioPodeEditar && !enviando.value && !gravandoAudio.value
            ) {
                Text(if (reproduzindoAudio.value) "Parar" else "▶ Ouvir")
            }
        }
        // Removing stops whatever the shared player is playing, even another attachment's audio,
        // then drops every pending entry equal to this one.
        TextButton(
            onClick = {
                playerAtivo.value?.apply {
                    // Calling stop() throws if the player is in an invalid state, so the error is
                    // swallowed to let release() still run.
                    try { stop() } catch (_: Exception) {}
                    release()
                }
                playerAtivo.value = null; reproduzindoAudio.value = false
                anexosPendentes.value = anexosPendentes.value.filterNot { it == suporte }
            },
            enabled = formularioPodeEditar && !enviando.value
        ) { Text("Excluir") }
    }
}
