/*
 * Asks the update manager to install the file at the given path for this manifest, and copies
 * every state it reports into the Compose state the screen reads.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.atualizacao.AtualizacaoManager
import com.drasavo.gestao.atualizacao.EstadoAtualizacao
import com.drasavo.gestao.atualizacao.ManifestoAtualizacaoDto
import java.io.File

fun solicitarInstalacaoArquivo(atualizacaoManager: AtualizacaoManager, manifesto: ManifestoAtualizacaoDto, arquivo: String, estadoAtualizacao: MutableState<EstadoAtualizacao>) {
    atualizacaoManager.solicitarInstalacaoDeArquivoVerificado(manifesto, File(arquivo)) { estadoAtualizacao.value = it }
}
