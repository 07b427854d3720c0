/*
 * Turns an audio file the user picked into a pending support-ticket attachment through the
 * repository. The outcome is written into two Compose states owned by the caller: the attachment
 * list on success, the error text on failure.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.TipoAnexoSuporte

internal suspend fun anexarAudioSelecionado(
    context: Context,
    identificacao: IdentificacaoEmpresaSuporte,
    uri: Uri,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    mensagemErro: MutableState<String?>,
) {
    // The attachment is tagged AUDIO and tied to the company's local account. On success, the list
    // is replaced by a new one rather than changed in place, so observers of the state see the
    // update.
    CentralAjudaRepository.prepararAnexoIsolado(context, identificacao.contaLocal, uri, TipoAnexoSuporte.AUDIO)
        .onSuccess { anexo ->
            anexosPendentes.value = anexosPendentes.value + anexo
            // Clears any earlier error, so a message from a failed pick disappears once a later
            // pick succeeds.
            mensagemErro.value = null
        }
        .onFailure { erro -> mensagemErro.value = erro.message ?: "Não foi possível anexar o áudio selecionado." }
}
