/*
 * Turns a button tap into a coroutine that refreshes the WhatsApp connection state from the
 * server. WhatsAppConfigScreenSyncClick is a function object that launches sincronizarComBackend
 * in the given scope. That function raises the loading flag and checks for a session. It then
 * either copies the loader's result into the screen's shared states or sets an error text.
 * Lowering the loading flag at the end re-enables the caller's button.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhatsAppConfigScreenSyncClick(
    private val scope: CoroutineScope,
    private val carregarDoBackend: suspend () -> Result<EstadoConexaoWhatsAppBackend>,
    private val baseUrl: String,
    private val tokenBearer: String?,
    private val carregandoInicial: MutableState<Boolean>,
    private val erroCarregamento: MutableState<String?>,
    private val conexaoConfirmadaServidor: MutableState<Boolean>,
    private val modoCoexistenciaConfirmado: MutableState<Boolean>,
    private val modoCoexistenciaAtivo: MutableState<Boolean>,
    private val statusCanalServidor: MutableState<String?>,
    private val numeroCanalAtivo: MutableState<String?>,
    private val rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            sincronizarComBackend(
                carregarDoBackend,
                baseUrl,
                tokenBearer,
                carregandoInicial,
                erroCarregamento,
                conexaoConfirmadaServidor,
                modoCoexistenciaConfirmado,
                modoCoexistenciaAtivo,
                statusCanalServidor,
                numeroCanalAtivo,
                rascunhosPendentes,
            )
        }
    }
}

/**
 * Consulta o servidor e grava o estado do WhatsApp e os rascunhos pendentes nos estados da tela.
 * Sem sessão, nada é consultado e o erro fica em erroCarregamento.
 */
internal suspend fun sincronizarComBackend(
    carregarDoBackend: suspend () -> Result<EstadoConexaoWhatsAppBackend>,
    baseUrl: String,
    tokenBearer: String?,
    carregandoInicial: MutableState<Boolean>,
    erroCarregamento: MutableState<String?>,
    conexaoConfirmadaServidor: MutableState<Boolean>,
    modoCoexistenciaConfirmado: MutableState<Boolean>,
    modoCoexistenciaAtivo: MutableState<Boolean>,
    statusCanalServidor: MutableState<String?>,
    numeroCanalAtivo: MutableState<String?>,
    rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
) {
    carregandoInicial.value = true
    erroCarregamento.value = null
    // A blank base URL, or a null or blank token, fails at once without calling the loader, so the
    // session message ends up in erroCarregamento.
    val resultado = if (baseUrl.isBlank() || tokenBearer.isNullOrBlank()) {
        Result.failure(Exception("Sessão ou endpoint não autenticados."))
    } else {
        // runCatching turns a thrown exception into a failure, and getOrElse unwraps the loader's
        // own Result, giving one flat Result either way.
        runCatching { carregarDoBackend() }.getOrElse { Result.failure(it) }
    }
    resultado
        .onSuccess { estado ->
            conexaoConfirmadaServidor.value = estado.confirmadoPeloServidor && estado.estadoConexao == "CONECTADO"
            modoCoexistenciaConfirmado.value = estado.modoCoexistencia
            modoCoexistenciaAtivo.value = estado.modoCoexistenciaAtivo
            statusCanalServidor.value = estado.statusCanal
            numeroCanalAtivo.value = estado.numeroExibicao
            rascunhosPendentes.value = estado.rascunhos
        }
        .onFailure { erroCarregamento.value = it.message ?: "Falha ao consultar o WhatsApp." }
    carregandoInicial.value = false
}
