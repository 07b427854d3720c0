/*
 * Lays out the support request panel from top to bottom: a type-dependent title, subject and
 * description fields, a record button, voice dictation, attachment pickers, a recording timer, a
 * playback panel, the pending attachment list and the send button. Each control reads the shared
 * MutableState holders and passes them on to separate action and content classes, such as
 * GravarAudioAction, AudioGravadoConteudo and EnviarChamadoAction, which do the actual work.
 * Enablement follows one base rule, formularioPodeEditar and not sending, with extra conditions
 * for an active recording and for the three-attachment limit.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CategoriaAtendimentoSuporte
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import com.drasavo.gestao.ui.theme.VepcTokens
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the body of the support request form. Every piece of mutable form state is a
 * MutableState passed in by the caller, so this class only reads and writes it and keeps no state
 * of its own. The form survives this panel leaving composition only because the state lives
 * outside it.
 */
internal class FormularioChamadoSuporte(
    private val tipoAtivo: TipoManifestacaoSuporte,
    private val formularioPodeEditar: Boolean,
    private val assuntoDelegate: MutableState<String>,
    private val enviandoDelegate: MutableState<Boolean>,
    private val descricaoDelegate: MutableState<String>,
    private val gravandoAudioDelegate: MutableState<Boolean>,
    private val anexosPendentesDelegate: MutableState<List<AnexoChamadoSuporte>>,
    private val ctx: Context,
    private val permissaoMicrofoneLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val recorderAtivoDelegate: MutableState<MediaRecorder?>,
    private val arquivoGravadoAtualDelegate: MutableState<File?>,
    private val mensagemErroDelegate: MutableState<String?>,
    private val playerAtivoDelegate: MutableState<MediaPlayer?>,
    private val reproduzindoAudioDelegate: MutableState<Boolean>,
    private val avisoDitadoVozDelegate: MutableState<String?>,
    private val seletorAudio: ManagedActivityResultLauncher<String, Uri?>,
    private val seletorImagem: ManagedActivityResultLauncher<String, Uri?>,
    private val segundosGravacaoDelegate: MutableState<Int>,
    private val scope: CoroutineScope,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val mensagemSucessoServidorDelegate: MutableState<String?>,
    private val mensagemPendenteLocalDelegate: MutableState<String?>,
    private val registroFormulario: RegistroFormularioSuporteDuravel,
    private val categoriaUnificada: CategoriaAtendimentoSuporte,
    private val transporte: TransporteSuporteRemoto?,
    private val prefs: SharedPreferences,
    private val chamadosDelegate: MutableState<List<ChamadoSuporteVepc>>,
    private val abaSelecionadaDelegate: MutableState<String>,
) {
    // Everything is read from the delegates on each composition, so a write to any shared holder
    // made by the actions below recomposes the controls that depend on it.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // This is an exhaustive when over the enum, used as a value, so adding a new
            // TipoManifestacaoSuporte entry fails compilation until it gets a title here.
            val tituloPainel: String = when (tipoAtivo) {
                TipoManifestacaoSuporte.PROBLEMA -> "Relatar um problema"
                TipoManifestacaoSuporte.DUVIDA -> "Tirar uma dúvida"
                TipoManifestacaoSuporte.SUGESTAO -> "Enviar sugestão de melhoria"
            }

            // The title depends only on tipoAtivo, a constructor value, so it changes only when
            // the caller builds a new instance.
            Text(
                text = tituloPainel,
                color = Color(4280166715L),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Escreva abaixo ou grave um áudio explicando com suas palavras. Nada do que você escrever ou gravar será perdido se trocar de tela.",
                color = Color(4282536298L),
                fontSize = 14.sp
            )

            // Edits are locked while a send is in progress, so the subject cannot change after it
            // has been submitted. The change callback is remembered so one instance is reused
            // across recompositions.
            OutlinedTextField(
                value = assuntoDelegate.value,
                onValueChange = remember { AtualizarAssuntoAcao(assuntoDelegate) },
                modifier = Modifier.fillMaxWidth(),
                enabled = formularioPodeEditar && !enviandoDelegate.value,
                label = { TituloCampo(tipoAtivo)() },
                placeholder = { ExemploCampo(tipoAtivo)() },
                singleLine = true
            )

            // The description and the record button share one row aligned to the top, so both
            // start at the same edge even though the button is taller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weight lets the description take all the width left over beside the record
                // button. Between four and eight visible lines keep the field height bounded.
                OutlinedTextField(
                    value = descricaoDelegate.value,
                    onValueChange = remember { DescricaoAlteradaLambda(descricaoDelegate) },
                    modifier = Modifier.weight(1f),
                    enabled = formularioPodeEditar && !enviandoDelegate.value,
                    label = { RotuloDescricao(tipoAtivo)() },
                    placeholder = { Text("Escreva aqui com suas palavras") },
                    singleLine = false,
                    maxLines = 8,
                    minLines = 4
                )

                // Parar uma gravação em andamento continua liberado mesmo com o limite de três anexos atingido
                val gravarEnabled = formularioPodeEditar && !enviandoDelegate.value &&
                    (gravandoAudioDelegate.value || anexosPendentesDelegate.value.size < 3)

                // Red marks an active recording, which the same button stops. Blue means the
                // button will start a new recording.
                val gravarColors = ButtonDefaults.buttonColors(
                    containerColor = if (gravandoAudioDelegate.value) VepcTokens.AlertaVermelho
                    else VepcTokens.AzulInstitucional
                )

                // The minimum height lets the button sit alongside the description field, whose
                // minimum is four lines.
                Button(
                    onClick = GravarAudioAction(
                        ctx,
                        permissaoMicrofoneLauncher,
                        gravandoAudioDelegate,
                        recorderAtivoDelegate,
                        arquivoGravadoAtualDelegate,
                        mensagemErroDelegate,
                        playerAtivoDelegate,
                        reproduzindoAudioDelegate,
                        anexosPendentesDelegate
                    ),
                    modifier = Modifier
                        .widthIn(min = 96.dp)
                        .heightIn(min = 110.dp),
                    enabled = gravarEnabled,
                    colors = gravarColors,
                    content = { GravarAudioConteudo(gravandoAudioDelegate) }
                )
            }

            // The dictation prompt sits on the left and VozInline on the right, pushed apart by
            // SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Prefere ditar texto falando?",
                    color = Color(4281812815L),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Dictation is turned off while an audio recording is running, so the microphone
                // is never asked for by both at once. The callbacks are remembered so the same
                // instances survive recomposition.
                VozInline(
                    formularioPodeEditar && !enviandoDelegate.value && !gravandoAudioDelegate.value,
                    remember { DitadoVozOnTexto(descricaoDelegate, assuntoDelegate) },
                    remember { DitadoVozOnAviso(avisoDitadoVozDelegate) }
                )
            }

            // A null, empty or whitespace-only notice counts as no notice, so setting it to "" is
            // enough to hide the line.
            val aviso = avisoDitadoVozDelegate.value?.takeIf { it.isNotBlank() }
            if (aviso != null) {
                Text(
                    text = aviso,
                    color = VepcTokens.AzulInstitucional,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // The divider separates the text and voice inputs above from the attachment controls
            // below.
            HorizontalDivider()

            // Both pickers share the width equally through weight. Each launches its launcher with
            // a MIME pattern, and the chosen Uri is delivered to the callback the caller
            // registered when creating that launcher, not to this class.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The pickers, unlike the record button, have no exception to the three-attachment
                // limit. They are also disabled during a recording, so a new attachment cannot be
                // added while one is being captured.
                OutlinedButton(
                    onClick = { seletorAudio.launch("audio/*") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    enabled = formularioPodeEditar && !enviandoDelegate.value &&
                        !gravandoAudioDelegate.value && anexosPendentesDelegate.value.size < 3,
                    content = { Text("Anexar áudio") }
                )

                // The image picker uses the same check as the audio picker. For example, with
                // three attachments pending, size < 3 is false and both pickers stay disabled
                // until one is removed.
                OutlinedButton(
                    onClick = { seletorImagem.launch("image/*") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    enabled = formularioPodeEditar && !enviandoDelegate.value &&
                        !gravandoAudioDelegate.value && anexosPendentesDelegate.value.size < 3,
                    content = { Text("Anexar imagem") }
                )
            }

            // The timer block exists only while recording. segundosGravacaoDelegate is only read
            // here, and this panel never changes it.
            if (gravandoAudioDelegate.value) {
                // Minutes are not wrapped at 60. For example, 125 seconds gives "02:05" and 3725
                // seconds gives "62:05". Above 99 minutes the text simply grows past two digits.
                val tempoGravacao = String.format(
                    "%02d:%02d",
                    segundosGravacaoDelegate.value / 60,
                    segundosGravacaoDelegate.value % 60
                )

                // The recording block receives the recorder, the recording flag, the current file
                // and the error holder, so it works on the same holders as the record button.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(4294962158L),
                    border = BorderStroke(2.dp, Color(4291176488L)),
                    content = {
                        GravacaoEmAndamentoBloco(
                            tempoGravacao,
                            recorderAtivoDelegate,
                            gravandoAudioDelegate,
                            arquivoGravadoAtualDelegate,
                            mensagemErroDelegate
                        )
                    }
                )
            }

            // The playback panel appears only after recording has stopped and the file is still on
            // disk. If the file is deleted, the panel disappears without the state being cleared.
            val arquivoGravado = arquivoGravadoAtualDelegate.value
                ?.takeIf { !gravandoAudioDelegate.value && it.exists() }
            // The playback content receives the file captured by takeIf above, along with the
            // scope, context and company identification. It also gets both the pending attachment
            // list and the current-file holder, so it can act on either.
            if (arquivoGravado != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(4293457385L),
                    border = BorderStroke(1.dp, Color(4281236786L)),
                    content = {
                        AudioGravadoConteudo(
                            arquivoGravado,
                            reproduzindoAudioDelegate,
                            playerAtivoDelegate,
                            mensagemErroDelegate,
                            scope,
                            ctx,
                            identificacao,
                            anexosPendentesDelegate,
                            arquivoGravadoAtualDelegate
                        )
                    }
                )
            }

            // The list and its header appear only when at least one attachment is pending, and the
            // header shows the current count.
            if (anexosPendentesDelegate.value.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Arquivos anexados neste chamado (" + anexosPendentesDelegate.value.size + "):",
                        color = Color(4280166715L),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // remember inside this loop is positional, with no key() per item. When an
                    // earlier attachment is removed, the later ones shift slots, and the key on
                    // caminhoLocalIsolado then rebuilds the File for the new path in that slot.
                    for (anexo in anexosPendentesDelegate.value) {
                        // The File object is rebuilt only when the attachment's local path
                        // changes, not on every recomposition.
                        val arquivoMidia = remember(anexo.caminhoLocalIsolado) { File(anexo.caminhoLocalIsolado) }

                        // Every item receives the same playerAtivoDelegate as the playback panel,
                        // so all audio in the form shares one player slot. The item also gets the
                        // editing and sending flags, so it follows the same locks as the rest of
                        // the form.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = Color(4294178554L),
                            border = BorderStroke(1.dp, Color(4292205798L)),
                            content = {
                                AnexoSuporteItem(
                                    anexo,
                                    arquivoMidia,
                                    formularioPodeEditar,
                                    enviandoDelegate,
                                    gravandoAudioDelegate,
                                    reproduzindoAudioDelegate,
                                    playerAtivoDelegate,
                                    mensagemErroDelegate,
                                    anexosPendentesDelegate
                                )
                            }
                        )
                    }
                }
            }

            // Sending is blocked while a recording is running, so a send cannot start while the
            // recorder is still writing the file. It is also blocked while a send is in flight,
            // which prevents duplicate submissions from repeated taps.
            Button(
                onClick = EnviarChamadoAction(
                    scope,
                    mensagemErroDelegate,
                    mensagemSucessoServidorDelegate,
                    mensagemPendenteLocalDelegate,
                    enviandoDelegate,
                    ctx,
                    identificacao,
                    tipoAtivo,
                    registroFormulario,
                    categoriaUnificada,
                    transporte,
                    anexosPendentesDelegate,
                    arquivoGravadoAtualDelegate,
                    assuntoDelegate,
                    descricaoDelegate,
                    prefs,
                    chamadosDelegate,
                    abaSelecionadaDelegate
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
                enabled = formularioPodeEditar && !enviandoDelegate.value && !gravandoAudioDelegate.value,
                content = { with(BotaoEnviarTexto(tipoAtivo, enviandoDelegate)) { invoke() } }
            )
        }
    }
}
