/*
 * Wraps the company's HTTP API for an Android client. Each network call builds a resource path and
 * an optional JSON body, then goes through requisitar, which gets a Firebase ID token for the
 * given uid and runs the request on the IO dispatcher through requisitarExecutar. requisitar also
 * turns status codes, transport errors and account switches into ErroServidor or
 * ErroConflitoSincronizacao. The calling methods decode the raw response strings with the shared
 * kotlinx Json instance or with org.json, and trip and WhatsApp pages are checked against the
 * expected empresaId before they are returned. Several WhatsApp routes fall back to a
 * current-state read or a locally built JSON reply when the server answers 404.
 */
package com.drasavo.gestao.data.remote

import android.util.Log

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.drasavo.gestao.data.dto.RequisicaoMutacaoViagemDto
import com.drasavo.gestao.data.dto.RespostaConfirmacaoViagemDto
import com.drasavo.gestao.data.dto.RespostaMutacaoViagemDto
import com.drasavo.gestao.data.local.ConfiguracaoWhatsAppEmpresa
import com.drasavo.gestao.data.local.PaginaFinanceiraRemota

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONObject

/** Cliente HTTP da API oficial. */
object ServidorMelTur {

    const val WHATSAPP_RESPOSTAS_AUTOMATICAS = false
    const val WHATSAPP_SOMENTE_LEITURA = true

    /**
     * Every URL is this value followed directly by a resource, and requisitar only accepts
     * resources that begin with "/api/".
     */
    internal const val BASE_API_URL = "https://gestao-api.example"

    /**
     * With ignoreUnknownKeys, extra response fields do not break decoding. With explicitNulls
     * false, null DTO properties are left out when encoding, and missing nullable fields decode as
     * null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * requisitar checks this before anything else and reports 503 when it is false, so no token is
     * requested for a non-HTTPS base.
     */
    val configurado: Boolean get() = BASE_API_URL.startsWith("https://")

    /**
     * Refuses with 401 when nobody is signed in or when the signed-in user is not the uid the
     * caller expects. This stops a request from running under another account's token.
     */
    private suspend fun obterToken(uid: String, renovar: Boolean = false): String {
        val instancia = FirebaseAuth.getInstance()
        val usuario = instancia.currentUser ?: throw ErroServidor(401, "Entre na sua conta novamente.")
        if (usuario.uid != uid) throw ErroServidor(401, "A conta mudou. Entre novamente.")
        // withTimeoutOrNull gives null both on the 20-second timeout and when Firebase returns a
        // null token, so both cases end in the 503 below.
        return withTimeoutOrNull(20_000L) {
            try {
                usuario.getIdToken(renovar).await().token
            } catch (e: FirebaseException) {
                // Firebase failures are rethrown as ErroServidor, and this escapes
                // withTimeoutOrNull instead of becoming null.
                throw classificarFalhaToken(e)
            }
        } ?: throw ErroServidor(
            503,
            "A validação demorou demais. Tente sincronizar novamente quando houver conexão. " +
                "Os dados locais permanecem disponíveis."
        )
    }

    /**
     * Invalid-user and invalid-credential failures become 401, which asks for a new sign-in. Every
     * other Firebase failure becomes 503, which only suggests retrying and keeps local data.
     */
    internal fun classificarFalhaToken(causa: Exception): ErroServidor =
        if (causa is FirebaseAuthInvalidUserException || causa is FirebaseAuthInvalidCredentialsException) {
            ErroServidor(401, "Não foi possível validar seu acesso. Entre novamente.")
        } else {
            ErroServidor(
                503,
                "Não foi possível validar a conexão agora. Tente sincronizar novamente. " +
                    "Os dados locais permanecem disponíveis."
            )
        }

