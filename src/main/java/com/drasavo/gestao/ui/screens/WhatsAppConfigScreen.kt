/*
 * Hosts the WhatsApp connection settings screen and owns all of its state as remembered
 * MutableState. It loads the channel state and pending drafts from the backend on entering
 * composition, and again whenever baseUrl or tokenBearer change. The LazyColumn's first row holds
 * the back button and the sync controls, and the remaining rows come from whatsAppConfigItens.
 * Backend calls are wrapped as suspending lambdas bound to baseUrl and the token, and a null token
 * is sent as an empty string.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Configuração de Conexão do WhatsApp: estado do canal e rascunhos pendentes vindos do servidor.
 * Ao abrir, carrega uma vez; "Sincronizar" carrega de novo.
 */
@Composable
fun WhatsAppConfigScreen(
    baseUrl: String,
    tokenBearer: String?,
    onVoltar: () -> Unit,
    onDescartarRascunho: (String) -> Unit = WhatsAppDescartarRascunhoSemAcao(),
    onConfirmarRascunho: (String) -> Unit = WhatsAppConfirmarRascunhoSemAcao(),
) {
    // System back runs the same onVoltar as the on-screen back button.
    BackHandler(onBack = onVoltar)
    val scope = rememberCoroutineScope()
    val conexaoConfirmadaServidor = remember { mutableStateOf(false) }
    val modoCoexistenciaConfirmado = remember { mutableStateOf(false) }
    val modoCoexistenciaAtivo = remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner rather than "Nenhum rascunho pendente."
    // before any load has finished.
    val carregandoInicial = remember { mutableStateOf(true) }
    val erroCarregamento = remember { mutableStateOf<String?>(null) }
    val numeroCanalAtivo = remember { mutableStateOf<String?>(null) }
    val statusCanalServidor = remember { mutableStateOf<String?>(null) }
    val erroOperacao = remember { mutableStateOf<String?>(null) }
    val rascunhosPendentes = remember { mutableStateOf<List<RascunhoWhatsAppUi>>(emptyList()) }
    // Holds the id of the draft whose operation is running, or null when none is. A single value
    // means the screen tracks at most one draft operation at a time.
    val operacaoEmAndamentoId = remember { mutableStateOf<String?>(null) }
    val carregarDoBackend: suspend () -> Result<EstadoConexaoWhatsAppBackend> =
        { WhatsAppBackendClient.carregarEstadoERascunhos(baseUrl, tokenBearer.orEmpty()) }
    // acao("descartar") and acao("confirmar") build the two draft actions. Each passes its name
    // unchanged to executarAcaoRascunho together with the draft id.
    val acao: (String) -> (suspend (String) -> Result<Unit>) = { nome ->
        { id -> WhatsAppBackendClient.executarAcaoRascunho(baseUrl, tokenBearer.orEmpty(), id, nome) }
    }

    // Keyed on baseUrl and tokenBearer, so a changed server or token cancels the running load and
    // starts a new one.
    LaunchedEffect(baseUrl, tokenBearer) {
        sincronizarComBackend(
            carregarDoBackend, baseUrl, tokenBearer, carregandoInicial, erroCarregamento, conexaoConfirmadaServidor,
            modoCoexistenciaConfirmado, modoCoexistenciaAtivo, statusCanalServidor, numeroCanalAtivo, rascunhosPendentes
        )
    }

    // The height cap of 720.dp gives the LazyColumn a bounded height even inside a scrolling
    // parent.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp)) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                WhatsAppConfigScreenButton(onVoltar)()
                // invoke(this) passes the Row's RowScope to the content built from the same states
                // the load uses, so the sync button updates the same rows.
                WhatsAppConfigScreenRowContent(
                    carregandoInicial, operacaoEmAndamentoId, scope, carregarDoBackend, baseUrl, tokenBearer,
                    erroCarregamento, conexaoConfirmadaServidor, modoCoexistenciaConfirmado, modoCoexistenciaAtivo,
                    statusCanalServidor, numeroCanalAtivo, rascunhosPendentes
                ).invoke(this)
            }
        }
        // Draft actions receive the token already converted with orEmpty, matching the form
        // carregarDoBackend sends.
        whatsAppConfigItens(
            conexaoConfirmadaServidor, modoCoexistenciaConfirmado, modoCoexistenciaAtivo, carregandoInicial,
            erroCarregamento, numeroCanalAtivo, statusCanalServidor, erroOperacao, rascunhosPendentes,
            operacaoEmAndamentoId, scope, acao("descartar"), baseUrl, tokenBearer.orEmpty(), onDescartarRascunho,
            acao("confirmar"), onConfirmarRascunho
        )
    }
}
