/*
 * Holds fleet-agenda rules as one stateless object. Pure functions read dates and financial intent
 * from chat text, merge and filter ViagemOperacional lists, classify visibility, detect overlaps,
 * validate confirmations and build monthly financial summaries. A few blocking HttpURLConnection
 * helpers call the REST endpoints and report errors as Result values instead of throwing. The
 * suspend entry points switch to Dispatchers.IO and delegate to package-level functions.
 * extrairDataConsulta is the shared date parser for chat queries, the strict JSON page parser and
 * draft reconstruction, so its rules decide which dates the code accepts anywhere.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.assistente.AssistenteLocal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * Regras de domínio da agenda da frota: mescla de viagens locais e remotas, consultas por data,
 * validação e confirmação de rascunhos, resumo financeiro por período e estado da conexão do WhatsApp.
 *
 * ### API REST:
 * Consome `/api/viagens` (paginado por `limit` e `offset`), `/api/viagens/{id}/confirmar` e
 * `/api/financeiro/resumo`.
 *
 * ### Invariantes:
 * 1. **Isolamento multiempresa:** registros de outro `empresaId` são sempre descartados ou rejeitados.
 * 2. **Preservação de registros locais:** viagens com alterações ainda não sincronizadas não são
 *    sobrescritas pelo retorno do servidor.
 * 3. **Consistência de rota:** origem e destino não podem ser vazios ou iguais.
 */
object SinalizacaoAgendaFrota {

    /**
     * STRICT resolving makes parse throw on impossible dates, such as day 31 of a 30-day month,
     * instead of adjusting them. extrairDataConsulta wraps each parse in runCatching, so such
     * input becomes null.
     */
    internal val FORMATO_BR: DateTimeFormatter = DateTimeFormatter.ofPattern("").withResolverStyle(ResolverStyle.STRICT)
    /**
     * FORMATO_ISO is used for both reading and writing. The query date sent to /api/viagens, the
     * confirmation payload dates and the draft dates returned by
     * reconstruirRascunhoDeContextoConversa are all formatted with it.
     */
    internal val FORMATO_ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("").withResolverStyle(ResolverStyle.STRICT)
    /**
     * extrairDataConsulta reads groups 1 to 3 from these three token regexes, so any change must
     * keep that group layout. contemTokenDeData matches them on lowercased text, but
     * extrairDataConsulta searches the trimmed original text.
     */
    private val REGEX_TOKEN_DATA_ISO = Regex("")
    private val REGEX_TOKEN_DATA_BR = Regex("")
    /**
     * Being case-insensitive, it still matches when extrairDataConsulta searches the text before
     * lowercasing.
     */
    private val REGEX_TOKEN_DIA_TRACO = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Roles are compared after trim and lowercase, so entries in this set must stay lowercase or
     * they can never match.
     */
    private val PAPEIS_AUTORIZADOS_CONFIRMACAO = setOf("proprietario", "operador", "superadmin_vepc")
    /**
     * This set is separate from the confirmation set even though the contents are equal today, so
     * editing one role list leaves the other check unchanged.
     */
    private val PAPEIS_AUTORIZADOS_FINANCEIRO = setOf("proprietario", "operador", "superadmin_vepc")

    /** Valores que não contam como campo preenchido na confirmação. */
    private val PLACEHOLDERS_INVALIDOS = setOf(
        "", "a conferir", "a definir", "indefinido", "nao informada", "não informada", "pendente", "desconhecido", "null"
    )

    /** Valida se a rota é íntegra (Origem diferente do Destino, ambos não vazios). */
    fun validarIntegridadeRota(origem: String, destino: String): Boolean {
        // The comparison ignores case and surrounding spaces, so "Curitiba" and " curitiba " count
        // as the same place and the route is rejected.
        val cleanOrigem = origem.trim().lowercase()
        val cleanDestino = destino.trim().lowercase()
        if (cleanOrigem.isEmpty() || cleanDestino.isEmpty()) return false
        if (cleanOrigem == cleanDestino) return false
        return true
    }

    /** Indica se o texto do usuário contém alguma referência de data. */
    fun contemTokenDeData(texto: String): Boolean {
        // The word checks use substring contains, not word boundaries, and they run before the
        // regexes. Any text containing these letters returns true without trying the date
        // patterns.
        val norm = texto.trim().lowercase()
        if (norm.contains("hoje") || norm.contains("amanha") || norm.contains("amanhã")) return true
        return REGEX_TOKEN_DATA_ISO.containsMatchIn(norm) ||
               REGEX_TOKEN_DATA_BR.containsMatchIn(norm) ||
               REGEX_TOKEN_DIA_TRACO.containsMatchIn(norm)
    }

    /**
     * Extrai múltiplas datas de consulta da pergunta em linguagem natural.
     * Reconhece "hoje", "amanhã" e "depois de amanhã"; sem elas, usa a data única de [extrairDataConsulta].
     */
    fun extrairDatasConsulta(texto: String, referencia: LocalDate = LocalDate.now()): List<LocalDate> {
        // The patterns below spell only the unaccented "amanha", unlike extrairDataConsulta, which
        // accepts both spellings. Matching here therefore depends on what
        // AssistenteLocal.normalizar produces.
        val norm = AssistenteLocal.normalizar(texto)
        // Remove "depois de amanhã" from the text before matching "amanhã" to prevent it from adding tomorrow.
        val transformado = norm.replace(Regex("\\bdepois\\s+de\\s+amanha\\b"), " ")
        // Each relative word adds its own date, so a question naming both today and tomorrow
        // yields two dates. Explicit dates are used only when no relative word matched.
        val datas = mutableListOf<LocalDate>()
        if (Regex("\\bhoje\\b").containsMatchIn(transformado)) {
            datas.add(referencia)
        }
        if (Regex("\\bamanha\\b").containsMatchIn(transformado)) {
            datas.add(referencia.plusDays(1))
        }
        // This checks norm rather than transformado, because the phrase was blanked out of
        // transformado. With reference day D, "depois de amanha" alone yields only D+2, and
        // "amanha e depois de amanha" yields D+1 and D+2.
        if (Regex("\\bdepois\\s+de\\s+amanha\\b").containsMatchIn(norm)) {
            datas.add(referencia.plusDays(2))
        }
        // The single-date lookup always runs, but its result is kept only as a fallback when the
        // relative words produced nothing.
        val dataUnica = extrairDataConsulta(texto, referencia)
        if (datas.isEmpty() && dataUnica != null) {
            datas.add(dataUnica)
        }
        // distinct drops a day found twice, and sorted returns the dates in chronological order
        // whatever order the words appeared in.
        return datas.distinct().sorted()
    }


    /**
     * Extrai de forma determinística a data citada no texto ("hoje", "amanhã", "depois de amanhã" ou data explícita).
     * Jamais infere datas: devolve null quando não há data válida.
     */
    fun extrairDataConsulta(texto: String, dataReferencia: LocalDate = LocalDate.now()): LocalDate? {
        val cleanText = texto.trim()
        val norm = cleanText.lowercase()

        // The checks run in a fixed order and the first match returns. "hoje" wins over
        // everything, and "depois de amanhã" is tested before plain "amanhã" because the shorter
        // word also matches inside the longer phrase.
        if (Regex("\\bhoje\\b").containsMatchIn(norm)) {
            return dataReferencia
        }
        if (Regex("\\bdepois\\s+de\\s+amanh[aã]\\b").containsMatchIn(norm)) {
            return dataReferencia.plusDays(2)
        }
        if (Regex("\\bamanh[aã]\\b").containsMatchIn(norm)) {
            return dataReferencia.plusDays(1)
        }

        // Data completa com o ano no primeiro grupo
        val matchIso = REGEX_TOKEN_DATA_ISO.find(cleanText)
        if (matchIso != null) {
            // Month and day are left-padded to two digits so single-digit input fits the strict
            // formatter. The year group is used as captured.
            val y = matchIso.groupValues[1]
            val mo = matchIso.groupValues[2].padStart(2, '0')
            val d = matchIso.groupValues[3].padStart(2, '0')
            // An impossible date, such as month 13, makes parse throw and the method returns null
            // right away, without trying the day-first patterns.
            return kotlin.runCatching { LocalDate.parse("$y-$mo-$d", FORMATO_ISO) }.getOrNull()
        }

        // Data com o dia no primeiro grupo e ano opcional
        val matchBr = REGEX_TOKEN_DATA_BR.find(cleanText) ?: REGEX_TOKEN_DIA_TRACO.find(cleanText)
        // REGEX_TOKEN_DATA_BR is tried first. The dash pattern runs only when it finds nothing,
        // and both read day, month and optional year from groups 1, 2 and 3.
        if (matchBr != null) {
            val dStr = matchBr.groupValues[1].padStart(2, '0')
            val mStr = matchBr.groupValues[2].padStart(2, '0')
            var yStr = matchBr.groupValues[3]

            // With no year group the reference year is used. A two-digit year goes into the
            // reference year's century, so with century base C the digits 07 become C + 7, never a
            // neighbouring century. Any other length except four returns null.
            if (yStr.isEmpty()) {
                yStr = dataReferencia.year.toString()
            } else {
                if (yStr.length == 2) {
                    val baseCentury = (dataReferencia.year / 100) * 100
                    yStr = (baseCentury + (yStr.toIntOrNull() ?: return null)).toString()
                } else if (yStr.length != 4) {
                    return null
                }
            }

            // An invalid day and month combination returns null here rather than falling back to
            // another pattern.
            return kotlin.runCatching { LocalDate.parse("$dStr/$mStr/$yStr", FORMATO_BR) }.getOrNull()
        }

        return null
    }

    /** Combina viagens locais e remotas respeitando o estado de sincronização pendente e seleção de registros mais recentes. */
    fun mesclarViagensSemPerda(
        remotas: List<ViagemOperacional>,
        locais: List<ViagemOperacional>,
        empresaIdAutenticada: String
    ): List<ViagemOperacional> {
        // The map is keyed by id, so at most one record survives per id. Among remotes sharing an
        // id, the last one in the list replaces the earlier ones.
        val mapCombinado = mutableMapOf<String, ViagemOperacional>()

        // Adiciona registros remotos primeiro
        remotas.forEach { r ->
            if (r.empresaId == empresaIdAutenticada && r.id.isNotBlank()) {
                mapCombinado[r.id] = r
            }
        }

        // Insere/mescla registros locais protegendo dados pendentes e não sincronizados
        locais.forEach { loc ->
            if (loc.empresaId != empresaIdAutenticada || loc.id.isBlank()) return@forEach
            // Locals from another company or with a blank id are skipped before lookup, applying
            // the same filter as the remotes.
            val remotoExistente = mapCombinado[loc.id]
            // A local copy wins if it is unsynced or has a higher versao, so on equal versions a
            // synced local loses to the server. Example: remote versao 3 with synced local versao
            // 3 keeps the remote, while a local versao 4, or any unsynced local, replaces it.
            if (remotoExistente == null) {
                mapCombinado[loc.id] = loc
            } else {
                // Registro local não sincronizado ou com versão superior prevalece sobre o remoto
                if (!loc.sincronizado || loc.versao > remotoExistente.versao) {
                    mapCombinado[loc.id] = loc.copy(
                        valorCentavos = loc.valorCentavos ?: remotoExistente.valorCentavos // Sem valor local, mantém o do servidor
                    )
                }
            }
        }

        // Trips are ordered by departure date, then time. A missing time counts as midnight, so
        // untimed trips come first on their day, and the map's insertion order is discarded.
        return mapCombinado.values.sortedWith(
            compareBy<ViagemOperacional> { it.dataSaida }
                .thenBy { it.horaSaida ?: LocalTime.MIDNIGHT }
        )
    }