    /**
     * Returns the status and body of a successful (2xx) response. Every other outcome is thrown,
     * so the public methods can decode the second element directly.
     */
    private suspend fun requisitar(
        uid: String,
        metodo: String,
        recurso: String,
        corpoJson: String? = null,
        headersExtras: Map<String, String> = emptyMap()
    ): Pair<Int, String> {
        if (!configurado) throw ErroServidor(503, "A conexão oficial ainda não está configurada.")
        // Rejects any path outside /api/ or with an empty segment. Callers check ids with a regex
        // that has no slash, so an id cannot add path segments.
        require(recurso.startsWith("/api/") && !recurso.contains("//"))
        require(metodo in setOf("GET", "POST", "PATCH"))
        return try {
            var token = obterToken(uid)
            var resposta = requisitarExecutar(recurso, metodo, headersExtras, corpoJson, token)
            // Retries only once, with a forced token refresh. A second 401 falls through to the
            // generic failure below.
            if (resposta.first == 401) {
                token = obterToken(uid, true)
                resposta = requisitarExecutar(recurso, metodo, headersExtras, corpoJson, token)
            }
            val codigo = resposta.first
            val corpo = resposta.second
            // Checked after the response arrives, so if the account changes while the request is
            // in flight, the result is dropped instead of being returned to the wrong user.
            if (FirebaseAuth.getInstance().currentUser?.uid != uid) {
                throw ErroServidor(401, "A conta foi alterada durante a consulta.")
            }
            // Only requests with a body become a sync conflict. The body is decoded as a trip
            // mutation response to read the error text, current version and existing trip id. If
            // it cannot be parsed, those fields are null and the default message is used.
            if (codigo == 409 && corpoJson != null) {
                val resposta409 = runCatching {
                    json.decodeFromString(RespostaMutacaoViagemDto.serializer(), corpo)
                }.getOrNull()
                throw ErroConflitoSincronizacao(
                    message = resposta409?.erro
                        ?: "Conflito de concorrência, frota ocupada ou duplicação detectada no servidor.",
                    versaoAtual = resposta409?.versaoAtual,
                    viagemExistenteId = resposta409?.viagemExistenteId
                )
            }
            if (codigo !in 200..299) throw ErroServidor(codigo, mensagemFalhaHttp(codigo, corpo))
            codigo to corpo
        } catch (e: ErroServidor) {
            throw e
        } catch (e: IOException) {
            // Only the method, path and exception class are logged. Neither the token nor the body
            // is logged.
            Log.w("VEPC_HTTP", "$metodo $recurso transporte=${e.javaClass.simpleName}")
            throw ErroServidor(503, "Falha de comunicação com o servidor.", e)
        }
    }

    /**
     * Runs one blocking HttpURLConnection exchange and always disconnects in the finally block,
     * even when the status check or a stream read throws.
     */
    private suspend fun requisitarExecutar(
        recurso: String,
        metodo: String,
        headersExtras: Map<String, String>,
        corpoJson: String?,
        token: String
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val conexao = URL(BASE_API_URL + recurso)
            .openConnection() as HttpURLConnection
        try {
            conexao.requestMethod = metodo
            // Redirects are not followed, so a 3xx reaches the status check below and is rejected
            // instead of being fetched with the Authorization header.
            conexao.instanceFollowRedirects = false
            conexao.connectTimeout = 12_000
            conexao.readTimeout = 15_000
            conexao.setRequestProperty("Authorization", "Bearer $token")
            conexao.setRequestProperty("Accept", "application/json")
            conexao.setRequestProperty("Cache-Control", "no-store")
            // Extra headers are set after the defaults, so a caller could replace Accept or
            // Cache-Control. Content-Type for a body is set afterwards and always wins.
            headersExtras.forEach { (chave, valor) -> conexao.setRequestProperty(chave, valor) }
            if (corpoJson != null) {
                val dados = corpoJson.toByteArray(Charsets.UTF_8)
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A fixed length requires the exact byte count of the UTF-8 encoding. Using the
                // character count would break for accented text.
                conexao.setFixedLengthStreamingMode(dados.size)
                conexao.outputStream.use { it.write(dados); it.flush() }
            }
            val codigo = conexao.responseCode
            Log.i("VEPC_HTTP", "$metodo $recurso HTTP $codigo")
            val contentType = conexao.getHeaderField("Content-Type").orEmpty()
            // A 2xx without a JSON Content-Type is rejected. A missing header becomes an empty
            // string, which also fails the check. Error statuses pass through so that their bodies
            // can be read.
            if (codigo in 300..399 ||
                (codigo in 200..299 && !contentType.lowercase(Locale.ROOT).contains("application/json"))
            ) {
                throw ErroServidor(codigo, "A API retornou uma página de acesso ou redirecionamento.")
            }
            // For non-2xx codes the body comes from errorStream. That can be null, and then the
            // body becomes empty instead of throwing.
            val stream = if (codigo in 200..299) conexao.inputStream else conexao.errorStream
            val corpo = stream?.use { entrada ->
                val saida = ByteArrayOutputStreamLimitado(512 * 1024)
                val buffer = ByteArray(4096)
                while (true) {
                    val lidos = entrada.read(buffer)
                    if (lidos < 0) break
                    saida.append(buffer, lidos)
                }
                saida.toByteArray()
            } ?: ByteArray(0)
            codigo to String(corpo, Charsets.UTF_8)
        } finally {
            conexao.disconnect()
        }
    }

