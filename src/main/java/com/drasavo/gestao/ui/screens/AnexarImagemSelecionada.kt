/*
 * Does the same as the audio path, but for an image URI. The repository prepares an IMAGEM
 * attachment, appends it to the caller's pending list and clears or sets the shared error state.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.TipoAnexoSuporte

internal suspend fun anexarImagemSelecionada(
    context: Context,
    identificacao: IdentificacaoEmpresaSuporte,
    uri: Uri,
    anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    mensagemErro: MutableState<String?>,
) {
    // The image goes to the same repository call as audio; only the type tag differs. The results
    // reach the screen only through the two MutableState arguments.
    CentralAjudaRepository.prepararAnexoIsolado(context, identificacao.contaLocal, uri, TipoAnexoSuporte.IMAGEM)
        .onSuccess { anexo ->
            anexosPendentes.value = anexosPendentes.value + anexo
            // If the failure's exception has no message, the fixed Portuguese fallback text is
            // shown instead, so the error state is never left null after a failure.
            mensagemErro.value = null
        }
        .onFailure { erro -> mensagemErro.value = erro.message ?: "Não foi possível anexar a imagem selecionada." }
}
