package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sync click handler; sincronizarComBackend writes the backend result straight into these shared
 * state holders, so the screen updates without a return value.
 */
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
    private val statusCanalServidor: MutableState<String>,
    private val numeroCanalAtivo: MutableState<String>,
    private val rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
) : () -> Unit {
    override fun invoke() {
        // Launched in the caller's scope so the click returns immediately; the sync is cancelled
        // if that scope is cancelled.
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
