/*
 * Renders the Sincronizar button in a row and connects it to a background sync. The class holds
 * references to the screen's shared MutableState objects. It passes them, along with the scope,
 * loader, URL and token, to a WhatsAppConfigScreenSyncClick that runs when the button is tapped.
 * The sync writes back into those same states, so the screen updates and the button's enabled flag
 * follows the loading state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.CoroutineScope

internal class WhatsAppConfigScreenRowContent(
    private val carregandoInicial: MutableState<Boolean>,
    private val operacaoEmAndamentoId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val carregarDoBackend: suspend () -> Result<EstadoConexaoWhatsAppBackend>,
    private val baseUrl: String,
    private val tokenBearer: String?,
    private val erroCarregamento: MutableState<String?>,
    private val conexaoConfirmadaServidor: MutableState<Boolean>,
    private val modoCoexistenciaConfirmado: MutableState<Boolean>,
    private val modoCoexistenciaAtivo: MutableState<Boolean>,
    private val statusCanalServidor: MutableState<String?>,
    private val numeroCanalAtivo: MutableState<String?>,
    private val rascunhosPendentes: MutableState<List<RascunhoWhatsAppUi>>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Só permite sincronizar quando não há carga inicial nem operação em andamento
        val habilitado = !carregandoInicial.value && operacaoEmAndamentoId.value == null
        // A new click object is built on every recomposition. While sincronizarComBackend keeps
        // carregandoInicial true, habilitado is false, so the button stays disabled until that
        // sync finishes.
        TextButton(
            onClick = WhatsAppConfigScreenSyncClick(
                scope,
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
            ),
            enabled = habilitado,
            content = { Text("Sincronizar") },
        )
    }
}