    /** Classifica a visibilidade da viagem na agenda conforme a situação e a data de fim do serviço. */
    fun classificarVisibilidadeAgenda(viagem: ViagemOperacional, dataReferencia: LocalDate = LocalDate.now()): VisibilidadeAgenda {
        // Cancellation is checked first, so a cancelled trip stays in the history bucket whatever
        // its dates are.
        if (viagem.situacao.equals("cancelada", ignoreCase = true)) {
            return VisibilidadeAgenda.CANCELADA_HISTORICO
        }

        // The end of service falls back to the return date and then to the departure date, so a
        // one-day trip without end fields ends on its departure day.
        val fimServico = viagem.dataFimServico ?: viagem.dataRetorno ?: viagem.dataSaida
        val isConcluida = viagem.situacao.equals("concluida", ignoreCase = true)

        // A trip not marked concluded stays active while its end is today or later, even after it
        // has started.
        if (!isConcluida && !fimServico.isBefore(dataReferencia)) {
            return VisibilidadeAgenda.ATIVA_PRINCIPAL
        }

        // Concluída ou já encerrada: checa se ainda está nos últimos 7 dias (inclusive o dia 7 após o fim)
        val dataLimite = fimServico.plusDays(7)
        // The seven-day window is inclusive. With end day E, reference E+7 is still
        // CONCLUIDA_RECENTE_7_DIAS and E+8 becomes ARQUIVADA_HISTORICO. A concluded trip whose end
        // is in the future also falls here as recent.
        return if (dataReferencia.isAfter(dataLimite)) {
            VisibilidadeAgenda.ARQUIVADA_HISTORICO
        } else {
            VisibilidadeAgenda.CONCLUIDA_RECENTE_7_DIAS
        }
    }

    /** Retorna as viagens da empresa que ocupam a data consultada, ordenadas pela saída. */
    fun consultarViagensNaData(
        viagens: List<ViagemOperacional>,
        consultaOuData: String,
        empresaIdAutenticada: String? = null,
        dataReferencia: LocalDate = LocalDate.now(),
        incluirCanceladas: Boolean = false
    ): List<ViagemOperacional> {
        // The argument is parsed with the chat date rules, so callers can pass either a phrase or
        // a formatted date. An unrecognised string returns an empty list, not every trip.
        val dataProcurada = extrairDataConsulta(consultaOuData, dataReferencia) ?: return emptyList()

        // A null empresaIdAutenticada turns off the company filter entirely.
        val resultado = viagens.filter { v ->
            if (empresaIdAutenticada != null && v.empresaId != empresaIdAutenticada) return@filter false
            if (!incluirCanceladas && v.situacao.equals("cancelada", ignoreCase = true)) return@filter false

            // Viagens de vários dias: a data procurada pode estar entre a saída e o fim do serviço
            val fimViagem = v.dataFimServico ?: v.dataRetorno ?: v.dataSaida
            // A query date matches any of the trip's own dates or any day in between. Example:
            // departure D with end D+2 matches a query for D+1 through the range test.
            dataProcurada == v.dataSaida ||
            dataProcurada == v.dataRetorno ||
            dataProcurada == v.dataFimServico ||
            (!dataProcurada.isBefore(v.dataSaida) && !dataProcurada.isAfter(fimViagem))
        }

        // The ordering is the same as in mesclarViagensSemPerda, so the two lists come out in
        // matching order.
        return resultado.sortedWith(
            compareBy<ViagemOperacional> { it.dataSaida }
                .thenBy { it.horaSaida ?: LocalTime.MIDNIGHT }
        )
    }

    /**
     * Responde à consulta de agenda do chat para as datas citadas na pergunta, preferindo os dados do
     * servidor e usando o cache local quando o servidor não responde.
     */
    suspend fun consultarAgendaChatIa(
        perguntaUsuario: String,
        empresaIdAutenticada: String,
        tokenBearer: String,
        viagensLocaisRoom: List<ViagemOperacional>,
        sincronizacaoLocalCompleta: Boolean,
        baseUrl: String? = null,
        dataReferencia: LocalDate = LocalDate.now(),
        fetcherRemoto: (suspend (String, String, LocalDate) -> Result<List<ViagemOperacional>>)? = null,
        fetcherRemotoPaginado: (suspend (String, String, LocalDate, Int, Int) -> Result<List<ViagemOperacional>>)? = null
    ): RespostaChatIaAgenda = withContext(Dispatchers.IO) {
        // The delegated body runs on Dispatchers.IO. The delegate takes the fetchers before
        // baseUrl, an order that differs from this signature, so check positions when adding
        // parameters.
        consultarAgendaChatIaCorpo(
            perguntaUsuario, empresaIdAutenticada, tokenBearer, viagensLocaisRoom, fetcherRemoto,
            fetcherRemotoPaginado, baseUrl, dataReferencia, sincronizacaoLocalCompleta
        )
    }


    /**
     * Optional string fields count as absent when they are empty or read as this literal text.
     */
    private const val NULL_SENTINEL = "null"