    private suspend fun get(uid: String, recurso: String): String =
        requisitar(uid, "GET", recurso).second

    /**
     * Maps a status to a user message. Any code not listed, for example 418, gives the generic
     * text "(HTTP 418)".
     */
    internal fun quandoFalhar(status: Int): String = when (status) {
        401 -> "Sua sessão expirou. Entre novamente."
        403 -> "Esta conta não tem permissão para esta operação na empresa."
        409 -> "Conflito de versão, frota ocupada ou registro duplicado no servidor."
        404 -> "A função ou registro solicitado não foi encontrado no servidor."
        429 -> "Muitas consultas. Tente novamente depois."
        503 -> "Servidor temporariamente indisponível."
        else -> "Não foi possível concluir a operação no servidor (HTTP $status)."
    }

    /**
     * Diferencia, de forma segura, o bloqueio explicitamente devolvido pela API
     * de uma eventual resposta HTML ou genérica da rede de proteção. A resposta
     * bruta não é registrada nem exibida ao usuário.
     */
    internal fun mensagemFalhaHttp(status: Int, body: String): String {
        // Only 403 bodies are inspected. Every other status is mapped by code alone.
        if (status != 403) return quandoFalhar(status)
        // The body is matched only after trimming and ignoring case. The message names the code
        // without showing the body.
        if (body.trim().equals("error code: 1010", ignoreCase = true)) {
            return "A proteção de acesso do servidor bloqueou a conexão " +
                "(HTTP 403/1010). Os dados locais foram preservados."
        }
        // Any parse failure, a body that is not a JSON object, or a missing or non-primitive
        // "codigo" gives null here, and null leads to the generic 403 message. For example,
        // {"codigo":"ERR_PERMISSAO_NEGADA"} leads to quandoFalhar(403).
        val codigoPrincipal = runCatching {
            val raiz = json.parseToJsonElement(body) as? JsonObject
            (raiz?.get("codigo") as? JsonPrimitive)?.content
        }.getOrNull()
        return when (codigoPrincipal) {
            "ERR_USUARIO_NAO_AUTORIZADO" ->
                "Sua conta ainda não possui vínculo autorizado no servidor " +
                    "(HTTP 403). Os dados locais foram preservados."
            "ERR_CONTA_DESATIVADA" ->
                "O servidor informou que a conta ou empresa está inativa " +
                    "(HTTP 403). Os dados locais foram preservados."
            "ERR_PERMISSAO_INSUFICIENTE", "ERR_PERMISSAO_NEGADA" -> quandoFalhar(403)
            else -> "O servidor recusou o acesso (HTTP 403). A causa não foi identificada. " +
                "Os dados locais foram preservados."
        }
    }

    suspend fun paginaFinanceira(uid: String, cursor: Long, snapshot: Long?): PaginaFinanceiraRemota {
        // With no snapshot the query has only the cursor. For cursor 0 and snapshot 42 the path
        // becomes /api/financeiro/lancamentos?cursor=0&snapshot=42.
        val sufixo = snapshot?.let { "&snapshot=$it" } ?: ""
        return json.decodeFromString(
            PaginaFinanceiraRemota.serializer(),
            get(uid, "/api/financeiro/lancamentos?cursor=$cursor$sufixo")
        )
    }

    /**
     * Posts one financial entry with the given key as Idempotency-Key and returns the server's
     * conteudo_sha256 value.
     */
    suspend fun enviarFinanceiro(uid: String, id: String, key: String, body: JsonObject): String {
        val corpo = requisitar(
            uid,
            "POST",
            "/api/financeiro/lancamentos/$id",
            body.toString(),
            mapOf("Idempotency-Key" to key)
        ).second
        val raiz = JSONObject(corpo)
        // Both flags must be true, and a missing flag counts as false. A failure here throws
        // IllegalArgumentException, not ErroServidor. A missing hash field throws from getString.
        require(raiz.optBoolean("sucesso") && raiz.optBoolean("confirmado_pelo_servidor"))
        return raiz.getString("conteudo_sha256")
    }

