/*
 * Resends a support ticket when clicked. It raises the `enviando` flag, then launches a coroutine
 * that asks `CentralAjudaRepository` to send the ticket, reloads the history list and routes the
 * result message into the success or pending state. The flag is cleared in `finally`, so it drops
 * on success, failure or cancellation.
 */
package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ação de clique: tenta reenviar o chamado ao servidor. */
internal class ReenviarChamadoClick(
    private val scope: CoroutineScope,
    private val enviando: MutableState<Boolean>,
    private val mensagemErro: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val ch: ChamadoSuporteVepc,
    private val transporte: TransporteSuporteRemoto,
    private val identificacao: IdentificacaoEmpresaSuporte,
    private val chamados: MutableState<List<ChamadoSuporteVepc>>,
    private val mensagemSucessoServidor: MutableState<String?>,
    private val mensagemPendenteLocal: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        enviando.value = true
        // Clears any earlier error first so a stale message does not show during the new attempt.
        mensagemErro.value = null
        scope.launch {
            try {
                val resultado = CentralAjudaRepository.tentarEnviarChamadoAoServidor(
                    prefs = prefs,
                    chamado = ch,
                    transporte = transporte
                )
                // The history is reloaded after every send call that returns, whether or not the
                // server received the ticket.
                recarregarHistorico(
                    prefs = prefs,
                    identificacao = identificacao,
                    chamados = chamados
                )
                if (resultado.recebidoPeloServidor) {
                    mensagemSucessoServidor.value = resultado.mensagemUsuario
                    // Clears any earlier pending notice so it does not show next to the success
                    // message.
                    mensagemPendenteLocal.value = null
                } else {
                    // Only the pending message changes here; an earlier success message is left as
                    // it was.
                    mensagemPendenteLocal.value = resultado.mensagemUsuario
                }
            } catch (e: CancellationException) {
                // Rethrows cancellation so the generic `Exception` handler below does not treat it
                // as a send failure.
                throw e
            } catch (e: Exception) {
                // Any other exception, from sending or from reloading the history, shows this
                // fixed message.
                mensagemErro.value =
                    "Não foi possível concluir o reenvio do chamado. Dados locais preservados; verifique antes de tentar novamente."
            } finally {
                enviando.value = false
            }
        }
    }
}
