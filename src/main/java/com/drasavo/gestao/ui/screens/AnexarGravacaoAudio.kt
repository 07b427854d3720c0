/*
 * Suspending block that turns the recorded file into a support attachment through
 * CentralAjudaRepository, using the local account and an audio/mp4 type. On success it appends the
 * attachment to the pending list and deletes the recording file. It then clears the current
 * recording and any error. On failure only the error message changes, and the repository's message
 * is used when it has one.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AnexoChamadoSuporte
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AnexarGravacaoAudio(
    private val ctx: Context,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val arqGravado: File,
    private val anexosPendentes: MutableState<List<AnexoChamadoSuporte>>,
    private val arquivoGravadoAtual: MutableState<File?>,
    private val mensagemErro: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CentralAjudaRepository.prepararAnexoDeArquivoGravado(
            context = ctx,
            contaLocal = identificacao.contaLocal,
            arquivoGravado = arqGravado,
            mimeType = "audio/mp4"
        ).onSuccess { anexo ->
            anexosPendentes.value = anexosPendentes.value + anexo
            // A failed delete is swallowed, so a leftover file never undoes the attachment that
            // was just added.
            runCatching { arqGravado.delete() }
            arquivoGravadoAtual.value = null
            // Clears any earlier error so the screen stops showing it once the attachment
            // succeeds.
            mensagemErro.value = null
        }.onFailure { throwable ->
            mensagemErro.value = throwable.message ?: "Não foi possível anexar a gravação."
        }
    }
}