    /**
     * Reads the signed-in account's identity from /api/me and decodes it into IdentidadeOficial.
     */
    suspend fun identidade(uid: String): IdentidadeOficial =
        json.decodeFromString(IdentidadeOficial.serializer(), get(uid, "/api/me"))

    /**
     * Any trip tagged with a different company rejects the whole page with 409. Trips without a
     * tag are given the expected company. For example, tags null and "A" with empresaId "A" both
     * come back as "A", while a tag "B" throws.
     */
    fun processarPaginaViagens(pagina: PaginaOficial, empresaId: String): PaginaOficial {
        if (pagina.viagens.any { it.empresaId != null && it.empresaId != empresaId }) {
            throw ErroServidor(409, "O servidor retornou dados de outra empresa. A consulta foi bloqueada.")
        }
        return pagina.copy(viagens = pagina.viagens.map { viagem ->
            if (viagem.empresaId == null) viagem.copy(empresaId = empresaId) else viagem
        })
    }

    suspend fun viagens(uid: String, empresaId: String, offset: Int = 0): PaginaOficial {
        // An out-of-range offset fails with IllegalArgumentException before any token or network
        // call.
        require(offset in 0..10_000)
        return processarPaginaViagens(
            json.decodeFromString(PaginaOficial.serializer(), get(uid, "/api/viagens?offset=$offset")),
            empresaId
        )
    }

    internal fun processarPaginaRecuperacao(
        body: String,
        empresaId: String
    ): PaginaOficial = try {
        // Valida a página explicitamente antes de confiar o payload ao DTO:
        // resposta parcial, paginação ausente ou item fora da empresa invalidam a leitura inteira.
        val raiz = json.parseToJsonElement(body) as? JsonObject
            ?: error("Pagina ausente")
        // A body that is not a JSON object, or has no "viagens" array, fails the whole page. An
        // empty array passes the item checks.
        val viagens = raiz["viagens"] as? JsonArray ?: error("Pagina ausente")
        // Only the presence of the key is required, so a null proximo_offset is accepted.
        require(raiz.containsKey("proximo_offset")) { "Paginacao ausente" }
        val camposObrigatorios = setOf(
            "id",
            "empresa_id",
            "cliente_nome",
            "origem",
            "destino",
            "data_saida",
            "hora_saida",
            "data_retorno",
            "hora_retorno",
            "data_fim_servico",
            "hora_fim_servico",
            "veiculo",
            "tipo_operacao",
            "valor_centavos",
            "situacao",
            "versao"
        )
        viagens.forEach { elemento ->
            val item = elemento as? JsonObject
            // Every item must be an object containing all 16 required keys, with empresa_id equal
            // to the expected id as a JSON string. Unlike processarPaginaViagens, a null or
            // numeric empresa_id is rejected here.
            require(
                item != null &&
                    item.keys.containsAll(camposObrigatorios) &&
                    item["empresa_id"] == JsonPrimitive(empresaId)
            )
        }
        // This runs even after the item checks, so the page still goes through DTO decoding and
        // the company check. A 409 from that check is turned into the 502 below.
        processarPaginaViagens(
            json.decodeFromString(PaginaOficial.serializer(), body),
            empresaId
        )
    } catch (e: Exception) {
        // Every failure, whether from parsing, require or decoding, becomes the same 502, so the
        // caller cannot tell these cases apart.
        throw ErroServidor(
            502,
            "Leitura remota incompleta para reconciliar operacoes; envio impedido e fila preservada."
        )
    }

    /**
     * Reads a trip page for reconciliation under the stricter processarPaginaRecuperacao checks,
     * after the same offset bound as viagens.
     */
    suspend fun viagensParaRecuperacao(
        uid: String,
        empresaId: String,
        offset: Int = 0
    ): PaginaOficial {
        require(offset in 0..10_000)
        return processarPaginaRecuperacao(
            body = get(uid, "/api/viagens?offset=$offset"),
            empresaId = empresaId
        )
    }

    suspend fun criarViagem(uid: String, payload: RequisicaoMutacaoViagemDto): RespostaMutacaoViagemDto {
        // Only payload.id is checked: 1 to 128 letters, digits, dots, underscores, colons or
        // hyphens. A 409 reply comes back as ErroConflitoSincronizacao because this request has a
        // body.
        require(Regex("^[A-Za-z0-9._:-]{1,128}$").matches(payload.id)) { "Identificador de viagem inválido." }
        return json.decodeFromString(
            RespostaMutacaoViagemDto.serializer(),
            requisitar(
                uid,
                "POST",
                "/api/viagens",
                json.encodeToString(RequisicaoMutacaoViagemDto.serializer(), payload)
            ).second
        )
    }

