/*
 * Compose screens for the app's about-and-update area: a card that shows the installed version and
 * then one panel chosen by the current update state, and a dialog that announces a new version.
 * Neither composable keeps state of its own. The caller passes the current EstadoAtualizacao and
 * flags, and gets the user's choices back through callbacks. Checking, downloading, cancelling,
 * installing and deferring all happen outside and appear here only as a new estado on the next
 * recomposition. The manifest's mandatory flag gates every deferral path in both composables: the
 * "Mais tarde" buttons and dismissing the dialog.
 */
package com.drasavo.gestao.atualizacao

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Stateless card that renders a fixed header from configApp, a divider, and then exactly one panel
 * picked by the runtime type of estado. Each button only invokes the matching callback. The caller
 * must move estado forward, for example from Baixando to ProntoParaInstalar, or the card keeps
 * showing the same panel. verificando matters only in the SemAtualizacao branch. aoMaisTarde
 * receives the deferred manifest's versionCode, so the caller knows which version the user
 * postponed.
 */
@Composable
fun SecaoSobreEAtualizacaoCard(
    configApp: ConfiguracaoAppInstalado,
    estado: EstadoAtualizacao,
    verificando: Boolean,
    aoVerificarManualmente: () -> Unit,
    aoAtualizarAgora: (ManifestoAtualizacaoDto) -> Unit,
    aoInstalarVerificado: (ManifestoAtualizacaoDto, File) -> Unit,
    aoAutorizarFonte: () -> Unit,
    aoMaisTarde: (Int) -> Unit,
    aoCancelarDownload: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFD6E0F0)),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Sobre o aplicativo",
                color = Color(0xFF0B2039),
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 24.sp,
            )
            // Built from configApp on every recomposition, so a changed configuration shows up as
            // soon as the caller passes a new object.
            Text(
                text = "VEPC Gestão — versão ${configApp.versionName} (código ${configApp.versionCode})",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Pacote: ${configApp.applicationId} • Canal: ${configApp.canal}",
                color = Color(0xFF42516A),
                fontSize = 14.sp,
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

            // Dispatches on the subtype of estado. Types that no branch lists reach the final else
            // and render nothing below the divider, leaving only the header visible.
            when (estado) {
                is EstadoAtualizacao.SemAtualizacao -> {
                    Text(
                        text = estado.mensagemUsuario,
                        color = Color(0xFF1F2A3C),
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                    )
                    // Disabled while verificando is true, so a second tap cannot start another
                    // check while one is running. The same flag swaps the label for a small
                    // spinner plus text, and the button keeps its minimum 56dp height so the
                    // layout does not jump.
                    OutlinedButton(
                        onClick = aoVerificarManualmente,
                        enabled = !verificando,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) {
                        if (verificando) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Verificando atualizações...")
                        } else {
                            Text("Verificar atualizações agora")
                        }
                    }
                }

                is EstadoAtualizacao.AtualizacaoDisponivel -> {
                    val m = estado.manifesto
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFEAF3FF),
                        border = BorderStroke(1.5.dp, Color(0xFF0875E8)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                text = "Nova versão disponível: ${m.versionName}",
                                color = Color(0xFF111827),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // An empty releaseNotes list hides the "Novidades:" heading and
                            // bullets entirely. The dialog below instead shows a generic sentence
                            // when the list is empty.
                            if (m.releaseNotes.isNotEmpty()) {
                                Text(
                                    text = "Novidades:",
                                    color = Color(0xFF64748B),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Each note becomes its own Text prefixed with a bullet. Notes are
                                // shown verbatim, so a note with line breaks wraps inside its
                                // bullet.
                                m.releaseNotes.forEach { nota ->
                                    Text(
                                        text = "• $nota",
                                        color = Color(0xFF242C24),
                                        fontSize = 14.sp,
                                        lineHeight = 19.sp,
                                    )
                                }
                            }
                            Text(
                                text = "As contas, cadastros e configurações locais do app serão mantidas.",
                                color = Color(0xFF334155),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 18.sp,
                            )
                            Text(
                                text = "O aparelho poderá pedir confirmação da instalação. Isso é normal e serve para proteger o celular.",
                                color = Color(0xFF64748B),
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // When the update is mandatory, the deferral button is not
                                // composed at all, so the user cannot postpone it from this card.
                                // Otherwise the two buttons split the row by weight 0.4 to 1.
                                // After the 10dp spacing, "Mais tarde" gets 0.4/1.4, about 29% of
                                // the width, and "Atualizar agora" about 71%.
                                if (!m.mandatory) {
                                    OutlinedButton(
                                        onClick = { aoMaisTarde(m.versionCode) },
                                        modifier = Modifier.weight(0.4f).heightIn(min = 48.dp),
                                    ) {
                                        Text("Mais tarde")
                                    }
                                }
                                // Passes the whole manifest, not just the version, so the caller
                                // has what it needs to start the download for that exact release.
                                Button(
                                    onClick = { aoAtualizarAgora(m) },
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                                    shape = RoundedCornerShape(10.dp),
                                ) {
                                    Text("Atualizar agora", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                is EstadoAtualizacao.Baixando -> {
                    Text(
                        text = estado.mensagemUsuario,
                        color = Color(0xFF0875E8),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Null progress means the size or progress is unknown, so an indeterminate bar
                    // is shown. Otherwise the percentage is scaled to the 0..1 range the indicator
                    // expects: 45 becomes 0.45. The progress lambda is read by the indicator
                    // itself, so updated values redraw the bar.
                    if (estado.progressoPercentual != null) {
                        LinearProgressIndicator(
                            progress = { estado.progressoPercentual / 100f },
                            modifier = Modifier.fillMaxWidth().height(8.dp),
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(8.dp),
                        )
                    }
                    // Only calls aoCancelarDownload. The caller must stop the transfer and replace
                    // estado, or this panel stays on screen.
                    OutlinedButton(
                        onClick = aoCancelarDownload,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) { Text("Cancelar download") }
                }

                is EstadoAtualizacao.DownloadConcluido,
                is EstadoAtualizacao.VerificandoIntegridade,
                -> {
                    // DownloadConcluido and VerificandoIntegridade share this panel: their message
                    // plus an indeterminate bar, with no buttons. The user cannot cancel or act
                    // while the downloaded file is being processed.
                    Text(
                        text = estado.mensagemUsuario,
                        color = Color(0xFF0B2039),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().height(8.dp),
                    )
                }

                is EstadoAtualizacao.ProntoParaInstalar -> {
                    Text(
                        text = estado.mensagemUsuario,
                        color = Color(0xFF13845D),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The File is built from the stored path only when tapped. It is handed over
                    // with the manifest, so the caller receives both the file on disk and the
                    // release metadata together.
                    Button(
                        onClick = { aoInstalarVerificado(estado.manifesto, File(estado.caminhoArquivoApk)) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) {
                        Text("Instalar atualização", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                }

                is EstadoAtualizacao.InstalacaoSolicitada -> {
                    // Shown after the install request is handed off. This branch only shows text
                    // and has no button, so anything the user does next depends on the caller
                    // changing estado.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFE8F5E9),
                        border = BorderStroke(1.dp, Color(0xFF2E7D32)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "Quase lá! O novo aplicativo precisa ser aprovado pelo seu aparelho que iniciou a instalação externa você ao confirmar que ele veio pelo app que você usou.",
                                fontSize = 15.sp,
                                lineHeight = 22.sp,
                                color = Color(0xFF111827),
                            )
                            // Interpolates the manifest's versionName so the user knows which
                            // version to expect after the system installer finishes.
                            Text(
                                "Depois que a instalação terminar, toque novamente em Verificar atualizações para confirmar que você já está na versão ${estado.manifesto.versionName}.",
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                color = Color(0xFF334155),
                            )
                        }
                    }
                }

                is EstadoAtualizacao.ErroRecuperavel -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFFF4E5),
                        border = BorderStroke(1.dp, Color(0xFFE65100)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = "Não foi possível instalar a atualização.",
                                color = Color(0xFF7C2D12),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // causa and sugestao are shown as given, on two lines separated by a
                            // newline in one Text.
                            Text(
                                "Causa: ${estado.causa}\nSugestão: ${estado.sugestao}",
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = Color(0xFF242C24),
                            )
                            // A case-insensitive substring test on the cause text decides whether
                            // to offer the permission screen. For example, a causa of "Instalação
                            // de fontes desconhecidas bloqueada" contains "desconhecida" and shows
                            // the button, while any other wording hides it. Changing how causa is
                            // phrased elsewhere changes this behavior.
                            if (estado.causa.contains("desconhecido", true) ||
                                estado.causa.contains("desconhecida", true)
                            ) {
                                Button(
                                    onClick = aoAutorizarFonte,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                ) { Text("Abrir autorização de instalação") }
                            }
                            // "Tentar novamente" reuses the manual check callback rather than
                            // retrying the install directly.
                            OutlinedButton(
                                onClick = aoVerificarManualmente,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            ) { Text("Tentar novamente") }
                            // manifesto is nullable in this state. The button to download again
                            // appears only when the failed release is known, and it goes through
                            // the same aoAtualizarAgora path as the first attempt.
                            estado.manifesto?.let { m ->
                                OutlinedButton(
                                    onClick = { aoAtualizarAgora(m) },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                ) { Text("Baixar e instalar novamente") }
                            }
                        }
                    }
                }

                is EstadoAtualizacao.AtualizacaoIncompativel -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFFFFE9EC),
                        border = BorderStroke(1.dp, Color(0xFFB52D43)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                text = "Atualização indisponível neste aparelho.",
                                color = Color(0xFF92400E),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Shows motivo as a string under the fixed heading. The only action is
                            // a fresh check through aoVerificarManualmente.
                            Text(
                                text = estado.motivo + "",
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                color = Color(0xFF242C24),
                            )
                            OutlinedButton(
                                onClick = aoVerificarManualmente,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            ) { Text("Verificar novamente") }
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}

/**
 * Modal announcement of a release. Visibility is the caller's job: the dialog stays up for as long
 * as the caller keeps composing it, and it closes only when the caller stops. For a mandatory
 * manifest, back presses and outside taps do nothing and there is no dismiss button, so
 * aoAtualizar is the only way out the dialog offers.
 */
@Composable
fun DialogNovaAtualizacaoDisponivel(
    manifesto: ManifestoAtualizacaoDto,
    aoAtualizar: () -> Unit,
    aoMaisTarde: () -> Unit,
) {
    // Dismissal through back or an outside tap is treated as "later", and only for optional
    // updates. For mandatory ones the request is ignored.
    AlertDialog(
        onDismissRequest = { if (!manifesto.mandatory) aoMaisTarde() },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = if (manifesto.mandatory) "Atualização obrigatória" else "Nova atualização disponível",
                    color = Color(0xFF0B2039),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "VEPC Gestão — versão ${manifesto.versionName}",
                    color = Color(0xFF0875E8),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no notes, a generic improvement sentence replaces the list, so the body is
                // never empty. The surrounding column scrolls vertically, so a long list of notes
                // does not push the action buttons off screen.
                if (manifesto.releaseNotes.isEmpty()) {
                    Text(
                        text = "Melhorias de desempenho, estabilidade e segurança do aplicativo.",
                        color = Color(0xFF1F2A3C),
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                    )
                } else {
                    Text(
                        "Principais melhorias:",
                        color = Color(0xFF42516A),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Same bullet rendering as the card's list, one Text per note in manifest
                    // order.
                    manifesto.releaseNotes.forEach { nota ->
                        Text(
                            text = "• $nota",
                            color = Color(0xFF1F2A3C),
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                // Extra 4dp on top of the column's 8dp spacing sets the preservation notice
                // slightly apart from the notes.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Suas viagens, financeiro e dados salvos no aparelho permanecem 100% preservados.",
                    color = Color(0xFF55657E),
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                // This warning line appears only for mandatory updates, matching the title chosen
                // at the top of the dialog.
                if (manifesto.mandatory) {
                    Text(
                        text = "Esta atualização é necessária para continuar utilizando a agenda de forma segura.",
                        color = Color(0xFFB52D43),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = aoAtualizar,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                Text("Atualizar agora", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = if (!manifesto.mandatory) {
            {
                OutlinedButton(
                    onClick = aoMaisTarde,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text("Mais tarde")
                }
            }
        } else {
            null
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color.White,
    )
}