    /**
     * Faz o parse estrito de uma página de `/api/viagens`, rejeitando registros incompletos ou de outra empresa.
     */
    fun parsearPaginaJsonViagensEstrito(
        body: String,
        empresaIdEsperada: String,
        dataReferencia: LocalDate
    ): Result<List<ViagemOperacional>> {
        // A blank body or one starting with "<" is taken as an HTML page, such as a redirect, and
        // is rejected before any JSON parsing.
        val b = body.trim()

        return if (b.isEmpty() || b.startsWith("<")) {
            Result.failure(Exception("Resposta inválida ou HTML de redirecionamento recebido no lugar de JSON"))
        } else {
            try {
                val jsonObject = JSONObject(b)
                
                // A missing or null "viagens" key fails the whole page rather than giving an empty
                // list, so an empty page must still send an empty array.
                if (!jsonObject.has("viagens") || jsonObject.isNull("viagens")) {
                    return Result.failure(Exception("JSON incompleto: campo obrigatório 'viagens' ausente na resposta da API"))
                }

                val arr = jsonObject.getJSONArray("viagens")
                val list = mutableListOf<ViagemOperacional>()

                // One invalid record aborts the whole page with a failure. No partial list is
                // returned, so a single bad row hides all the others.
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)

                    // Rejeita registros corrompidos ou parciais (sem campos obrigatórios).
                    val idStr = obj.optString("", "").trim()
                    val empresaIdStr = obj.optString("empresa_id", "").trim()
                    val dataSaidaStr = obj.optString("data_saida", "").trim()
                    val origemStr = obj.optString("origem", "").trim()
                    val destinoStr = obj.optString("destino", "").trim()

                    if (idStr.isEmpty() || empresaIdStr.isEmpty() || dataSaidaStr.isEmpty() || origemStr.isEmpty() || destinoStr.isEmpty()) {
                        return Result.failure(Exception("JSON incompleto no registro de índice $i: campos obrigatórios ausentes"))
                    }

                    // Falha imediatamente em vazamentos multiempresa.
                    if (empresaIdStr != empresaIdEsperada) {
                        return Result.failure(Exception("Violação de segurança multiempresa: registro de outra empresa detectado"))
                    }

                    // Server dates go through the chat date extractor, so every form it accepts is
                    // accepted here, relative words included. dataReferencia only matters for
                    // day-first dates that have no year.
                    val dataSaida = extrairDataConsulta(dataSaidaStr, dataReferencia)
                        ?: return Result.failure(Exception("Data de saída inválida no JSON do servidor: $dataSaidaStr"))

                    // Datas secundárias (opcionais)
                    val dataRetornoStr = obj.optString("data_retorno", "").trim()
                    // Return and end-of-service dates are resolved against dataSaida, so a
                    // secondary date without a year takes the departure year. Unlike the time
                    // fields, an unreadable secondary date fails the page.
                    val dataRetorno = if (dataRetornoStr.isNotEmpty() && dataRetornoStr != NULL_SENTINEL) {
                        extrairDataConsulta(dataRetornoStr, dataSaida)
                            ?: return Result.failure(Exception("Data de retorno inválida no JSON: $dataRetornoStr"))
                    } else null

                    val dataFimServicoStr = obj.optString("data_fim_servico", "").trim()
                    val dataFimServico = if (dataFimServicoStr.isNotEmpty() && dataFimServicoStr != NULL_SENTINEL) {
                        extrairDataConsulta(dataFimServicoStr, dataSaida)
                            ?: return Result.failure(Exception("Data de fim de serviço inválida no JSON: $dataFimServicoStr"))
                    } else null

                    // Horários operacionais
                    val horaSaidaStr = obj.optString("hora_saida", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL }
                    // An unreadable time quietly becomes null instead of failing the record.
                    // LocalTime.parse accepts ISO forms such as 08:30 or 08:30:00.
                    val horaSaida = horaSaidaStr?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

                    val horaRetornoStr = obj.optString("hora_retorno", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL }
                    val horaRetorno = horaRetornoStr?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

                    val horaFimServicoStr = obj.optString("hora_fim_servico", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL }
                    val horaFimServico = horaFimServicoStr?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

                    // Financeiro
                    val valorCentavos = if (obj.has("valor_centavos") && !obj.isNull("valor_centavos")) {
                        // Presence is checked first because optLong would otherwise return 0, and
                        // a missing price would look like a free trip.
                        obj.optLong("valor_centavos")
                    } else null

                    // Identificação do veículo (opcional)
                    val veiculoId = obj.optString("veiculo_id", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL }
                    val veiculoPlaca = obj.optString("placa", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL }
                    // A missing vehicle type becomes "indefinido", one of PLACEHOLDERS_INVALIDOS,
                    // so such a trip fails the vehicle check in validarRequisitosConfirmacaoViagem
                    // unless it carries a plate.
                    val tipoVeiculoStr = obj.optString("veiculo", "").trim().takeIf { it.isNotEmpty() && it != NULL_SENTINEL } ?: "indefinido"

                    // An empty client name defaults to "Cliente". That value has two characters
                    // and is not a placeholder, so it passes the client check in
                    // validarRequisitosConfirmacaoViagem.
                    val clienteNomeStr = obj.optString("cliente_nome", "Cliente").trim().ifEmpty { "Cliente" }

                    // tipo_operacao and situacao are neither trimmed nor validated. Unexpected
                    // values pass through, and the later string comparisons simply do not match
                    // them.
                    val tipoOp = obj.optString("tipo_operacao", "propria")
                    val situacao = obj.optString("situacao", "confirmada")
                    // versao defaults to 1 when absent, and that value feeds the version
                    // comparison in mesclarViagensSemPerda.
                    val versao = obj.optInt("versao", 1)

                    list.add(
                        ViagemOperacional(
                            id = idStr,
                            empresaId = empresaIdStr,
                            veiculoId = veiculoId,
                            placaVeiculo = veiculoPlaca,
                            tipoVeiculo = tipoVeiculoStr,
                            clienteNome = clienteNomeStr,
                            origem = origemStr,
                            destino = destinoStr,
                            dataSaida = dataSaida,
                            horaSaida = horaSaida,
                            dataRetorno = dataRetorno,
                            horaRetorno = horaRetorno,
                            dataFimServico = dataFimServico,
                            horaFimServico = horaFimServico,
                            tipoOperacao = tipoOp,
                            situacao = situacao,
                            valorCentavos = valorCentavos,
                            versao = versao,
                            sincronizado = true // Validado com sucesso pelo servidor
                        )
                    )
                }
                Result.success(list)
            } catch (e: JSONException) {
                // JSONException is caught before the generic handler so malformed or truncated
                // bodies get a descriptive message. Any other exception is returned unchanged.
                Result.failure(Exception("JSON corrompido ou truncado recebido da API: ${e.message}"))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Consulta remota no banco de dados central das viagens com paginação segura, validações rígidas e
     * proteção contra loop infinito. Devolve `Result<Pair<viagens, paginas_consultadas>>`.
     */
    fun buscarViagensServidorPorData(
        baseUrl: String,
        tokenBearer: String,
        empresaIdEsperada: String,
        dataAlvo: LocalDate,
        pageSize: Int = PAGE_SIZE_PADRAO
    ): Result<Pair<List<ViagemOperacional>, Int>> {
        return try {
            val dataStr = dataAlvo.format(FORMATO_ISO)
            // The page size is clamped to 1..100, so a caller asking for 0 gets 1 and one asking
            // for 500 gets 100.
            val limitePagina = pageSize.coerceIn(1, 100)
            var offsetAtual = 0
            var paginasConsultadas = 0
            // The linked map keeps first-seen order, while a later page can still replace an
            // earlier copy of the same trip id.
            val viagensAcumuladasMap = linkedMapOf<String, ViagemOperacional>()

            // At most MAX_PAGINAS_SEGURANCA requests are made. Together with the cursor check in
            // resolverProximoOffsetAgenda, this bounds the loop.
            while (paginasConsultadas < MAX_PAGINAS_SEGURANCA) {
                val fullUrl = "${baseUrl.trimEnd(*charArrayOf())}/api/viagens?data=$dataStr&limit=$limitePagina&offset=$offsetAtual"
                val url = URL(fullUrl)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Redirects are not followed, so a redirect arrives as a non-200 status and
                    // fails instead of silently loading another page.
                    instanceFollowRedirects = false
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Authorization", "Bearer $tokenBearer")
                    setRequestProperty("Accept", "application/json")
                }

                // Any status other than 200, including other 2xx codes, fails the whole query, and
                // trips from earlier pages are discarded.
                val statusCode = conn.responseCode
                if (statusCode != 200) {
                    val httpMsg = "HTTP $statusCode ao consultar /api/viagens (offset=$offsetAtual)"
                    return Result.failure(Exception(httpMsg))
                }

                val contentType = conn.contentType ?: ""
                // An HTML content type is rejected even with status 200, because a gateway can
                // answer with its own page.
                if (contentType.contains("text/html", ignoreCase = true)) {
                    return Result.failure(Exception("Recebido HTML no lugar de JSON (possível bloqueio de gateway/Access)"))
                }

                val bodyStr = conn.inputStream.bufferedReader().use { it.readText() }

                // Parse estrito e seguro da página
                val paginaResult = parsearPaginaJsonViagensEstrito(bodyStr, empresaIdEsperada, dataAlvo)
                // A page failure ends pagination. The return inside getOrElse exits the whole
                // function with that failure.
                val viagensPagina = paginaResult.getOrElse { return Result.failure(it) }

                // Pages are counted only after a successful parse, so the reported count never
                // includes a rejected page.
                paginasConsultadas++

                // Adiciona ao Map preservando consistência e fidelidade, excluindo canceladas
                viagensPagina.forEach { v ->
                    if (!v.situacao.equals("cancelada", ignoreCase = true)) {
                        // Cancelled trips are left out of the result but still counted in
                        // quantidadePagina, so dropping them never makes a full page look short.
                        viagensAcumuladasMap[v.id] = v
                    }
                }

                // Usa o cursor da API quando enviado; sem ele, avança só quando a página veio cheia
                val rootJson = JSONObject(bodyStr)
                // The body is parsed a second time to read the cursor. Key presence and value are
                // read separately because an explicit null proximo_offset means there are no more
                // pages.
                val quantidadePagina = viagensPagina.size
                val temProximoOffsetRoot = rootJson.has("proximo_offset")
                val proximoOffsetRoot = if (rootJson.has("proximo_offset") && !rootJson.isNull("proximo_offset")) {
                    rootJson.getInt("proximo_offset")
                } else null

                // Example without a cursor: limit 100 at offset 0 with 100 trips received gives
                // offset 100, while 37 received gives null and the loop ends.
                val proximoOffset = resolverProximoOffsetAgenda(
                    offset = offsetAtual,
                    recebidos = quantidadePagina,
                    solicitados = limitePagina,
                    temCursor = temProximoOffsetRoot,
                    proximo = proximoOffsetRoot
                )

                if (proximoOffset != null) {
                    offsetAtual = proximoOffset

                    // Reaching the page cap while another page is still due throws, and the outer
                    // catch turns that into a failure, so a cut-off agenda is never reported as
                    // complete. With a server that always returns full pages, the 50th page
                    // triggers this.
                    if (paginasConsultadas >= MAX_PAGINAS_SEGURANCA) {
                        throw IllegalArgumentException(
                            "Consulta excedeu o limite de páginas; não afirmar completude"
                        )
                    }
                } else {
                    break
                }
            }

            // The pair carries the number of pages actually fetched alongside the trips.
            Result.success(Pair(viagensAcumuladasMap.values.toList(), paginasConsultadas))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Regra testável da paginação de agenda. A ausência de cursor autoriza continuar apenas quando a
     * página cheia confirma que ainda pode haver registros; a segurança externa limita qualquer loop.
     */
    fun resolverProximoOffsetAgenda(
        offset: Int,
        recebidos: Int,
        solicitados: Int,
        temCursor: Boolean,
        proximo: Int?
    ): Int? {
        // A present cursor key always decides, even when its value is null. Without a cursor, a
        // short page stops pagination and a full page advances by the page size.
        val candidato = if (temCursor) proximo
        else if (recebidos < solicitados) null else offset + solicitados
        // A cursor that stays put or moves backwards throws instead of looping. Example: offset
        // 200 with proximo 200 or 100 throws.
        if (candidato != null && candidato <= offset) {
            throw IllegalArgumentException("Cursor da agenda não avançou")
        }
        return candidato
    }

    const val PAGE_SIZE_PADRAO = 100
    /**
     * With the default page size of 100, one query returns at most 5000 trips.
     */
    const val MAX_PAGINAS_SEGURANCA = 50 // Limite de páginas por consulta

    /** Analisa conflitos de escala da frota para a viagem alvo. */
    fun verificarConflitoFrota(
        viagemAlvo: ViagemOperacional,
        viagensCadastradas: List<ViagemOperacional>
    ): ResultadoAnaliseConflito {
        // The analysis is delegated entirely to AvisoFrotaOperacional.analisar.
        return AvisoFrotaOperacional.analisar(viagemAlvo, viagensCadastradas)
    }

    /** Compara os intervalos de duas viagens, usando os horários quando disponíveis. */
    private fun analisarSobreposicaoTemporal(a: ViagemOperacional, b: ViagemOperacional): TipoSobreposicao {
        // Dates are compared first. Trips that share no day never overlap, whatever their times
        // are.
        val inicioA = a.dataSaida
        val fimA = a.dataFimServico ?: a.dataRetorno ?: a.dataSaida
        val inicioB = b.dataSaida
        val fimB = b.dataFimServico ?: b.dataRetorno ?: b.dataSaida

        if (fimA.isBefore(inicioB) || inicioA.isAfter(fimB)) {
            return TipoSobreposicao.NENHUMA
        }

        val horaSaidaA = a.horaSaida
        val horaSaidaB = b.horaSaida
        val horaFimA = a.horaFimServico ?: a.horaRetorno
        val horaFimB = b.horaFimServico ?: b.horaRetorno

        // With all four times known, this becomes a closed-interval test on date-times, so
        // touching endpoints conflict. Example: A ends at 14:00 and B leaves at 14:00 on the same
        // day gives CONFIRMADA, while an end at 13:59 gives NENHUMA.
        if (horaSaidaA != null && horaFimA != null && horaSaidaB != null && horaFimB != null) {
            val inicioDataHoraA = LocalDateTime.of(inicioA, horaSaidaA)
            val fimDataHoraA = LocalDateTime.of(fimA, horaFimA)
            val inicioDataHoraB = LocalDateTime.of(inicioB, horaSaidaB)
            val fimDataHoraB = LocalDateTime.of(fimB, horaFimB)
            return if (!fimDataHoraA.isBefore(inicioDataHoraB) && !inicioDataHoraA.isAfter(fimDataHoraB)) {
                TipoSobreposicao.CONFIRMADA
            } else {
                TipoSobreposicao.NENHUMA
            }
        }

        // A termina no dia em que B sai
        if (fimA == inicioB && inicioA.isBefore(inicioB)) {
            // When A ends on the day B departs, only A's end time and B's departure time matter.
            // If either one is missing, the result is INDETERMINADA_SEM_RETORNO.
            if (horaFimA != null && horaSaidaB != null) {
                return if (horaFimA.isBefore(horaSaidaB)) TipoSobreposicao.NENHUMA else TipoSobreposicao.CONFIRMADA
            }
            return TipoSobreposicao.INDETERMINADA_SEM_RETORNO
        }

        // B termina no dia em que A sai
        if (fimB == inicioA && inicioB.isBefore(inicioA)) {
            if (horaFimB != null && horaSaidaA != null) {
                return if (horaFimB.isBefore(horaSaidaA)) TipoSobreposicao.NENHUMA else TipoSobreposicao.CONFIRMADA
            }
            return TipoSobreposicao.INDETERMINADA_SEM_RETORNO
        }

        // Duas viagens de um único dia
        if (inicioA == fimA && inicioB == fimB) {
            // For two single-day trips, the end time of the earlier departure decides, and equal
            // departure times always conflict. Example: A from 08:00 to 12:00 with B at 13:00
            // gives NENHUMA, while A at 08:00 with no end time and B at 13:00 is undecidable.
            if (horaSaidaA != null && horaSaidaB != null) {
                if (horaSaidaA == horaSaidaB) {
                    return TipoSobreposicao.CONFIRMADA
                }
                if (horaSaidaA.isBefore(horaSaidaB)) {
                    if (horaFimA != null) {
                        return if (horaFimA.isBefore(horaSaidaB)) TipoSobreposicao.NENHUMA else TipoSobreposicao.CONFIRMADA
                    }
                    return TipoSobreposicao.INDETERMINADA_SEM_RETORNO
                }
                if (horaFimB != null) {
                    return if (horaFimB.isBefore(horaSaidaA)) TipoSobreposicao.NENHUMA else TipoSobreposicao.CONFIRMADA
                }
                return TipoSobreposicao.INDETERMINADA_SEM_RETORNO
            }
            return TipoSobreposicao.INDETERMINADA_SEM_RETORNO
        }

        // Any other shared-day case, such as one trip spanning the other's departure day without
        // touching a boundary day, counts as a certain conflict.
        return TipoSobreposicao.CONFIRMADA
    }

    /** Indica se o perfil pode ver o botão de confirmar viagem. */
    fun podeExibirBotaoConfirmarViagem(perfilUsuario: String?): Boolean {
        // Null, empty or blank roles are refused before normalisation. Matching is exact after
        // trim and lowercase, so " Operador " is accepted.
        if (perfilUsuario.isNullOrBlank()) return false
        return perfilUsuario.trim().lowercase() in PAPEIS_AUTORIZADOS_CONFIRMACAO
    }

    /** Indica se o perfil pode consultar valores financeiros. */
    fun podeConsultarFinanceiro(perfilUsuario: String?): Boolean {
        // This applies the same normalisation as the confirmation check, but against the financial
        // role set.
        if (perfilUsuario.isNullOrBlank()) return false
        return perfilUsuario.trim().lowercase() in PAPEIS_AUTORIZADOS_FINANCEIRO
    }

    /** Gera dinamicamente a chave determinística e idempotente de confirmação. */
    fun gerarChaveIdempotenciaConfirmacao(empresaId: String, viagemId: String, versao: Int): String {
        // The key depends only on the trimmed company id, the trimmed trip id and versao. Retries
        // of one version reuse the key, and a new versao yields a new key. Example: empresa "e1",
        // viagem " v9 ", versao 2 gives confirm-viag-e1-v9-2.
        return "confirm-viag-${empresaId.trim()}-${viagemId.trim()}-$versao"
    }

    /** Confirma se os campos operacionais e cronológicos mínimos estão válidos para confirmar. */
    fun validarRequisitosConfirmacaoViagem(viagem: ViagemOperacional): ResultadoValidacaoConfirmacao {
        // Missing-field problems are collected and reported together at the end. Route and
        // chronology problems return at once with their own error code, and anything collected so
        // far is dropped.
        val faltantes = mutableListOf<String>()

        val clienteNorm = viagem.clienteNome.trim()
        val origemNorm = viagem.origem.trim()
        val destinoNorm = viagem.destino.trim()
        // A plate, when present, is checked instead of the vehicle type. An empty plate string is
        // not null, so it is not replaced by tipoVeiculo.
        val veiculoNorm = (viagem.placaVeiculo ?: viagem.tipoVeiculo).trim()

        // Names shorter than two characters, or equal to a placeholder such as "a definir" after
        // trim and lowercase, are rejected.
        val isClienteInvalido = clienteNorm.length < 2 || clienteNorm.lowercase() in PLACEHOLDERS_INVALIDOS
        if (isClienteInvalido) faltantes.add("nome do cliente obrigatório")

        val isOrigemInvalida = origemNorm.length < 2 || origemNorm.lowercase() in PLACEHOLDERS_INVALIDOS
        if (isOrigemInvalida) faltantes.add("local de origem obrigatório")

        val isDestinoInvalido = destinoNorm.length < 2 || destinoNorm.lowercase() in PLACEHOLDERS_INVALIDOS
        if (isDestinoInvalido) faltantes.add("local de destino obrigatório")

        // Origem igual ao destino (ou vazia) encerra a validação com ERR_ROTA_INVALIDA_P0
        if (!validarIntegridadeRota(origemNorm, destinoNorm)) {
            // This check runs after the per-field checks but returns first, so a trip with the
            // same origin and destination reports only the route error.
            return ResultadoValidacaoConfirmacao(
                valido = false,
                codigoErro = "ERR_ROTA_INVALIDA_P0",
                mensagem = "Regra P0: A origem e o destino não podem ser idênticos ou vazios.",
                pendencias = listOf("origem diferente do destino")
            )
        }

        // Only the departure time is required; the return and end-of-service times are optional.
        if (viagem.horaSaida == null) {
            faltantes.add("horário de saída obrigatório")
        }

        val isVeiculoInvalido = veiculoNorm.isEmpty() || veiculoNorm.lowercase() in PLACEHOLDERS_INVALIDOS
        if (isVeiculoInvalido) faltantes.add("veículo obrigatório")

        // Only negative values are flagged, so a null or zero price passes.
        viagem.valorCentavos?.let { valor ->
            if (valor < 0L) faltantes.add("valor contratado não pode ser negativo")
        }

        // Cronologia: retorno e fim de serviço não podem anteceder a saída; no mesmo dia, o horário final deve ser posterior
        val dataRet = viagem.dataRetorno
        // A return before departure fails immediately, while a return on the same day is allowed.
        if (dataRet != null && dataRet.isBefore(viagem.dataSaida)) {
            return ResultadoValidacaoConfirmacao(
                valido = false,
                codigoErro = "ERR_CRONOLOGIA_INVALIDA",
                mensagem = "A data de retorno não pode ser anterior à data de saída.",
                pendencias = listOf("data de retorno >= data de saída")
            )
        }

        val dataFimSrv = viagem.dataFimServico
        // The end of service is compared with the return date when there is one, otherwise with
        // departure, so it cannot fall before either.
        val dataBase = dataRet ?: viagem.dataSaida
        if (dataFimSrv != null && dataFimSrv.isBefore(dataBase)) {
            return ResultadoValidacaoConfirmacao(
                valido = false,
                codigoErro = "ERR_CRONOLOGIA_INVALIDA",
                mensagem = "A data de fim de serviço não pode ser anterior à saída/retorno.",
                pendencias = listOf("data de fim de serviço >= data de saída/retorno")
            )
        }

        // The effective end uses the usual fallbacks: for the date, end of service, then return,
        // then departure; for the time, end-of-service time, then return time.
        val datasEfetivas = dataFimSrv ?: dataRet ?: viagem.dataSaida
        val horasEfetivas = viagem.horaFimServico ?: viagem.horaRetorno

        // Only trips that end on their departure day get the time check. An end time equal to the
        // departure time fails as well as an earlier one. Example: departure 08:00 and return
        // 08:00 on the same day fails, while 08:01 passes.
        if (datasEfetivas == viagem.dataSaida && viagem.horaSaida != null && horasEfetivas != null) {
            if (horasEfetivas.isBefore(viagem.horaSaida) || horasEfetivas == viagem.horaSaida) {
                return ResultadoValidacaoConfirmacao(
                    valido = false,
                    codigoErro = "ERR_CRONOLOGIA_HORARIO_INVALIDA",
                    mensagem = "No mesmo dia, o horário de retorno/fim de serviço deve ser posterior ao horário de saída.",
                    pendencias = listOf("horário de retorno > horário de saída")
                )
            }
        }

        // This is reached only when no route or chronology rule failed. Pending items are joined
        // with "; " in the order they were checked.
        if (faltantes.isNotEmpty()) {
            return ResultadoValidacaoConfirmacao(
                valido = false,
                codigoErro = "ERR_CAMPOS_OBRIGATORIOS_CONFIRMACAO",
                mensagem = "Não é possível confirmar o rascunho: ${faltantes.joinToString("; ")}.",
                pendencias = faltantes
            )
        }

        return ResultadoValidacaoConfirmacao(valido = true, codigoErro = null, mensagem = "Dados operacionais válidos para confirmação.")
    }

    /** Confirma o rascunho de viagem de forma offline-first, reutilizando a mesma chave de idempotência nos reenvios. */
    suspend fun confirmarViagemRascunhoSegura(
        rascunho: ViagemOperacional,
        empresaIdAutenticada: String,
        perfilUsuario: String,
        tokenBearer: String,
        viagensExistentes: List<ViagemOperacional>,
        filaRetry: FilaConfirmacaoViagemIdempotente? = null,
        baseUrl: String? = null,
        executorRemotoConfirmacao: (suspend (String, String, String, ViagemOperacional) -> Result<JSONObject>)? = null
    ): ResultadoConfirmacaoViagem = withContext(Dispatchers.IO) {
        // The delegated body runs on Dispatchers.IO. The package-level function takes the token
        // before the profile, and the executor before baseUrl and the queue, so keep positions
        // aligned when changing either signature.
        com.drasavo.gestao.domain.confirmarViagemRascunhoSegura(
            rascunho, empresaIdAutenticada, tokenBearer, perfilUsuario, viagensExistentes,
            executorRemotoConfirmacao, baseUrl, filaRetry
        )
    }

    /** Envia a confirmação da viagem ao servidor com o cabeçalho `Idempotency-Key`. */
    internal fun enviarConfirmacaoViagemHttp(
        baseUrl: String,
        tokenBearer: String,
        idempotencyKey: String,
        viagem: ViagemOperacional
    ): Result<JSONObject> {
        return try {
            val url = URL("${baseUrl.trimEnd(*charArrayOf())}/api/viagens/${viagem.id}/confirmar")
            // The payload mirrors the fields read by parsearPaginaJsonViagensEstrito. Dates use
            // FORMATO_ISO, times use LocalTime.toString, and most optional fields are added only
            // when non-null.
            val payload = JSONObject()
            payload.put("cliente_nome", viagem.clienteNome)
            payload.put("origem", viagem.origem)
            payload.put("destino", viagem.destino)
            payload.put("data_saida", viagem.dataSaida.format(FORMATO_ISO))
            payload.put("hora_saida", viagem.horaSaida?.toString())
            viagem.dataRetorno?.let { payload.put("data_retorno", it.format(FORMATO_ISO)) }
            viagem.horaRetorno?.let { payload.put("hora_retorno", it.toString()) }
            viagem.dataFimServico?.let { payload.put("data_fim_servico", it.format(FORMATO_ISO)) }
            viagem.horaFimServico?.let { payload.put("hora_fim_servico", it.toString()) }
            payload.put("veiculo", if (viagem.tipoVeiculo == "") "" else "Ônibus")
            viagem.veiculoId?.let { payload.put("veiculo_id", it) }
            payload.put("tipo_operacao", viagem.tipoOperacao)
            viagem.valorCentavos?.let { payload.put("valor_centavos", it) }

            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Authorization", "Bearer $tokenBearer")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                // The server can recognise a resent confirmation by this header. Callers can build
                // the value with gerarChaveIdempotenciaConfirmacao so retries of one version send
                // the same key.
                setRequestProperty("Idempotency-Key", idempotencyKey)
            }

            // The body is written and the stream closed before responseCode is read, which is the
            // point where the exchange completes.
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val statusCode = conn.responseCode
            // Non-2xx responses are read from errorStream, which can be null. In that case the
            // text becomes empty and the call is reported as an invalid response.
            val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
            val resposta = stream?.bufferedReader()?.use { it.readText() }?.trim() ?: ""

            if (resposta.isEmpty() || resposta.startsWith("<")) {
                return Result.failure(Exception("HTTP $statusCode: resposta inválida ou HTML recebido"))
            }

            // For an error status, the JSON field "erro" becomes the failure message. A body that
            // is not valid JSON throws here and is caught below.
            val json = JSONObject(resposta)
            if (statusCode in 200..299) {
                Result.success(json)
            } else {
                Result.failure(Exception(json.optString("erro", "HTTP $statusCode ao confirmar viagem")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * These are the user-facing connection states; avaliarEstadoConexaoWhatsAppUmBotao returns
     * exactly one of them with its label.
     */
    enum class EstadoConexaoWhatsAppUmBotao(val rotuloExibicao: String) {
        NAO_CONECTADO("Não conectado"),
        AGUARDANDO_AUTORIZACAO("Aguardando autorização"),
        CONECTADO("Conectado"),
        REQUER_ATENCAO("Requer atenção")
    }

    /**
     * These are the display labels for the two operating modes chosen from modoOperacaoRaw.
     */
    enum class ModoOperacaoWhatsApp(val rotuloExibicao: String) {
        MODO_A_COLETA("Modo A — Coletar informações"),
        MODO_B_ATENDIMENTO_E_COLETA("Modo B — Atendimento e coleta")
    }

    /**
     * sinal20Opcional is set to true in every branch of avaliarEstadoConexaoWhatsAppUmBotao.
     */
    data class ResultadoVerificacaoConexaoWhatsApp(
        val estado: EstadoConexaoWhatsAppUmBotao,
        val modoOperacao: ModoOperacaoWhatsApp,
        val sinal20Opcional: Boolean,
        val coexistenciaAtiva: Boolean,
        val webhookFuncionalVerificado: Boolean,
        val mensagemParaUsuario: String,
        val permiteIniciarEmbeddedSignup: Boolean
    )

    /**
     * These are the outcomes of analisarSobreposicaoTemporal: no overlap, a certain overlap, or
     * undecidable because a needed time is missing.
     */
    private enum class TipoSobreposicao {
        NENHUMA,
        CONFIRMADA,
        INDETERMINADA_SEM_RETORNO
    }

    /**
     * The checks run in a fixed priority: a NORMAL account type, then pending authorisation, then
     * missing server confirmation or a disconnected channel, and only then the individual health
     * signals. The first match decides the state.
     */
    fun avaliarEstadoConexaoWhatsAppUmBotao(
        tipoContaSelecionada: String,
        confirmadoPeloServidor: Boolean,
        statusCanal: String,
        phoneNumberId: String?,
        webhookVerificado: Boolean,
        tokenValido: Boolean,
        aguardandoOAuth: Boolean = false,
        modoOperacaoRaw: String = "MODO_A_COLETA",
        modoCoexistencia: Boolean = true
    ): ResultadoVerificacaoConexaoWhatsApp {
        // Only MODO_B_ATENDIMENTO_E_COLETA, compared after trim and ignoring case, selects mode B;
        // any other raw value falls back to mode A.
        val modo = if (modoOperacaoRaw.trim().equals("MODO_B_ATENDIMENTO_E_COLETA", ignoreCase = true)) {
            ModoOperacaoWhatsApp.MODO_B_ATENDIMENTO_E_COLETA
        } else {
            ModoOperacaoWhatsApp.MODO_A_COLETA
        }

        // Conta NORMAL: pede backup e não permite iniciar a integração
        if (tipoContaSelecionada.trim().equals("NORMAL", ignoreCase = true)) {
            // A NORMAL account is the only case in which permiteIniciarEmbeddedSignup is false.
            return ResultadoVerificacaoConexaoWhatsApp(
                estado = EstadoConexaoWhatsAppUmBotao.NAO_CONECTADO,
                modoOperacao = modo,
                sinal20Opcional = true,
                coexistenciaAtiva = false,
                webhookFuncionalVerificado = false,
                mensagemParaUsuario = "A integração oficial exige uma conta WhatsApp Business compatível. Faça o backup das suas conversas antes de preparar a conta.",
                permiteIniciarEmbeddedSignup = false
            )
        }

        // This is checked before server confirmation, so a pending OAuth flow shows as waiting
        // even when the server reports the channel as disconnected.
        if (aguardandoOAuth) {
            return ResultadoVerificacaoConexaoWhatsApp(
                estado = EstadoConexaoWhatsAppUmBotao.AGUARDANDO_AUTORIZACAO,
                modoOperacao = modo,
                sinal20Opcional = true,
                coexistenciaAtiva = false,
                webhookFuncionalVerificado = false,
                mensagemParaUsuario = "Aguardando sua confirmação na tela oficial da Meta.",
                permiteIniciarEmbeddedSignup = true
            )
        }

        // Either missing server confirmation or a channel marked desconectado is treated as never
        // connected, and the user is asked to start linking.
        if (!confirmadoPeloServidor || statusCanal.equals("desconectado", ignoreCase = true)) {
            return ResultadoVerificacaoConexaoWhatsApp(
                estado = EstadoConexaoWhatsAppUmBotao.NAO_CONECTADO,
                modoOperacao = modo,
                sinal20Opcional = true,
                coexistenciaAtiva = false,
                webhookFuncionalVerificado = false,
                mensagemParaUsuario = "Toque em Conectar meu WhatsApp para vincular sua conta WhatsApp Business.",
                permiteIniciarEmbeddedSignup = true
            )
        }

        // A status other than ativo, a blank phone number id, an unverified webhook or an invalid
        // token gives REQUER_ATENCAO; CONECTADO needs all four to hold. Example: ativo with a
        // valid token but an unverified webhook still needs attention.
        val perdasConexao = statusCanal.equals("ativo", ignoreCase = true).not() ||
                            phoneNumberId.isNullOrBlank() ||
                            !webhookVerificado ||
                            !tokenValido

        return if (perdasConexao) {
            ResultadoVerificacaoConexaoWhatsApp(
                estado = EstadoConexaoWhatsAppUmBotao.REQUER_ATENCAO,
                modoOperacao = modo,
                sinal20Opcional = true,
                coexistenciaAtiva = false,
                webhookFuncionalVerificado = webhookVerificado,
                mensagemParaUsuario = "Sua conexão requer atenção (autorização expirada ou webhook não confirmado). Toque em Solicitar reconexão.",
                permiteIniciarEmbeddedSignup = true
            )
        } else {
            // coexistenciaAtiva follows modoCoexistencia only in the connected state; every other
            // branch reports false.
            ResultadoVerificacaoConexaoWhatsApp(
                estado = EstadoConexaoWhatsAppUmBotao.CONECTADO,
                modoOperacao = modo,
                sinal20Opcional = true,
                coexistenciaAtiva = modoCoexistencia,
                webhookFuncionalVerificado = true,
                mensagemParaUsuario = "Seu WhatsApp Business está conectado e verificado com sucesso.",
                permiteIniciarEmbeddedSignup = true
            )
        }
    }

    /** Garante que a ausência do sinal opcional não trave a confirmação do rascunho. */
    fun validarSinalOpcionalNaoBloqueiaConfirmacao(
        valorContratadoCentavos: Long,
        valorSinalInformadoCentavos: Long?,
        reservaAntigaJaAcertada: Boolean = false
    ): Boolean {
        // Reserva antiga já acertada não bloqueia
        if (reservaAntigaJaAcertada) return true

        // The deposit is never compared with the contract value, so a deposit larger than the
        // contract still returns true.
        val sinal = valorSinalInformadoCentavos ?: 0L
        // Sinal ausente não bloqueia; apenas valores negativos são recusados
        return !(valorContratadoCentavos < 0L || sinal < 0L)
    }

    /** Gera o aviso privado curto de disponibilidade da data consultada para o proprietário. */
    fun gerarAvisoCurtoPrivadoDisponibilidade(
        viagensCadastradas: List<ViagemOperacional>,
        consultaOuData: String,
        empresaIdAutenticada: String,
        dataReferencia: LocalDate = LocalDate.now()
    ): AvisoDisponibilidadeProprietario? {
        // Sem data reconhecida na consulta, não há aviso
        val dataTgt = extrairDataConsulta(consultaOuData, dataReferencia) ?: return null

        // The target date is formatted with FORMATO_ISO and parsed again inside
        // consultarViagensNaData, so extrairDataConsulta must recognise that output. Cancelled
        // trips are excluded by that call's default.
        val viagensNaData = consultarViagensNaData(viagensCadastradas, dataTgt.format(FORMATO_ISO), empresaIdAutenticada, dataReferencia)

        // Fretes repassados a parceiros não ocupam a frota própria
        val viagensFiltradas = viagensNaData.filter { it.tipoOperacao != "repassada_parceiro" }

        // Buses and the other vehicle category are tracked separately. Each has its own list of
        // time labels and a state that starts as DISPONIVEL.
        val horariosOnibus = mutableListOf<String>()
        val horariosOutros = mutableListOf<String>()

        var estadoOnibus = "DISPONIVEL"
        var estadoOutros = "DISPONIVEL"

        viagensFiltradas.forEach { v ->
            val hLabel = v.horaSaida?.toString()
            val eLabel = (v.horaFimServico ?: v.horaRetorno)?.toString()
            // temConflito only means both a departure time and an end time are known. A trip
            // lacking either one forces INDETERMINADO_SEM_RETORNO, which later trips cannot turn
            // back into OCUPADO.
            val temConflito = hLabel != null && eLabel != null

            if (v.tipoVeiculo.equals("", ignoreCase = true)) {
                if (!temConflito) {
                    horariosOutros.add("${hLabel ?: "sem saída"} (sem retorno)")
                    estadoOutros = "INDETERMINADO_SEM_RETORNO"
                } else {
                    if (estadoOutros != "INDETERMINADO_SEM_RETORNO") estadoOutros = "OCUPADO"
                    horariosOutros.add("$hLabel$eLabel")
                }
            } else {
                if (!temConflito) {
                    horariosOnibus.add("${hLabel ?: "sem saída"} (sem retorno)")
                    estadoOnibus = "INDETERMINADO_SEM_RETORNO"
                } else {
                    if (estadoOnibus != "INDETERMINADO_SEM_RETORNO") estadoOnibus = "OCUPADO"
                    horariosOnibus.add("$hLabel$eLabel")
                }
            }
        }

        val dateFormat = dataTgt.format(FORMATO_BR)
        // Available categories fall to the else branch, while occupied or unresolved ones list
        // their collected times in parentheses.
        val statusOnibusLabel = when (estadoOnibus) {
            "OCUPADO" -> "OCUPADO (${horariosOnibus.joinToString(", ")})"
            "INDETERMINADO_SEM_RETORNO" -> "A CONFERIR (${horariosOnibus.joinToString(", ")})"
            else -> ""
        }
        val statusOutrosLabel = when (estadoOutros) {
            "OCUPADO" -> "OCUPADA (${horariosOutros.joinToString(", ")})"
            "INDETERMINADO_SEM_RETORNO" -> "A CONFERIR (${horariosOutros.joinToString(", ")})"
            else -> ""
        }

        val msg = "Aviso privado ($dateFormat): Cliente consultou data. Ônibus (46 lug.): $statusOnibusLabel" +
                  "$statusOutrosLabel."

        // The raw state strings are returned next to the formatted message, so callers can branch
        // on DISPONIVEL, OCUPADO or INDETERMINADO_SEM_RETORNO without parsing text.
        return AvisoDisponibilidadeProprietario(
            dataConsultada = dataTgt,
            statusOnibus = estadoOnibus,
            statusVan = estadoOutros,
            avisoCurtoPrivado = msg
        )
    }

    // --- CONSULTA FINANCEIRA DE PERÍODO LOCAL/SERVIDOR ---

    /** 
     * Identifica a rubrica financeira pedida na pergunta; mais de uma rubrica resulta em resumo completo.
     */
    fun extrairIntencaoFinanceira(pergunta: String): RubricaFinanceiraConsulta? {
        // Each rubric is found by its own word-boundary regex on the lowercased question, and
        // blank input returns null.
        val q = pergunta.trim().lowercase()
        if (q.isEmpty()) return null

        val temEstorno = Regex("\\b(estorno|estornos|estornado|devolucao|devolução)\\b").containsMatchIn(q)
        val temDespesa = Regex("\\b(despesa|despesas|gasto|gastos|gastei|custo|custos)\\b").containsMatchIn(q)
        val temSaldoPendente = Regex("\\b(saldo\\s+pendente|falta\\s+receber|a\\s+receber|pendente\\s+de\\s+recebimento|quanto\\s+falta\\s+pagar)\\b").containsMatchIn(q)
        val temResultadoCaixa = Regex("\\b(resultado\\s+de\\s+caixa|fluxo\\s+de\\s+caixa|saldo\\s+de\\s+caixa|caixa\\s+l[ií]quido|caixa)\\b").containsMatchIn(q)
        val temContratado = Regex("\\b(faturamento|faturei|faturado|valor\\s+contratado|total\\s+contratado|contratos\\s+fechados|contratado)\\b").containsMatchIn(q)
        val temRecebido = Regex("\\b(valor\\s+recebido|total\\s+recebido|quanto\\s+recebi|recebi|recebimentos|recebimento|recebido|entradas|sinal|sinais)\\b").containsMatchIn(q)
        val temFinanceiro = Regex("\\b(financeiro|finan[cç]as|resumo\\s+financeiro|balan[cç]o|saldo)\\b").containsMatchIn(q)

        // temFinanceiro is left out of this count, so a generic word plus one specific rubric
        // still yields that rubric. Example: "despesas do mês" gives DESPESA, while "despesas e
        // recebimentos" gives RESUMO_COMPLETO.
        val count = listOf(temContratado, temRecebido, temDespesa, temSaldoPendente, temResultadoCaixa, temEstorno).count { it }
        if (count > 1) {
            return RubricaFinanceiraConsulta.RESUMO_COMPLETO
        }

        // At most one of the first six flags can be true here, so their order does not change the
        // result. temFinanceiro applies only when none of them matched.
        return when {
            temSaldoPendente -> RubricaFinanceiraConsulta.SALDO_PENDENTE
            temDespesa -> RubricaFinanceiraConsulta.DESPESA
            temContratado -> RubricaFinanceiraConsulta.VALOR_CONTRATADO
            temRecebido -> RubricaFinanceiraConsulta.VALOR_RECEBIDO
            temResultadoCaixa -> RubricaFinanceiraConsulta.RESULTADO_CAIXA
            temEstorno -> RubricaFinanceiraConsulta.ESTORNOS
            temFinanceiro -> RubricaFinanceiraConsulta.RESUMO_COMPLETO
            else -> null
        }
    }

    /**
     * Extrai de forma determinística o ano e o mês citados na pergunta, como `Pair(ano, mês)`; devolve null sem período válido.
     */
    fun extrairPeriodoCalendarioFinanceiro(
        pergunta: String,
        dataReferencia: LocalDate = LocalDate.now()
    ): Pair<Int, Int>? {
        // Relative month phrases are tested first, then month names, then two numeric layouts. A
        // match that yields no valid period falls through to the next pattern, unless a numeric
        // group is unreadable, which returns null.
        val q = pergunta.trim().lowercase()

        // Mês corrente
        if (Regex("").containsMatchIn(q)) {
            return Pair(dataReferencia.year, dataReferencia.monthValue)
        }
        // Mês anterior
        if (Regex("").containsMatchIn(q)) {
            // minusMonths handles the year change, so a reference date in January yields December
            // of the previous year.
            val prev = dataReferencia.minusMonths(1)
            return Pair(prev.year, prev.monthValue)
        }

        // Nome ou abreviação do mês, com ano opcional
        val regexMes = Regex("\\b(janeiro|jan|fevereiro|fev|mar[cç]o|mar|abril|abr|maio|mai|junho|jun|julho|jul|agosto|ago|setembro|set|outubro|out|novembro|nov|dezembro|dez)(?:\\s*(?:de|\\/|\\-)\\s*(\\d{2,4}))?\\b")
        // Full names are listed before their abbreviations so the longer word is captured. The
        // optional year may follow "de", a slash or a dash.
        val matchMes = regexMes.find(q)
        if (matchMes != null) {
            val mesStr = matchMes.groupValues[1]
            // A captured name with no entry in MAPA_MESES_ENTRADA falls through to the numeric
            // patterns instead of failing.
            val mesVal = MAPA_MESES_ENTRADA[mesStr]
            if (mesVal != null) {
                val anoStr = matchMes.groupValues[2]
                val anoVal = when {
                    anoStr.isEmpty() -> dataReferencia.year
                    // Two-digit years take the reference century, as in extrairDataConsulta. A
                    // year outside 1970..2100 is not returned and falls through to the numeric
                    // patterns.
                    anoStr.length == 2 -> (dataReferencia.year / 100) * 100 + (anoStr.toIntOrNull() ?: return null)
                    anoStr.length == 4 -> anoStr.toIntOrNull() ?: return null
                    else -> return null
                }

                if (anoVal in 1970..2100) {
                    return Pair(anoVal, mesVal)
                }
            }
        }

        // Período numérico com o mês no primeiro grupo e o ano no segundo
        val regexMesAno = Regex("")
        val matchMesAno = regexMesAno.find(q)
        if (matchMesAno != null) {
            val mesVal = matchMesAno.groupValues[1].toIntOrNull() ?: return null
            val anoVal = matchMesAno.groupValues[2].toIntOrNull() ?: return null
            // The numeric layouts check only the year range before returning.
            if (anoVal in 1970..2100) {
                return Pair(anoVal, mesVal)
            }
        }

        // Período numérico com o ano no primeiro grupo e o mês no segundo
        val regexAnoMes = Regex("")
        val matchAnoMes = regexAnoMes.find(q)
        if (matchAnoMes != null) {
            val anoVal = matchAnoMes.groupValues[1].toIntOrNull() ?: return null
            val mesVal = matchAnoMes.groupValues[2].toIntOrNull() ?: return null
            if (anoVal in 1970..2100) {
                return Pair(anoVal, mesVal)
            }
        }

        return null
    }

    /** Formata centavos no padrão brasileiro (milhares com ponto, centavos com vírgula). */
    fun formatarMoedaBrCentavos(centavos: Long): String {
        val sinal = if (centavos < 0) "" else ""
        val absVal = kotlin.math.abs(centavos)
        // Example: 123456789 centavos gives reais 1234567 and cent 89. Reversing, chunking by
        // three and reversing back gives 1.234.567, so the result ends in 1.234.567,89.
        val reais = absVal / 100
        val cent = absVal % 100

        val reaisStrReversed = reais.toString().reversed()
        val milharesStr = reaisStrReversed.chunked(3).joinToString(".").reversed()

        return "$sinal${milharesStr},${cent.toString().padStart(2, '0')}"
    }

    /** Nomes dos meses em português para os rótulos de período. */
    private val MESES_NOMES_PT: Map<Int, String> = mapOf(
        1 to "janeiro", 2 to "fevereiro", 3 to "março", 4 to "abril",
        5 to "maio", 6 to "junho", 7 to "julho", 8 to "agosto",
        9 to "setembro", 10 to "outubro", 11 to "novembro", 12 to "dezembro"
    )

    /** Nomes e abreviações de meses aceitos na pergunta. */
    private val MAPA_MESES_ENTRADA: Map<String, Int> = mapOf(
        "janeiro" to 1, "" to 1,
        "fevereiro" to 2, "" to 2,
        "marco" to 3, "março" to 3, "" to 3,
        "abril" to 4, "" to 4,
        "maio" to 5, "" to 5,
        "junho" to 6, "" to 6,
        "julho" to 7, "" to 7,
        "agosto" to 8, "" to 8,
        "setembro" to 9, "set" to 9,
        "outubro" to 10, "out" to 10,
        "novembro" to 11, "" to 11,
        "dezembro" to 12, "" to 12
    )

    /**
     * Calcula o resumo financeiro do mês a partir das viagens e lançamentos da empresa autenticada.
     */
    fun calcularResumoFinanceiroPorPeriodo(
        empresaIdAutenticada: String,
        ano: Int,
        mes: Int,
        viagensEmpresa: List<ViagemOperacional>,
        lancamentosEmpresa: List<LancamentoFinanceiroOperacional>,
        sincronizadoComServidor: Boolean
    ): ResumoFinanceiroPeriodo {
        // LocalDate.of throws for a month outside 1..12, so callers must pass a valid month. The
        // period runs from day 1 through the last day of the month, inclusive.
        val inicio = LocalDate.of(ano, mes, 1)
        val fim = inicio.withDayOfMonth(inicio.lengthOfMonth())
        // A month number missing from MESES_NOMES_PT falls back to the zero-padded number in the
        // label.
        val rotuloNomeMes = MESES_NOMES_PT[mes] ?: mes.toString().padStart(2, '0')
        val rotuloPeriodo = "$rotuloNomeMes/$ano"

        // 1. Apenas registros da empresa autenticada

        val viagensSafe = viagensEmpresa.filter { v -> v.empresaId == empresaIdAutenticada }
        // Trips are indexed by id so each entry can find its trip. Entries pointing to an unknown
        // trip are kept in the cash flow but skipped in the per-trip totals.
        val viagensIdSet = viagensSafe.associateBy { it.id }

        // Entries of draft trips are removed everywhere, so they count neither in per-trip totals
        // nor in cash rubrics. Entries of cancelled trips stay in the cash flow.
        val lancamentosSafe = lancamentosEmpresa.filter { lf ->
            if (lf.empresaId != empresaIdAutenticada) return@filter false
            // Lançamento de viagem ainda em rascunho não conta
            val viagemVinculada = viagensIdSet[lf.viagemId]
            if (viagemVinculada != null && viagemVinculada.situacao.equals("rascunho", ignoreCase = true)) {
                return@filter false
            }
            true
        }

        // 2. Valor líquido recebido por viagem (sinais + recebimentos - estornos)

        val finanseirasPorViagem = mutableMapOf<String, Long>()
        // Net received per trip adds deposits and receipts and subtracts the absolute refund, so a
        // refund stored with either sign lowers the total. Other types, such as despesa, leave it
        // unchanged.
        lancamentosSafe.forEach { lf ->
            val viagemVinculada = viagensIdSet[lf.viagemId] ?: return@forEach
            if (viagemVinculada.situacao.equals("rascunho", ignoreCase = true)) return@forEach
            if (viagemVinculada.situacao.equals("cancelada", ignoreCase = true)) return@forEach

            val valorAtual = finanseirasPorViagem[lf.viagemId] ?: 0L
            when (lf.tipo.lowercase()) {
                "sinal",
                "recebimento" -> {
                    finanseirasPorViagem[lf.viagemId] = valorAtual + lf.valorCentavos
                }
                "estorno" -> {
                    finanseirasPorViagem[lf.viagemId] = valorAtual - Math.abs(lf.valorCentavos)
                }
            }
        }

        // 3. Rubricas e contagens das viagens com saída no mês
        var contratadoC = 0L
        var pendenteC = 0L
        var ccsConf = 0
        var ccsSemV = 0
        var ccsRascu = 0

        // Contracted and pending amounts use trips departing within the month, while the cash
        // rubrics below use the entry date. A payment made this month for next month's trip
        // therefore counts in this month's cash.
        viagensSafe.filter { v ->
            !v.dataSaida.isBefore(inicio) && !v.dataSaida.isAfter(fim)
        }.forEach { v ->
            val sKey = v.situacao.lowercase()
            // Drafts and a_conferir trips are counted as excluded. Cancelled trips and any
            // situation other than confirmada or concluida are skipped without being counted.
            if (sKey == "rascunho" || sKey == "a_conferir") {
                ccsRascu++
                return@forEach
            }
            if (sKey == "cancelada") return@forEach

            if (sKey == "confirmada" || sKey == "concluida") {
                ccsConf++

                val valVC = v.valorCentavos
                // A confirmed trip without a price is counted separately and makes the summary
                // INCOMPLETO_FALTA_DATA_OU_VALOR.
                if (valVC == null) {
                    ccsSemV++
                } else {
                    contratadoC += valVC
                    val liquido = finanseirasPorViagem[v.id] ?: 0L
                    // Example: a contract of 100000 with net 120000 gives pending 0, while a net
                    // of -5000 is treated as 0, so the full 100000 stays pending.
                    val liquidoSegura = if (liquido < 0) 0L else liquido
                    // Limitar no zero para não inflar o saldo pendente com recebimentos maiores do que o total devido
                    pendenteC += (valVC - liquidoSegura).coerceAtLeast(0L)
                }
            }
        }

        // 4. Rubricas de Recebimentos (Fluxo Financeiro)
        var sinC = 0L
        var recPureC = 0L
        var estC = 0L
        var despC = 0L
        var ccsRecPer = 0
        var ccsSemData = 0

        // Entries without a date are counted whether or not they belong to the period, and any
        // such entry marks the summary incomplete.
        lancamentosSafe.forEach { lf ->
            val d = lf.dataLancamento
            if (d == null) {
                ccsSemData++
                return@forEach
            }

            // Refunds are added as absolute values. Entries of unknown type still count in
            // lancamentosNoPeriodo but add to no rubric.
            if (!d.isBefore(inicio) && !d.isAfter(fim)) {
                ccsRecPer++
                when (lf.tipo.lowercase()) {
                    "sinal" -> sinC += lf.valorCentavos
                    "recebimento" -> recPureC += lf.valorCentavos
                    "estorno" -> estC += Math.abs(lf.valorCentavos)
                    "despesa" -> despC += lf.valorCentavos
                }
            }
        }

        // Example: deposits 20000, receipts 50000, refunds 5000 and expenses 10000 give gross
        // 70000, net 65000 and cash 55000.
        val recBrutC = sinC + recPureC
        val recLiquC = recBrutC - estC
        val caixaC = recLiquC - despC

        // 5. Nível de confiabilidade do resumo
        val algumNaoSinc = viagensSafe.any { v -> !v.sincronizado } || lancamentosSafe.any { l -> !l.sincronizado }
        val confNivel: NivelConfiabilidadeFinanceira

        // Missing data outranks offline state: any trip without a price or entry without a date
        // gives INCOMPLETO even when everything is synced. Otherwise an unsynced record or an
        // incomplete sync gives PARCIAL_OFFLINE.
        confNivel = when {
            ccsSemV > 0 || ccsSemData > 0 -> NivelConfiabilidadeFinanceira.INCOMPLETO_FALTA_DATA_OU_VALOR
            !sincronizadoComServidor || algumNaoSinc -> NivelConfiabilidadeFinanceira.PARCIAL_OFFLINE
            else -> NivelConfiabilidadeFinanceira.CONFIRMADO_SINCRONIZADO
        }

        // The last positional argument is true only when the level is CONFIRMADO_SINCRONIZADO.
        return ResumoFinanceiroPeriodo(
            empresaId = empresaIdAutenticada,
            ano = ano,
            mes = mes,
            rotuloPeriodo = rotuloPeriodo,
            valorContratadoCentavos = contratadoC,
            sinaisCentavos = sinC,
            recebimentosCentavos = recPureC,
            valorRecebidoBrutoCentavos = recBrutC,
            estornosCentavos = estC,
            valorRecebidoLiquidoCentavos = recLiquC,
            despesasCentavos = despC,
            saldoPendenteCentavos = pendenteC,
            resultadoCaixaCentavos = caixaC,
            viagensConfirmadasNoPeriodo = ccsConf,
            viagensSemValorContratado = ccsSemV,
            rascunhosExcluidos = ccsRascu,
            lancamentosNoPeriodo = ccsRecPer,
            lancamentosSemData = ccsSemData,
            nivelConfiabilidade = confNivel,
            confNivel == NivelConfiabilidadeFinanceira.CONFIRMADO_SINCRONIZADO
        )
    }

    /**
     * The work runs on Dispatchers.IO. The package-level function receives the token before the
     * profile and dataReferencia before baseUrl, so keep argument positions in step when editing
     * either signature.
     */
    suspend fun consultarFinanceiroPorPeriodoChatIa(
        perguntaUsuario: String,
        empresaIdAutenticada: String,
        perfilUsuario: String,
        tokenBearer: String,
        viagensLocais: List<ViagemOperacional>,
        lancamentosLocais: List<LancamentoFinanceiroOperacional>,
        sincronizacaoLocalCompleta: Boolean,
        baseUrl: String? = null,
        dataReferencia: LocalDate = LocalDate.now()
    ): RespostaChatIaFinanceiro = withContext(Dispatchers.IO) {
        com.drasavo.gestao.domain.consultarFinanceiroPorPeriodoChatIa(
            perguntaUsuario, empresaIdAutenticada, tokenBearer, perfilUsuario, dataReferencia, baseUrl,
            viagensLocais, lancamentosLocais, sincronizacaoLocalCompleta
        )
    }

    /** Consulta helper de rede interno para recolher o sumário de período no servidor. */
    internal fun buscarResumoFinanceiroServidor(
        baseUrl: String,
        tokenBearer: String,
        empresaIdEsperada: String,
        ano: Int,
        mes: Int
    ): Result<ResumoFinanceiroPeriodo> {
        return try {
            // The period is sent as year-month, padded to four and two digits, so month 3 becomes
            // "03".
            val periodoIso = "${ano.toString().padStart(4, '0')}-${mes.toString().padStart(2, '0')}"
            val url = URL("${baseUrl.trimEnd(*charArrayOf())}/api/financeiro/resumo?periodo=$periodoIso")

            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = false
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Authorization", "Bearer $tokenBearer")
                setRequestProperty("Accept", "application/json")
            }

            val statusCode = conn.responseCode
            // Non-200 statuses are thrown and caught below, becoming a failed Result like every
            // other error in this helper.
            if (statusCode != 200) {
                throw Exception("HTTP $statusCode ao consultar /api/financeiro/resumo")
            }

            val bodyStr = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            if (bodyStr.isEmpty() || bodyStr.startsWith("<")) {
                throw Exception("Resposta inválida ou HTML recebido em /api/financeiro/resumo")
            }

            val json = JSONObject(bodyStr)

            // O resumo precisa ser da empresa esperada
            val eIdRetornada = json.optString("empresa_id", "")
            // A summary carrying a different empresa_id fails as a whole, so no figures from
            // another company are returned.
            if (eIdRetornada != empresaIdEsperada) {
                throw Exception("Violação de isolamento multiempresa no resumo financeiro")
            }

            // "resumo" is required, because getJSONObject throws when it is absent.
            // "auditoria_periodo" falls back to an empty object, so all audit counts become 0.
            val rs = json.getJSONObject("resumo")
            val aud = json.optJSONObject("auditoria_periodo") ?: JSONObject()
            // Any level other than CONFIRMADO_SINCRONIZADO, including PARCIAL_OFFLINE, maps to
            // INCOMPLETO_FALTA_DATA_OU_VALOR, while a missing field is treated as confirmed.
            val nivelMsg = json.optString("nivel_confiabilidade", "CONFIRMADO_SINCRONIZADO")

            Result.success(
                ResumoFinanceiroPeriodo(
                    empresaId = eIdRetornada,
                    ano = ano,
                    mes = mes,
                    rotuloPeriodo = "${MESES_NOMES_PT[mes] ?: mes.toString().padStart(2, '0')}/$ano",
                    valorContratadoCentavos = rs.optLong("valor_contratado_centavos", 0L),
                    sinaisCentavos = rs.optLong("sinais_centavos", 0L),
                    recebimentosCentavos = rs.optLong("recebimentos_centavos", 0L),
                    valorRecebidoBrutoCentavos = rs.optLong("valor_recebido_bruto_centavos", 0L),
                    estornosCentavos = rs.optLong("estornos_centavos", 0L),
                    valorRecebidoLiquidoCentavos = rs.optLong("valor_recebido_liquido_centavos", 0L),
                    despesasCentavos = rs.optLong("despesas_centavos", 0L),
                    saldoPendenteCentavos = rs.optLong("saldo_pendente_centavos", 0L),
                    resultadoCaixaCentavos = rs.optLong("resultado_caixa_centavos", 0L),
                    viagensConfirmadasNoPeriodo = aud.optInt("viagens_confirmadas_periodo_count", 0),
                    viagensSemValorContratado = aud.optInt("viagens_sem_valor_contratado_count", 0),
                    rascunhosExcluidos = aud.optInt("rascunhos_excluidos_count", 0),
                    lancamentosNoPeriodo = aud.optInt("lancamentos_periodo_count", 0),
                    lancamentosSemData = aud.optInt("lancamentos_sem_data_count", 0),
                    nivelConfiabilidade = if (nivelMsg == "CONFIRMADO_SINCRONIZADO")
                        NivelConfiabilidadeFinanceira.CONFIRMADO_SINCRONIZADO
                    else
                        NivelConfiabilidadeFinanceira.INCOMPLETO_FALTA_DATA_OU_VALOR,
                    nivelMsg == "CONFIRMADO_SINCRONIZADO"
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Reconstrói um rascunho estruturado a partir das mensagens brutas da conversa, sem completar lacunas. */
    fun reconstruirRascunhoDeContextoConversa(
        mensagensContexto: List<String>,
        dataReferencia: LocalDate = LocalDate.now()
    ): RascunhoViagemExtraidoContexto {
        // Each field starts null and is set only from matching text. Later matches overwrite
        // earlier ones, except the departure date, which keeps its first value, and the stop
        // lists, which accumulate.
        var nomeCliente: String? = null
        var telefone: String? = null
        var qtdPassag: Int? = null
        var tipoVeiculo: String? = null
        var dataViagem: LocalDate? = null
        var horaSaida: String? = null
        var dataRetorno: LocalDate? = null
        var horaRetorno: String? = null
        var origemEnd: String? = null
        var destinoEnd: String? = null
        val coletasIntermediarias = mutableListOf<String>()
        val retornosIntermediarios = mutableListOf<String>()
        var valorTotalCentavos: Long? = null

        // Cada padrão captura apenas o que estiver explícito na conversa
        val regexCliente = Regex("")
        val regexTelefone = Regex("")
        val regexQtdPassageiros = Regex("(?i)\\b(\\d{1,3})\\s*(?:passageiros|pessoas|lugares|alunos|pass)\\b")
        val regexHoraSaida = Regex("(?i)(?:saida|saída|saindo|embarque|partida)\\s*(?:as|às)?\\s*(\\d{1,2})(?:h|:)(\\d{2})?\\b")
        val regexHoraRetorno = Regex("(?i)(?:retorno|volta|voltando)\\s*(?:as|às)?\\s*(\\d{1,2})(?:h|:)(\\d{2})?\\b")
        val regexOrigemDestino = Regex("")
        val regexColetasIntermediarias = Regex("")
        val regexRetornosIntermediarios = Regex("")
        val regexValor = Regex("")

        // Mensagens em ordem cronológica; cada uma é analisada trecho a trecho
        for (msg in mensagensContexto) {
            for (linha in Regex("").split(msg)) {
                // Cliente, contato, passageiros e tipo de veículo
                regexCliente.find(linha)?.let { nomeCliente = it.groupValues[1].trim() }
                regexTelefone.find(linha)?.let {
                    // The match is reduced to digits and masked. At least 8 digits are needed, and
                    // only with 10 or more is a two-digit area code kept, taken from the last 11
                    // digits. Example: 1234567890 gives "(12) *****-7890".
                    val num = it.value.filter { char -> char.isDigit() }
                    if (num.length >= 8) {
                        val prefix = if (num.length >= 10) num.takeLast(11).take(2) else ""
                        telefone = "(${prefix}) *****-${num.takeLast(4)}" // Mascara o número, mantendo DDD e os 4 últimos dígitos
                    }
                }
                // The count is one to three digits followed by a word such as passageiros or
                // pessoas, and the last match in the conversation wins.
                regexQtdPassageiros.find(linha)?.let { qtdPassag = it.groupValues[1].toIntOrNull() }
                // On one line, a van mention takes precedence over a bus mention; across lines,
                // the last mention wins.
                if (Regex("(?i)\\bvan\\b").containsMatchIn(linha)) {
                    tipoVeiculo = ""
                } else if (linha.contains("onibus", ignoreCase = true) || linha.contains("ônibus", ignoreCase = true)) {
                    tipoVeiculo = "Ônibus"
                }

                // Datas
                extrairDataConsulta(linha, dataReferencia)?.let { dStr ->
                    if (Regex("(?i)\\b(retorno|volta)\\b").containsMatchIn(linha)) {
                        // A date on a line that mentions retorno or volta becomes the return date.
                        // Any other date fills the departure date only while that is still empty.
                        dataRetorno = dStr
                    } else {
                        if (dataViagem == null) dataViagem = dStr
                    }
                }

                regexHoraSaida.find(linha)?.let {
                    // Hours are padded to two digits and a missing minutes group becomes 00, so
                    // "saída às 7h" becomes 07:00.
                    val h = it.groupValues[1].padStart(2, '0')
                    val m = it.groupValues[2].ifEmpty { "00" }.padStart(2, '0')
                    horaSaida = "$h:$m"
                }
                regexHoraRetorno.find(linha)?.let {
                    val h = it.groupValues[1].padStart(2, '0')
                    val m = it.groupValues[2].ifEmpty { "00" }.padStart(2, '0')
                    horaRetorno = "$h:$m"
                }

                // Origem e Destino
                regexOrigemDestino.find(linha)?.let {
                    // Groups 1 and 2 hold origin and destination, and a later matching line
                    // replaces both.
                    origemEnd = it.groupValues[1].trim()
                    destinoEnd = it.groupValues[2].trim()
                }

                // Paradas intermediárias, sem repetir lugares já registrados
                for (matchColeta in regexColetasIntermediarias.findAll(linha)) {
                    // Stops are deduplicated by exact trimmed text and keep their first-seen
                    // order.
                    val lugar = matchColeta.groupValues[1].trim()
                    if (lugar.isNotEmpty() && !coletasIntermediarias.contains(lugar)) {
                        coletasIntermediarias.add(lugar)
                    }
                }

                for (matchRetorno in regexRetornosIntermediarios.findAll(linha)) {
                    val lugar = matchRetorno.groupValues[1].trim()
                    if (lugar.isNotEmpty() && !retornosIntermediarios.contains(lugar)) {
                        retornosIntermediarios.add(lugar)
                    }
                }

                // Valor em reais convertido para centavos; o último valor citado prevalece
                regexValor.find(linha)?.let {
                    // The amount is read in Brazilian notation: dots are dropped as thousands
                    // separators and the comma becomes the decimal point. "1.500,50" becomes
                    // 1500.50 and then 150050 centavos after rounding.
                    val valor = it.groupValues[1].replace(".", "").replace(",", ".").toDoubleOrNull()
                    if (valor != null) {
                        valorTotalCentavos = Math.round(valor * 100)
                    }
                }
            }
        }

        // Each field still missing is listed by its key, and a value of zero also counts as
        // missing.
        val faltantes = mutableListOf<String>()
        if (nomeCliente.isNullOrBlank()) faltantes.add("cliente")
        if (telefone.isNullOrBlank()) faltantes.add("telefone")
        if (qtdPassag == null) faltantes.add("passageiros")
        if (tipoVeiculo == null) faltantes.add("veiculo")
        if (dataViagem == null) faltantes.add("data_saida")
        if (horaSaida == null) faltantes.add("hora_saida")
        if (dataRetorno == null) faltantes.add("data_retorno")
        if (horaRetorno == null) faltantes.add("hora_retorno")
        if (origemEnd.isNullOrBlank()) faltantes.add("origem")
        if (destinoEnd.isNullOrBlank()) faltantes.add("destino")
        if (valorTotalCentavos == null || valorTotalCentavos == 0L) faltantes.add("valor")

        // Itinerários de ida e volta sempre ficam pendentes de conferência
        faltantes.add("itinerario_ida")
        faltantes.add("itinerario_volta")

        // The result is built with positional arguments. A missing vehicle type becomes "A
        // conferir", one of the placeholders rejected by validarRequisitosConfirmacaoViagem. The
        // status is always PENDENTE_CONFERENCIA, and two list arguments are passed empty.
        return RascunhoViagemExtraidoContexto(
            nomeCliente,
            telefone,
            qtdPassag,
            tipoVeiculo ?: "A conferir",
            dataViagem?.format(FORMATO_ISO),
            horaSaida,
            dataRetorno?.format(FORMATO_ISO),
            horaRetorno,
            origemEnd,
            coletasIntermediarias,
            retornosIntermediarios,
            destinoEnd,
            emptyList(),
            emptyList(),
            valorTotalCentavos,
            faltantes,
            "PENDENTE_CONFERENCIA"
        )
    }

}
