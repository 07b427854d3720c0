/*
 * Shows an update dialog chosen by the current EstadoAtualizacao and reports the user's choices
 * through callbacks, holding no state of its own. The caller passes a new estado as the update
 * moves from offer to download, check and install, and this function only draws the matching
 * dialog. Every dialog's outside-tap dismissal calls onFechar, so the caller decides what closing
 * means in each state. States not matched below draw nothing.
 */
package com.drasavo.gestao.atualizacao

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun AvisoAtualizacaoAutomatica(
    estado: EstadoAtualizacao,
    downloadSolicitado: Boolean,
    onAtualizar: (ManifestoAtualizacaoDto) -> Unit,
    onFechar: () -> Unit,
    onContinuarInstalacao: (ManifestoAtualizacaoDto, String) -> Unit,
) {
    when (estado) {
        is EstadoAtualizacao.AtualizacaoDisponivel -> {
            // Offering the update passes the manifest to onAtualizar, which is the point where the
            // caller is expected to start the download.
            AlertDialog(
                onDismissRequest = onFechar,
                confirmButton = { TextButton(onClick = { onAtualizar(estado.manifesto) }) { Text("Atualizar") } },
                dismissButton = { TextButton(onClick = onFechar) { Text("Mais tarde") } },
                title = { Text("Atualização disponível") },
                text = { Text("VEPC Gestão ${estado.manifesto.versionName}. Deseja atualizar?") },
            )
        }
        is EstadoAtualizacao.Baixando,
        is EstadoAtualizacao.DownloadConcluido,
        is EstadoAtualizacao.VerificandoIntegridade -> {
            // The download, completed-download and integrity-check states share one dialog whose
            // only button calls onFechar. It has no cancel action, so the dialog gives no way to
            // stop the work.
            AlertDialog(
                onDismissRequest = onFechar,
                confirmButton = { TextButton(onClick = onFechar) { Text("Ocultar") } },
                title = { Text("Baixando atualização") },
                text = { Text("Você pode continuar usando o aplicativo enquanto a instalação não for iniciada.") },
            )
        }
        is EstadoAtualizacao.ProntoParaInstalar -> {
            // The APK path comes from the ready state itself, so Continuar hands the caller the
            // manifest and that file path together.
            AlertDialog(
                onDismissRequest = onFechar,
                confirmButton = { TextButton(onClick = { onContinuarInstalacao(estado.manifesto, estado.caminhoArquivoApk) }) { Text("Continuar") } },
                dismissButton = { TextButton(onClick = onFechar) { Text("Mais tarde") } },
                title = { Text("Atualização pronta") },
                text = { Text("O pacote foi verificado. O Android confirmará a instalação.") },
            )
        }
        is EstadoAtualizacao.ErroRecuperavel -> {
            // Recoverable errors show a dialog only when downloadSolicitado is true. Otherwise
            // this branch draws nothing, so the error produces no visible dialog.
            if (downloadSolicitado) {
                AlertDialog(
                    onDismissRequest = onFechar,
                    title = {
                        Text(
                            if (estado.requerPermissaoFontesDesconhecidas) "Permissão do Android"
                            else "Atualização não concluída",
                        )
                    },
                    text = {
                        Text(
                            if (estado.requerPermissaoFontesDesconhecidas)
                                "Autorize esta fonte no Android e depois toque em Continuar. A instalação sempre depende da sua confirmação."
                            else "Tente novamente ao abrir o aplicativo em outra sessão. A versão instalada e seus dados continuam disponíveis.",
                        )
                    },
                    confirmButton = {
                        if (
                            estado.requerPermissaoFontesDesconhecidas &&
                            estado.manifesto != null && estado.caminhoArquivoApkVerificado != null
                        ) {
                            // Continuar appears only when the error needs the unknown-sources
                            // permission and both the manifest and the verified APK path are
                            // non-null. Those null checks let both values reach the non-null
                            // callback parameters.
                            TextButton(
                                onClick = {
                                    onContinuarInstalacao(
                                        estado.manifesto,
                                        estado.caminhoArquivoApkVerificado,
                                    )
                                },
                            ) { Text("Continuar") }
                        } else {
                            // In every other error case the confirm button just closes the dialog.
                            TextButton(onClick = onFechar) { Text("Fechar") }
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = onFechar) {
                            Text("Fechar")
                        }
                    },
                )
            }
        }
        else -> Unit
    }
}
