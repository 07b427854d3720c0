/*
 * Passes each EstadoAtualizacao that the update manager reports while downloading, verifying and
 * requesting installation into a Compose state, so the screen follows progress.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.atualizacao.AtualizacaoManager
import com.drasavo.gestao.atualizacao.EstadoAtualizacao
import com.drasavo.gestao.atualizacao.ManifestoAtualizacaoDto

suspend fun baixarEVerificarAtualizacao(atualizacaoManager: AtualizacaoManager, manifesto: ManifestoAtualizacaoDto, estadoAtualizacao: MutableState<EstadoAtualizacao>) {
    atualizacaoManager.baixarVerificarESolicitarInstalacao(manifesto) { estadoAtualizacao.value = it }
}