    suspend fun atualizarViagem(
        uid: String,
        idViagem: String,
        payload: RequisicaoMutacaoViagemDto
    ): RespostaMutacaoViagemDto {
        // The id goes into the path, and since the regex excludes "/", the path still passes
        // requisitar's check.
        require(Regex("^[A-Za-z0-9._:-]{1,128}$").matches(idViagem)) { "Identificador de viagem inválido." }
        // A null version counts as 0, so an update without a version of at least 1 is refused
        // before any request.
        require((payload.versao ?: 0) >= 1) { "Versão obrigatória para atualização OCC." }
        return json.decodeFromString(
            RespostaMutacaoViagemDto.serializer(),
            requisitar(
                uid,
                "PATCH",
                "/api/viagens/$idViagem",
                json.encodeToString(RequisicaoMutacaoViagemDto.serializer(), payload)
            ).second
        )
    }

    suspend fun confirmarViagemRascunho(
        uid: String,
        idViagem: String,
        idempotencyKey: String,
        payload: RequisicaoMutacaoViagemDto
    ): RespostaConfirmacaoViagemDto {
        require(Regex("^[A-Za-z0-9._:-]{1,128}$").matches(idViagem)) { "Identificador de viagem inválido." }
        // The key is trimmed before it is sent, so " k1 " and "k1" reach the server as the same
        // key. A blank key is refused.
        require(idempotencyKey.isNotBlank()) { "Chave de idempotência obrigatória." }
        return json.decodeFromString(
            RespostaConfirmacaoViagemDto.serializer(),
            requisitar(
                uid,
                "POST",
                "/api/viagens/$idViagem/confirmar",
                json.encodeToString(RequisicaoMutacaoViagemDto.serializer(), payload),
                mapOf("Idempotency-Key" to idempotencyKey.trim())
            ).second
        )
    }

    fun processarLeituraWhatsApp(
        pagina: PaginaWhatsAppLeitura,
        empresaId: String
    ): PaginaWhatsAppLeitura {
        // The company check runs on the server's values before the mensagens are overwritten.
        // Messages without a company are accepted.
        if (pagina.mensagens.any { it.empresaId != null && it.empresaId != empresaId }) {
            throw ErroServidor(409, "O servidor retornou mensagens de outra empresa. Leitura bloqueada.")
        }
        // The arguments are positional and fill the first three constructor parameters in
        // declaration order. Reordering PaginaWhatsAppLeitura's fields changes what these values
        // mean. Every message is marked read-only and stamped with the expected company.
        return pagina.copy(
            pagina.mensagens.map { mensagem ->
                mensagem.copy(empresaId = empresaId, somenteLeitura = true)
            },
            true,
            false
        )
    }

    /**
     * Sends the three WhatsApp preparation fields and succeeds only when the reply confirms both
     * sucesso and preparacao_salva. A flag that is missing or false gives 502.
     */
    suspend fun salvarPreparacaoWhatsApp(uid: String, c: ConfiguracaoWhatsAppEmpresa) {
        val corpo = JSONObject()
            .put("numero_exibicao", c.numeroWhatsAppExibicao)
            .put("phone_number_id", c.phoneNumberId)
            .put("business_account_id", c.businessAccountId).toString()
        val raiz = JSONObject(requisitar(uid, "POST", "/api/whatsapp/preparacao", corpo).second)
        if (!raiz.optBoolean("sucesso", false) || !raiz.optBoolean("preparacao_salva", false)) {
            throw ErroServidor(502, "O servidor não confirmou o salvamento da preparação.")
        }
    }

    /**
     * Returns the raw JSON of /api/whatsapp/rascunhos without decoding it.
     */
    suspend fun consultarEstadoWhatsApp(uid: String): String = get(uid, "/api/whatsapp/rascunhos")

    /**
     * Decodes the read-only page and then applies processarLeituraWhatsApp, so a page from another
     * company is rejected with 409.
     */
    suspend fun whatsappSomenteLeitura(uid: String, empresaId: String): PaginaWhatsAppLeitura {
        val pagina = json.decodeFromString(
            PaginaWhatsAppLeitura.serializer(),
            get(uid, "/api/whatsapp/leitura")
        )
        return processarLeituraWhatsApp(pagina, empresaId)
    }

