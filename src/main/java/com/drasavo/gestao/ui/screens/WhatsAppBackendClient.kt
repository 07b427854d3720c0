/*
 * Talks to a backend over HTTP to read the WhatsApp channel state and its message drafts, and to
 * post an action on one draft; it also checks locally whether a draft is complete enough to
 * confirm. carregarEstadoERascunhos does a GET on the IO dispatcher, rejects non-200 or HTML
 * replies, and passes the body to parsearEstadoWhatsAppEstrito, which builds
 * EstadoConexaoWhatsAppBackend with a list of RascunhoWhatsAppUi. The parser fills missing draft
 * fields with texts such as "A conferir" and "Não informada", which the validator's placeholder
 * set then treats as unfilled. Failures come back as Result.failure instead of being thrown.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object WhatsAppBackendClient {
    /**
     * Matched against trimmed, lowercased fields, so the parser defaults "A conferir" and "Não
     * informada" both match, and the empty entry makes blank fields fail too.
     */
    private val PLACEHOLDERS_INVALIDOS = setOf("", "a conferir", "a definir", "indefinido", "nao informada", "não informada", "pendente", "null")

    /**
     * Validação estrita de suficiência dos dados do rascunho antes de confirmar; retorna a mensagem de erro ou null.
     */
    fun validarDadosOperacionaisSuficientes(item: RascunhoWhatsAppUi): String? {
        // Checks run in a fixed order and the first failing one picks the message; a draft with
        // client "Pendente" and a blank origin reports the client error, not the route error.
        val origem = item.origem.trim()
        val destino = item.destino.trim()
        val clienteNome = item.clienteNome.trim()
        val veiculoClasse = item.veiculo.trim()
        val horaSaida = (item.horaSaida ?: "").trim()

        // A one-letter name such as "X" is not a placeholder but is still rejected by the length
        // test.
        if (clienteNome.lowercase() in PLACEHOLDERS_INVALIDOS || clienteNome.length < 2) {
            return "Cliente não identificado no rascunho."
        }
        if (origem.lowercase() in PLACEHOLDERS_INVALIDOS || destino.lowercase() in PLACEHOLDERS_INVALIDOS) {
            return "Origem ou destino pendente de conferência."
        }
        // Reached only when neither end is a placeholder; the route rule itself belongs to
        // SinalizacaoAgendaFrota.
        if (!com.drasavo.gestao.domain.SinalizacaoAgendaFrota.validarIntegridadeRota(origem, destino)) {
            return "Rota inválida: origem e destino não podem ser iguais ou vazios (Regra P0)."
        }
        // dataSaida is passed untrimmed, and a null from the date extraction is reported as a
        // missing or unreadable date.
        if (com.drasavo.gestao.domain.SinalizacaoAgendaFrota.extrairDataConsulta(item.dataSaida) == null) {
            return "Data de saída inválida ou ausente no calendário."
        }
        if (!horaSaida.matches(Regex(""))) {
            return "Horário de saída obrigatório (formato HH:MM) antes de confirmar a viagem."
        }
        if (veiculoClasse.lowercase() in PLACEHOLDERS_INVALIDOS) {
            return "Veículo operacional não definido."
        }
        // Compared case-insensitively, and the parser defaults certeza to "BAIXA" when
        // certeza_extracao is absent, so such a draft can never pass.
        if (item.certeza.equals("BAIXA", ignoreCase = true)) {
            return "Extração com certeza baixa exige revisão completa antes da confirmação."
        }
        return null
    }

    /**
     * Parser estrito do estado do WhatsApp: falha sem confirmação explícita do servidor ou sem a lista de rascunhos.
     */
    fun parsearEstadoWhatsAppEstrito(body: String): Result<EstadoConexaoWhatsAppBackend> {
        // A leading "<" catches HTML error pages whose content type did not say text/html.
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed.startsWith("<")) {
            return Result.failure(Exception("Resposta inválida ou não-JSON ao consultar estado do WhatsApp."))
        }
        return try {
            val raiz = JSONObject(trimmed)
            // Both flags must be literally true; a missing flag counts as false.
            if (!raiz.optBoolean("sucesso", false) || !raiz.optBoolean("confirmado_pelo_servidor", false)) {
                return Result.failure(Exception("Servidor não confirmou autenticidade do estado do WhatsApp."))
            }
            // An empty array is accepted; only an absent key or a JSON null fails.
            if (!raiz.has("rascunhos") || raiz.isNull("rascunhos")) {
                return Result.failure(Exception("JSON incompleto: lista 'rascunhos' ausente na resposta."))
            }

            val canal = raiz.optJSONObject("canal")
            // Falls back to "desconectado" when the canal object or its status field is missing.
            val statusConexao = canal?.optString("status", "desconectado") ?: "desconectado"
            val phoneNumberId = canal?.optString("phone_number_id", "")?.trim().orEmpty()
            // Accepts either the number 1 or the boolean true.
            val coexistenciaCanal =
                canal?.let { it.optInt("modo_coexistencia", 0) == 1 || it.optBoolean("modo_coexistencia", false) }
                    ?: false
            // Sem o campo na raiz, vale o valor informado pelo canal.
            val coexistenciaBackend = if (raiz.has("modo_coexistencia")) (
                raiz.optBoolean("modo_coexistencia", false) ||
                    raiz.optInt("modo_coexistencia", 0) == 1
                ) else coexistenciaCanal

            // All five conditions are required; with every flag set but phone_number_id empty, the
            // result is false.
            val coexistenciaAtiva = coexistenciaBackend && raiz.optBoolean("modo_coexistencia_ativo", false) &&
                coexistenciaCanal && statusConexao == "ativo" && phoneNumberId.isNotEmpty()

            // Throws JSONException if "rascunhos" is not an array, and the exception is reported
            // below as invalid JSON.
            val rascunhosArray = raiz.getJSONArray("rascunhos")
            val rascunhos = buildList {
                for (i in 0 until rascunhosArray.length()) {
                    val obj = rascunhosArray.getJSONObject(i)
                    val id = obj.optString("", "").trim()
                    // This return leaves the whole function, so one draft without an id discards
                    // every draft already built.
                    if (id.isEmpty()) {
                        return Result.failure(Exception("Rascunho com ID ausente no JSON da API."))
                    }
                    // The "null" test turns a JSON null, which optString renders as the text
                    // "null", into the default like a blank value.
                    val clienteNome = obj.optString("cliente_nome", "Cliente WhatsApp").takeIf { it.isNotBlank() && it != "null" } ?: "Cliente WhatsApp"

                    add(
                    RascunhoWhatsAppUi(
                        id = id,
                        clienteNome = clienteNome,
                        dataSaida = obj.optString("data_saida", "Não informada").takeIf { it.isNotBlank() && it != "null" } ?: "Não informada",
                        horaSaida = obj.optString("hora_saida", "").takeIf { it.isNotBlank() && it != "null" },
                        origem = obj.optString("origem", "A conferir").takeIf { it.isNotBlank() && it != "null" } ?: "A conferir",
                        destino = obj.optString("destino", "A conferir").takeIf { it.isNotBlank() && it != "null" } ?: "A conferir",
                        veiculo = obj.optString("veiculo_classe", "A conferir").takeIf { it.isNotBlank() && it != "null" } ?: "A conferir",
                        certeza = obj.optString("certeza_extracao", "BAIXA"),
                        pendencia = obj.optString("motivo_pendencia", "").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
                }
            }

            // When the server omits the flag, it takes the value of coexistenciaAtiva.
            val webhookVerificado = raiz.optBoolean("webhook_funcional_verificado", coexistenciaAtiva)
            // The server's estado_conexao wins when present; otherwise it is derived from the
            // local conditions.
            var estadoApi = raiz.optString(
                "estado_conexao",
                if (coexistenciaAtiva && webhookVerificado) "CONECTADO" else "NAO_CONECTADO"
            )
            // The server cannot claim CONECTADO without the local conditions; if it sends
            // CONECTADO while the channel status is "pendente", the result is REQUER_ATENCAO.
            // Other server values pass unchanged.
            if (estadoApi == "CONECTADO" && !(coexistenciaAtiva && webhookVerificado)) {
                estadoApi = "REQUER_ATENCAO"
            }

            Result.success(
                EstadoConexaoWhatsAppBackend(
                    confirmadoPeloServidor = true,
                    modoCoexistencia = coexistenciaBackend && coexistenciaCanal,
                    modoCoexistenciaAtivo = coexistenciaAtiva,
                    statusCanal = statusConexao,
                    estadoConexao = estadoApi,
                    modoOperacao = raiz.optString("modo_operacao", "MODO_A_COLETA"),
                    sinal20Opcional = raiz.optBoolean("sinal_20_opcional", true),
                    webhookFuncionalVerificado = webhookVerificado,
                    numeroExibicao = canal?.optString("display_phone_number", "")?.takeIf { it.isNotBlank() && it != "null" },
                    rascunhos = rascunhos
                )
            )
        } catch (e: JSONException) {
            // Caught first, so malformed JSON gets its own message; any other exception is
            // returned as it is.
            Result.failure(Exception("JSON inválido ou truncado ao consultar WhatsApp: ${e.message}"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Blocking I/O runs on Dispatchers.IO; a blank URL or token fails before any network call.
     */
    suspend fun carregarEstadoERascunhos(baseUrl: String, tokenBearer: String): Result<EstadoConexaoWhatsAppBackend> = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank() || tokenBearer.isBlank()) {
            return@withContext Result.failure(Exception("Sessão ou endpoint não autenticados."))
        }
        try {
            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            val url = URL("$cleanBase/api/whatsapp/rascunhos")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Redirects are not followed, so a 3xx reply fails the status check below as an HTTP
            // error.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Authorization", "Bearer $tokenBearer")
            conn.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request and waits for the reply, within the 8-second
            // timeouts.
            val status = conn.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                return@withContext Result.failure(Exception("HTTP $status ao consultar estado do WhatsApp."))
            }
            // A missing content type becomes empty and passes; only text/html is refused here, and
            // other non-JSON bodies are caught by the parser.
            val contentType = conn.contentType.orEmpty()
            if (contentType.contains("text/html", ignoreCase = true)) {
                return@withContext Result.failure(Exception("Resposta HTML inesperada ao consultar estado do WhatsApp."))
            }
            // The body is decoded as UTF-8, the default charset of Kotlin's bufferedReader.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parsearEstadoWhatsAppEstrito(body)
        } catch (e: Exception) {
            // Connection errors, timeouts and malformed URLs all end here as failures.
            Result.failure(e)
        }
    }

    /** Executa a ação no rascunho do servidor; só retorna sucesso com HTTP 2xx e JSON com sucesso=true. */
    suspend fun executarAcaoRascunho(
        baseUrl: String,
        tokenBearer: String,
        rascunhoId: String,
        acao: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank() || tokenBearer.isBlank()) {
            return@withContext Result.failure(Exception("Sessão não autenticada para confirmar operação no servidor."))
        }
        try {
            val cleanBase = baseUrl.trimEnd(*charArrayOf())
            // rascunhoId and acao are placed into the path exactly as given.
            val url = URL("$cleanBase/api/whatsapp/rascunhos/$rascunhoId/$acao")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $tokenBearer")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            // The key depends only on the action and the draft id, so repeating the same action on
            // the same draft sends the same key.
            conn.setRequestProperty("Idempotency-Key", "$acao-$rascunhoId")
            // Writing the body sends the request, so every header must be set before this line.
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            // A 2xx alone is not success: the body must parse as JSON with sucesso true, and an
            // unreadable body becomes "" and fails parsing.
            if (status in 200..299) {
                val payload = runCatching {
                    conn.inputStream.bufferedReader().use { it.readText() }
                }.getOrDefault("")
                val jsonOk = runCatching { JSONObject(payload) }.fold(
                    onSuccess = { it.optBoolean("sucesso", false) },
                    onFailure = { false }
                )
                if (jsonOk) Result.success(Unit)
                else Result.failure(Exception("Resposta JSON inválida ou sem confirmação explícita do servidor."))
            } else {
                // errorStream can be null; then JSONObject("") throws, msg becomes null, and a 500
                // reply reports "Erro HTTP 500 no servidor.".
                val errBody = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                val msg = runCatching { JSONObject(errBody ?: "").optString("erro") }.getOrNull()
                Result.failure(Exception(msg?.takeIf { it.isNotBlank() } ?: "Erro HTTP $status no servidor."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
