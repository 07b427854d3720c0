/*
 * Runs one support sync pass through CentralAjudaRepository, then reloads the local history into
 * chamados. It sends the repository's user message to the success holder or the pending-local
 * holder, depending on whether communication succeeded. Any other exception becomes a fixed error
 * message, and the sincronizando flag is cleared on every exit path.
 */
package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import java.util.concurrent.CancellationException

/**
 * Sincroniza os chamados com o servidor, recarrega o histórico local e, ao final,
 * libera o indicador de sincronização; o cancelamento é repassado.
 */
internal suspend fun sincronizarSuporteComServidor(
    prefs: SharedPreferences,
    identificacao: IdentificacaoEmpresaSuporte,
    transporte: TransporteSuporteRemoto,
    chamados: MutableState<List<ChamadoSuporteVepc>>,
    mensagemSucessoServidor: MutableState<String?>,
    mensagemPendenteLocal: MutableState<String?>,
    mensagemErro: MutableState<String?>,
    sincronizando: MutableState<Boolean>,
    registroFormulario: RegistroFormularioSuporteDuravel
) {
    try {
        val resultado = CentralAjudaRepository.sincronizarChamadosComServidor(
            prefs,
            identificacao.contaLocal,
            identificacao.empresaIdServidor,
            transporte
        )
        // The durable form record is concluded only when at least one chamado was sent or updated.
        // For example, 0 sent and 0 updated leaves it untouched.
        if (resultado.enviadosAoServidor > 0 || resultado.atualizadosDoServidor > 0) concluirOperacaoConfirmada(registroFormulario)
        // The reload happens before the message branch and runs even when communication failed, so
        // chamados still reflect the local records.
        recarregarHistorico(prefs, identificacao, chamados)
        if (resultado.sucessoComunicacao) {
            mensagemSucessoServidor.value = resultado.mensagemUsuario
        } else {
            mensagemPendenteLocal.value = resultado.mensagemUsuario
        }
    } catch (cancelamento: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating rather than turning it into the
        // error message below.
        throw cancelamento
    } catch (erro: Exception) {
        mensagemErro.value =
            "A atualização do suporte não foi concluída. Registros locais preservados; tente novamente após conferir o armazenamento."
    } finally {
        // This runs after success, failure and cancellation alike, so the indicator cannot stay
        // set.
        sincronizando.value = false
    }
}
