/*
 * Renders a message field that can be typed into or filled by voice dictation, with a send button
 * and a status line below. VozInline runs the recognition session and hands back its state flags
 * plus start and finish actions. Partial results become a preview built by the draft object and
 * reach the caller through onTexto. Pressing Enviar during dictation only records the intent to
 * send and requests finalization, so the send itself happens later in the final-text callback.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CampoMensagemVoz(
    texto: String,
    onTexto: (String) -> Unit,
    onEnviar: (String) -> Unit,
    enabled: Boolean = true
) {
    // Guarda o texto digitado antes do ditado para compor a prévia e o resultado final.
    val sessaoMensagem = remember { RascunhoMensagemVoz() }
    // True only while the last warning began with one of three failure prefixes. Any other warning
    // resets it, and starting the microphone also clears it.
    var microfoneFalhou by remember { mutableStateOf(false) }
    // Set by Enviar during dictation and read when the final text arrives, so a send requested
    // mid-recording waits for the finished transcription.
    var pretendeEnviarAoConcluir by remember { mutableStateOf(false) }

    // Each partial result replaces the field with the draft preview. If concluir returns null, the
    // callback exits early and the send intent stays set. Otherwise the flag is consumed before
    // onTexto, and the text is sent only when it is not blank.
    VozInline(
        enabled = enabled,
        onAviso = { mensagem ->
            microfoneFalhou = mensagem.startsWith("Permissão") ||
                mensagem.startsWith("Não foi possível") ||
                mensagem.startsWith("Serviço de voz indisponível")
        },
        onPrevia = { parciais -> onTexto(sessaoMensagem.previa(parciais)) },
        onTexto = { ditado ->
            val novoTexto = sessaoMensagem.concluir(ditado) ?: return@VozInline
            val enviar = pretendeEnviarAoConcluir
            pretendeEnviarAoConcluir = false
            onTexto(novoTexto)
            if (enviar && novoTexto.isNotBlank()) onEnviar(novoTexto)
        }
    ) { ativa, concluindo, ouvindo, iniciarMicrofone, pedirFinalizacao ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Input is capped at 500 characters. The field is read-only during dictation so
                // typing cannot clash with the previews written into it.
                OutlinedTextField(
                    value = texto,
                    onValueChange = { onTexto(it.take(500)) },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    readOnly = ativa,
                    placeholder = { Text("Mensagem") },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                pretendeEnviarAoConcluir = false
                                if (ativa) {
                                    // The microphone button clears the send intent first, so
                                    // stopping this way fills the field without sending.
                                    pedirFinalizacao()
                                } else {
                                    // The current text goes to the draft before recording, so the
                                    // dictation is combined with what was already typed.
                                    sessaoMensagem.iniciar(texto)
                                    microfoneFalhou = false
                                    iniciarMicrofone()
                                }
                            },
                            enabled = enabled && !concluindo,
                            modifier = Modifier.size(48.dp),
                            content = { IconeMicrofoneMensagem(ativa = ativa) }
                        )
                    },
                    singleLine = false,
                    maxLines = 4
                )
                // Stays enabled for blank text during dictation because the transcription may
                // still fill the field. It is disabled while concluding, which blocks a second
                // finalization request.
                Button(
                    onClick = {
                        if (ativa) {
                            pretendeEnviarAoConcluir = true
                            pedirFinalizacao()
                        } else {
                            // Outside dictation the trimmed text is sent directly. The dictation
                            // path instead sends whatever the draft's concluir returned.
                            onEnviar(texto.trim())
                        }
                    },
                    enabled = enabled &&
                        !concluindo &&
                        (texto.isNotBlank() || ativa),
                    modifier = Modifier.heightIn(min = 56.dp)
                ) {
                    Text(if (concluindo) "…" else "Enviar")
                }
            }
            when {
                // Branch order sets priority: concluding hides the listening and active hints, and
                // the failure hint shows only when no session is running. With none of these, no
                // status line appears.
                concluindo -> Text(
                    "Concluindo sua fala…",
                    style = MaterialTheme.typography.bodySmall
                )
                ouvindo -> Text(
                    "Ouvindo… sua fala aparece no campo. Toque em Enviar ao terminar.",
                    style = MaterialTheme.typography.bodySmall
                )
                ativa -> Text(
                    "Confira a mensagem e toque em Enviar. O microfone permite parar a gravação.",
                    style = MaterialTheme.typography.bodySmall
                )
                microfoneFalhou -> Text(
                    "Microfone indisponível. Você pode digitar sua mensagem.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun IconeMicrofoneMensagem(ativa: Boolean) {
    val cor = if (ativa) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    Canvas(
        modifier = Modifier
            .size(24.dp)
            .semantics {
                contentDescription = if (ativa) "Parar gravação" else "Gravar áudio"
            }
    ) {
        // Shapes are laid out on a 24-unit grid scaled to the canvas. On a 48-pixel canvas unidade
        // is 2, so the stop square spans pixels 12 to 36.
        val unidade = minOf(size.width, size.height) / 24f
        if (ativa) {
            drawRoundRect(
                color = cor,
                topLeft = Offset(6f * unidade, 6f * unidade),
                size = Size(12f * unidade, 12f * unidade),
                cornerRadius = CornerRadius(2f * unidade)
            )
        } else {
            val espessura = 2f * unidade
            drawRoundRect(
                color = cor,
                topLeft = Offset(9f * unidade, 2f * unidade),
                size = Size(6f * unidade, 12f * unidade),
                cornerRadius = CornerRadius(3f * unidade)
            )
            // A start of 0 and a sweep of 180 run clockwise from the right through the bottom.
            // This draws the lower half of a circle whose lowest point sits at unit 19, where the
            // stem begins.
            drawArc(
                color = cor,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(6f * unidade, 7f * unidade),
                size = Size(12f * unidade, 12f * unidade),
                style = Stroke(width = espessura)
            )
            drawLine(
                color = cor,
                start = Offset(12f * unidade, 19f * unidade),
                end = Offset(12f * unidade, 22f * unidade),
                strokeWidth = espessura
            )
            // The base bar runs from unit 8 to 16 across the foot of the stem.
            drawLine(
                color = cor,
                start = Offset(8f * unidade, 22f * unidade),
                end = Offset(16f * unidade, 22f * unidade),
                strokeWidth = espessura
            )
        }
    }
}
