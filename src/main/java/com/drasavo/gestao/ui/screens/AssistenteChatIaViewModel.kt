/*
 * A chat assistant's screen state: it records the user's question, answers it from agenda or
 * financial data, and appends the reply to the conversation. All screen data lives in one
 * MutableStateFlow that is exposed read-only, and every update copies the current value. The
 * carregando flag lets only one question run at a time. Each query runs on the IO dispatcher and
 * collects the company id, bearer token and local Room data through injected providers. It then
 * hands them to a domain function, which builds the reply.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.drasavo.gestao.domain.RespostaChatIaAgenda
import com.drasavo.gestao.domain.RespostaChatIaFinanceiro
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import com.drasavo.gestao.domain.StatusRespostaChat
import com.drasavo.gestao.domain.consultarAgendaChatIaCorpo
import com.drasavo.gestao.domain.consultarFinanceiroPorPeriodoChatIa
import com.drasavo.gestao.security.AuthSessionManager
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * The providers are suspend lambdas, so callers or tests can supply identity, token and profile
 * without this class touching Android or Firebase. dataReferenciaProvider fixes the reference date
 * that both queries receive.
 */
class AssistenteChatIaViewModel(
    private val baseUrl: String,
    private val repositorioRoom: RepositorioViagensRoomLocal,
    private val provedorEmpresaId: suspend () -> String?,
    private val provedorTokenBearer: suspend () -> String?,
    private val provedorPerfilUsuario: suspend () -> String? = { "proprietario" },
    private val dataReferenciaProvider: () -> LocalDate = { LocalDate.now() }
) : ViewModel() {

    companion object {
        /**
         * Builds the production instance. The company id comes from the session manager for the
         * given context, the token from the signed-in Firebase user, and the profile is always the
         * fixed perfilPadrao.
         */
        fun criarComContextoAndroid(
            context: Context,
            baseUrl: String,
            repositorioRoom: RepositorioViagensRoomLocal,
            perfilPadrao: String = "proprietario"
        ): AssistenteChatIaViewModel {
            return AssistenteChatIaViewModel(
                baseUrl = baseUrl,
                repositorioRoom = repositorioRoom,
                provedorEmpresaId = {
                    AuthSessionManager.getEmpresaIdAtual(context)
                },
                provedorTokenBearer = {
                    FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                },
                provedorPerfilUsuario = { perfilPadrao }
            )
        }
    }

    private val _uiState = MutableStateFlow(EstadoUiChatIa())
    val uiState: StateFlow<EstadoUiChatIa> = _uiState.asStateFlow()

    // Refreshes the header fields. empresaIdAtiva is always overwritten, even with null.
    fun atualizarIdentidadeCabecalho(
        nomeEmpresa: String?,
        nomeUsuario: String?,
        empresaId: String?,
        perfilUsuario: String? = null,
        sincronizado: Boolean? = null
    ) {
        // Blank or null names fall back to defaults. For example, nomeEmpresa "  " shows "Painel
        // de Frota". A null or blank perfilUsuario keeps the previous profile, and a null
        // sincronizado keeps the previous sync flag.
        _uiState.value = _uiState.value.copy(
            empresaIdAtiva = empresaId,
            nomeEmpresaExibicao = nomeEmpresa?.takeIf { it.isNotBlank() } ?: "Painel de Frota",
            nomeUsuarioExibicao = nomeUsuario?.takeIf { it.isNotBlank() } ?: "",
            perfilUsuario = perfilUsuario?.takeIf { it.isNotBlank() } ?: _uiState.value.perfilUsuario,
            sincronizacaoEscopoAtiva = sincronizado ?: _uiState.value.sincronizacaoEscopoAtiva
        )
    }

    fun enviarPergunta(pergunta: String) {
        val texto = pergunta.trim()
        // For example, "   " trims to empty and is ignored. A send while a reply is pending is
        // also dropped, not queued.
        if (texto.isEmpty() || _uiState.value.carregando) return

        // The "usr-" and "ia-" prefixes on the millisecond timestamp keep a question's id distinct
        // from its reply's id.
        val mensagemUi = MensagemChatIaUi(
            id = "usr-${System.currentTimeMillis()}",
            autorUsuario = true,
            texto = texto
        )
        // carregando is set synchronously before the coroutine starts, so a second call made right
        // away already hits the guard above.
        _uiState.value = _uiState.value.copy(
            carregando = true,
            mensagens = _uiState.value.mensagens + mensagemUi
        )

        viewModelScope.launch {
            // Pedidos de confirmação/gravação de viagem não são executados pelo chat
            val confirmaPorChat = Regex("""\b(confirma|confirmar|salvar|salva|aprovar|aprova|reservar)\s+(a\s+)?(viagem|rascunho|reserva)\b""", RegexOption.IGNORE_CASE)
                .containsMatchIn(texto)

            // The refusal is marked indeterminate and unsynchronized. It returns before any
            // provider or repository is read.
            if (confirmaPorChat) {
                val aviso = MensagemChatIaUi(
                    id = "ia-${System.currentTimeMillis()}",
                    autorUsuario = false,
                    texto = "Por segurança operacional, o chat não confirma nem grava viagens automaticamente. Abra o rascunho na tela Agenda e toque no botão \"Confirmar viagem\" após conferir origem, destino, horários e veículo.",
                    statusConsulta = StatusRespostaChat.INDETERMINADO_FALHA_CONSULTA_OU_SYNC,
                    sincronizadoComServidor = false
                )
                _uiState.value = _uiState.value.copy(
                    carregando = false,
                    mensagens = _uiState.value.mensagens + aviso
                )
                return@launch
            }

            // A null result means no financial intent, so the question goes to the agenda path.
            val intencaoFinanceira = SinalizacaoAgendaFrota.extrairIntencaoFinanceira(texto)

            if (intencaoFinanceira == null) {
                val resposta = executarConsultaReal(texto)
                val mensagemAgenda = MensagemChatIaUi(
                    id = "ia-${System.currentTimeMillis()}",
                    autorUsuario = false,
                    texto = resposta.mensagemVerificavel,
                    statusConsulta = resposta.status,
                    viagensEncontradas = resposta.viagens,
                    sincronizadoComServidor = resposta.sincronizadoComServidor
                )
                // The reply's sync flag replaces sincronizacaoEscopoAtiva, so the header reflects
                // the most recent query.
                _uiState.value = _uiState.value.copy(
                    carregando = false,
                    sincronizacaoEscopoAtiva = resposta.sincronizadoComServidor,
                    mensagens = _uiState.value.mensagens + mensagemAgenda,
                    ultimaResposta = resposta
                )
            } else {
                val resposta = executarConsultaFinanceiraReal(texto)
                val mensagemFinanceira = MensagemChatIaUi(
                    id = "ia-${System.currentTimeMillis()}",
                    autorUsuario = false,
                    texto = resposta.mensagemVerificavel,
                    confiabilidadeFinanceira = resposta.nivelConfiabilidade,
                    sincronizadoComServidor = resposta.sincronizadoComServidor
                )
                _uiState.value = _uiState.value.copy(
                    carregando = false,
                    sincronizacaoEscopoAtiva = resposta.sincronizadoComServidor,
                    mensagens = _uiState.value.mensagens + mensagemFinanceira,
                    ultimaRespostaFinanceira = resposta
                )
            }
        }
    }

    // Any failure from a provider becomes null instead of an exception. The profile falls back to
    // the one already in the UI state.
    suspend fun executarConsultaFinanceiraReal(pergunta: String): RespostaChatIaFinanceiro {
        return withContext(Dispatchers.IO) {
            val empresaId = runCatching { provedorEmpresaId() }.getOrNull()
            val tokenBearer = runCatching { provedorTokenBearer() }.getOrNull()
            val perfilReal = runCatching { provedorPerfilUsuario() }.getOrNull()
                ?: _uiState.value.perfilUsuario
            // With a null or blank company id, Room is never queried. Trips and entries are then
            // empty and sync is false, so the domain function decides how to answer without scoped
            // data.
            val viagens = empresaId?.takeIf { it.isNotBlank() }?.let { eid ->
                runCatching { repositorioRoom.listarViagensPorEmpresa(eid) }.getOrDefault(emptyList())
            } ?: emptyList()
            // Repository errors are swallowed into empty lists or false, so a local read failure
            // shows up only through the data passed on.
            val lancamentos = empresaId?.takeIf { it.isNotBlank() }?.let { eid ->
                runCatching { repositorioRoom.listarLancamentosFinanceirosPorEmpresa(eid) }.getOrDefault(emptyList())
            } ?: emptyList()
            val sincronizadoAtual = empresaId?.takeIf { it.isNotBlank() }?.let { eid ->
                runCatching { repositorioRoom.sincronizacaoLocalConcluida(eid) }.getOrDefault(false)
            } ?: false

            consultarFinanceiroPorPeriodoChatIa(
                perguntaUsuario = pergunta,
                empresaIdAutenticada = empresaId,
                perfilUsuario = perfilReal,
                tokenBearer = tokenBearer,
                viagensLocais = viagens,
                lancamentosLocais = lancamentos,
                sincronizacaoLocalCompleta = sincronizadoAtual,
                baseUrl = baseUrl,
                dataReferencia = dataReferenciaProvider()
            )
        }
    }

    // Follows the same steps as the financial query but reads only trips and sync state. The
    // profile is not passed.
    suspend fun executarConsultaReal(pergunta: String): RespostaChatIaAgenda {
        return withContext(Dispatchers.IO) {
            val empresaId = runCatching { provedorEmpresaId() }.getOrNull()
            val tokenBearer = runCatching { provedorTokenBearer() }.getOrNull()

            val viagens = empresaId?.takeIf { it.isNotBlank() }?.let { eid ->
                runCatching { repositorioRoom.listarViagensPorEmpresa(eid) }.getOrDefault(emptyList())
            } ?: emptyList()

            val sincronizadoAtual = empresaId?.takeIf { it.isNotBlank() }?.let { eid ->
                runCatching { repositorioRoom.sincronizacaoLocalConcluida(eid) }.getOrDefault(false)
            } ?: false

            // Both remote fetchers are passed as null. Any remote lookup therefore depends on the
            // domain function and the token and baseUrl given to it.
            consultarAgendaChatIaCorpo(
                perguntaUsuario = pergunta,
                empresaIdAutenticada = empresaId,
                tokenBearer = tokenBearer,
                viagensLocaisRoom = viagens,
                fetcherRemoto = null,
                fetcherRemotoPaginado = null,
                sincronizacaoLocalCompleta = sincronizadoAtual,
                baseUrl = baseUrl,
                dataReferencia = dataReferenciaProvider()
            )
        }
    }
}
