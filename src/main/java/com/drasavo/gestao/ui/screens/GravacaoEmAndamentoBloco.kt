/*
 * Shows the banner for a recording in progress, with the caller-formatted elapsed time and two
 * buttons. The stop and discard buttons pass the same four shared state holders to pararGravacao
 * or descartarGravacao. The block never reads those holders itself. The caller owns them, so any
 * change the handlers make appears through the caller's recomposition.
 */
package com.drasavo.gestao.ui.screens

import android.media.MediaRecorder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * tempoFmt is shown exactly as given. The four MutableState parameters are only forwarded to the
 * click handlers, so their contents do not affect what this block draws.
 */
@Composable
internal fun GravacaoEmAndamentoBloco(
    tempoFmt: String,
    recorderAtivo: MutableState<MediaRecorder?>,
    gravandoAudio: MutableState<Boolean>,
    arquivoGravadoAtual: MutableState<File?>,
    mensagemErro: MutableState<String?>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading embeds tempoFmt, so the visible timer advances only when the caller
        // recomposes this block with a new string.
        Text(
            text = "● Gravação em andamento ($tempoFmt)",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFB71C1C)
        )
        Text(
            text = "Fale normalmente perto do celular. Quando terminar, toque em 'Parar gravação'.",
            fontSize = 14.sp,
            color = Color(0xFF5D4037)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Modifier.weight(1f) on both buttons splits the Row width evenly between them, and
            // heightIn keeps each at least 48 dp tall.
            Button(
                onClick = { pararGravacao(recorderAtivo, gravandoAudio, arquivoGravadoAtual, mensagemErro) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
            ) { Text("Parar gravação") }
            // Discard receives the same four holders as stop and differs only in which handler it
            // calls.
            OutlinedButton(
                onClick = { descartarGravacao(recorderAtivo, gravandoAudio, arquivoGravadoAtual, mensagemErro) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp)
            ) { Text("Descartar") }
        }
    }
}