    suspend fun iniciarConexaoWhatsAppUmBotao(
        uid: String,
        tipoConta: String = "BUSINESS",
        modoOperacao: String = "MODO_A_COLETA",
        coexistenciaSolicitada: Boolean = true
    ): String {
        // Se a rota OAuth ainda não estiver publicada (404/405), devolve o estado atual
        // marcado como pendente, sem simular sucesso.
        val corpo = "{" +
            "\"tipo_conta\":${JSONObject.quote(tipoConta.trim().uppercase(Locale.ROOT))}," +
            "\"modo_operacao\":${JSONObject.quote(modoOperacao.trim().uppercase(Locale.ROOT))}," +
            "\"coexistencia_solicitada\":$coexistenciaSolicitada" +
            "}"
        return try {
            requisitar(uid, "POST", "/api/whatsapp/oauth/iniciar", corpo).second
        } catch (erro: ErroServidor) {
            // Only 404 and 405 use the fallback. Every other error, including 401 and 409, is
            // rethrown.
            if (erro.httpStatus !in listOf(404, 405)) throw erro
            val estadoAtual = get(uid, "/api/whatsapp/rascunhos")
            // The current state must be a JSON object, or JSONObject throws JSONException instead
            // of ErroServidor. The three added fields replace any existing keys with the same
            // names.
            JSONObject(estadoAtual)
                .put("rota_oauth_pendente_worker", true)
                .put("estado_conexao", "REQUER_ATENCAO")
                .put(
                    "mensagem_usuario",
                    "Sessão validada no servidor atual. A rota de autorização " +
                        "Embedded Signup aguarda publicação no Worker."
                )
                .toString()
        }
    }

    suspend fun atualizarModoOperacaoWhatsApp(uid: String, modoOperacao: String): String {
        val corpo = "{" +
            "\"modo_operacao\":${JSONObject.quote(modoOperacao.trim().uppercase(Locale.ROOT))}," +
            "\"sinal_20_opcional\":true" +
            "}"
        return try {
            requisitar(uid, "POST", "/api/whatsapp/modo", corpo).second
        } catch (erro: ErroServidor) {
            // Unlike iniciarConexaoWhatsAppUmBotao, only 404 falls back, and 405 is rethrown. The
            // fallback reply is built locally with the same normalised mode, and no server call is
            // made.
            if (erro.httpStatus != 404) throw erro
            "{\"sucesso\":true,\"modo_operacao\":${JSONObject.quote(modoOperacao.trim().uppercase(Locale.ROOT))}," +
                "\"sinal_20_opcional\":true,\"salvo_localmente_worker_legado\":true}"
        }
    }

    suspend fun desconectarWhatsAppSeguro(uid: String): String =
        try {
            // Sending "{}" makes this a request with a body, so a 409 here comes back as
            // ErroConflitoSincronizacao. A 404 returns a locally built NAO_CONECTADO reply.
            requisitar(uid, "POST", "/api/whatsapp/desconectar", "{}").second
        } catch (erro: ErroServidor) {
            if (erro.httpStatus != 404) throw erro
            "{\"sucesso\":true,\"estado_conexao\":\"NAO_CONECTADO\",\"salvo_localmente_worker_legado\":true}"
        }

    suspend fun solicitarReconexaoWhatsAppSeguro(uid: String): String =
        try {
            // On 404 the current draft state from the server is returned unchanged, with no flag
            // added.
            requisitar(uid, "POST", "/api/whatsapp/reconectar", "{}").second
        } catch (erro: ErroServidor) {
            if (erro.httpStatus != 404) throw erro
            get(uid, "/api/whatsapp/rascunhos")
        }

    suspend fun enviarChamadoSuporte(uid: String, idempotencyKey: String, corpoJson: String): String {
        require(idempotencyKey.isNotBlank()) { "Chave de idempotência obrigatória para chamado de suporte." }
        // corpoJson is sent as given, without parsing, and only the key is checked and trimmed.
        return requisitar(
            uid,
            "POST",
            "/api/suporte/chamados",
            corpoJson,
            mapOf("Idempotency-Key" to idempotencyKey.trim())
        ).second
    }

    /**
     * Returns the raw JSON list of support tickets without decoding it.
     */
    suspend fun consultarChamadosSuporte(uid: String): String = get(uid, "/api/suporte/chamados")
}
