/*
 * Runs a dry-run reconciliation of spreadsheet records (RegistroOrigem) against trips already
 * registered (ViagemDto) and returns a report, changing nothing in either list. simular takes each
 * record in order and assigns the first status that applies: incomplete data, a repeat within the
 * batch, then a match against the base. Matching uses a trusted origin id when there is one,
 * otherwise a natural key of date, time, route, client and vehicle, and finally date plus client
 * name. A single match goes to analisarDivergencias, which compares time, vehicle, value and
 * situation to choose ALTERADA or INALTERADA. The only shared state is the two immutable
 * formatters, so calls do not depend on one another.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.dto.TipoOperacaoDto
import com.drasavo.gestao.data.dto.VeiculoDto
import com.drasavo.gestao.data.dto.ViagemDto
import com.drasavo.gestao.data.dto.chaveReconciliacao
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

object ImportadorDryRun {
    /**
     * With STRICT resolution and the "uuuu" year pattern, an impossible date such as 2024-02-30
     * fails to parse instead of being moved back to the last day of the month.
     */
    private val dataIso = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    private val dataBr = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)

    /**
     * Adds exactly one item per input record, in input order. hoje only affects
     * pertenceAoHistorico, and passing it in makes the result repeatable.
     */
    fun simular(
        origem: List<RegistroOrigem>,
        cadastradas: List<ViagemDto>,
        hoje: LocalDate = LocalDate.now(),
    ): RelatorioDryRun {
        val itens = mutableListOf<ItemRelatorioDryRun>()

        // 1. Agrupa registros da planilha por chave estrutural (idOrigem ou identidade fallback) para detectar possíveis duplicações
        val idOrigemCount = origem.groupBy { chaveRegistro(it) }

        origem.forEach { reg ->
            val chaveOrigem = chaveRegistro(reg)

            // 2. Validações de dados incompletos
            val pendencias = mutableListOf<String>()
            if (reg.clienteNome.isBlank()) pendencias.add("Nome do cliente em branco.")
            if (reg.origem.isBlank()) pendencias.add("Origem da viagem em branco.")
            if (reg.destino.isBlank()) pendencias.add("Destino da viagem em branco.")
            val dataFormatadaIso = formatarDataIso(reg.dataSaida)
            // Only a real date written as uuuu-MM-dd or dd/MM/uuuu passes. For example,
            // "31/04/2024" returns null and adds a pending reason.
            if (dataFormatadaIso == null) pendencias.add("Data de saida invalida ('${reg.dataSaida}').")

            if (pendencias.isNotEmpty()) {
                itens.add(
                    ItemRelatorioDryRun(
                        status = StatusReconciliacao.DADOS_INCOMPLETOS,
                        origem = reg,
                        motivos = pendencias
                    )
                )
                // Works like continue: a record with pending data never reaches the duplicate or
                // base checks.
                return@forEach
            }

            // 3. Validação de repetição exata na planilha (duplicidade na planilha)
            val duplicidadesNoLote = idOrigemCount[chaveOrigem]
            // Every copy of a repeated key is flagged, including the first one, so none of them is
            // reconciled. For example, idOrigem "ABC" and "abc" both give "origem_abc", and both
            // rows become POSSIVEL_DUPLICACAO.
            if (duplicidadesNoLote != null && duplicidadesNoLote.size > 1) {
                itens.add(
                    ItemRelatorioDryRun(
                        status = StatusReconciliacao.POSSIVEL_DUPLICACAO,
                        origem = reg,
                        motivos = listOf("Registro repetido com mesma data, horario, rota e veiculo no lote importado.")
                    )
                )
                return@forEach
            }

            // Verifica se a viagem é um histórico concluído há mais de 7 dias
            val deveHistorizar = ehHistorico(reg, hoje)

            // 4. Reconciliação do registro contra a base cadastrada
            val chaveNaturalReg = chaveNatural(reg)

            if (ehIdentificadorConfiavel(reg.idOrigem)) {
                // ehIdentificadorConfiavel has already rejected null and blank values, so the
                // non-null assertion holds here.
                val idOrigem = reg.idOrigem!!.trim()
                // Tentativa de correspondência pelo identificador confiável de origem
                val matchesByIdOrigem = cadastradas.filter {
                    // Accepts a stored id equal to the raw origin id or to the prefixed form, both
                    // compared ignoring case. For example, idOrigem "X12" matches "x12" and
                    // "ORIGEM_X12".
                    it.id.equals(idOrigem, ignoreCase = true) || it.id.equals("origem_${idOrigem.lowercase()}", ignoreCase = true)
                }

                if (matchesByIdOrigem.size > 1) {
                    itens.add(
                        ItemRelatorioDryRun(
                            status = StatusReconciliacao.CONFIRMACAO_HUMANA,
                            origem = reg,
                            motivos = listOf("Ambiguidade na base: múltiplos registros já cadastrados com o idOrigem '$idOrigem'."),
                            pertenceAoHistorico = deveHistorizar
                        )
                    )
                } else if (matchesByIdOrigem.size == 1) {
                    // Exactly one stored trip carries this id, so the remaining fields decide
                    // between ALTERADA and INALTERADA.
                    val correspondente = matchesByIdOrigem.first()
                    analisarDivergencias(reg, correspondente, deveHistorizar, itens)
                } else {
                    // Sem match exato por idOrigem, verificamos se a chave natural coincide com alguma viagem existente na base (mas sem ID ou com outro ID)
                    val possiveisNatural = cadastradas.filter { it.chaveReconciliacao() == chaveNaturalReg }
                    if (possiveisNatural.isNotEmpty()) {
                        itens.add(
                            ItemRelatorioDryRun(
                                status = StatusReconciliacao.CONFIRMACAO_HUMANA,
                                origem = reg,
                                cadastrada = possiveisNatural.first(),
                                motivos = listOf("Registro com idOrigem '$idOrigem' coincide em data e rota com viagem já existente na base. Requer confirmação humana antes de associar."),
                                pertenceAoHistorico = deveHistorizar
                            )
                        )
                    } else {
                        // Novo registro real contendo identificador de origem confiável
                        itens.add(
                            ItemRelatorioDryRun(
                                status = StatusReconciliacao.NOVA,
                                origem = reg,
                                pertenceAoHistorico = deveHistorizar
                            )
                        )
                    }
                }
            } else {
                // 5. Registro SEM idOrigem confiável (ausência de identificador estável da planilha)
                // Buscamos por duplicidade estrutural pela chave natural
                val matchesDuplicidadeEstrutural = cadastradas.filter {
                    it.chaveReconciliacao() == chaveNaturalReg
                }

                // When two or more trips share the key, no trip is attached as cadastrada because
                // none can be chosen.
                if (matchesDuplicidadeEstrutural.size > 1) {
                    itens.add(
                        ItemRelatorioDryRun(
                            status = StatusReconciliacao.CONFIRMACAO_HUMANA,
                            origem = reg,
                            motivos = listOf("Ambiguidade: múltiplos registros cadastrados coincidem com os atributos naturais."),
                            pertenceAoHistorico = deveHistorizar
                        )
                    )
                } else if (matchesDuplicidadeEstrutural.size == 1) {
                    val correspondente = matchesDuplicidadeEstrutural.first()
                    analisarDivergencias(reg, correspondente, deveHistorizar, itens)
                } else {
                    // Fallback: Verificar se coincide Data + Nome do Cliente para impedir duplicidade sem ID
                    val possivelDuplicidadeCliente = cadastradas.filter {
                        // dataFormatadaIso is non-null here because invalid dates returned
                        // earlier. The stored dataSaida matches only when it is the same ISO text.
                        it.dataSaida == dataFormatadaIso &&
                                it.clienteNome.trim().equals(reg.clienteNome.trim(), ignoreCase = true)
                    }

                    if (possivelDuplicidadeCliente.isNotEmpty()) {
                        itens.add(
                            ItemRelatorioDryRun(
                                status = StatusReconciliacao.CONFIRMACAO_HUMANA,
                                origem = reg,
                                cadastrada = possivelDuplicidadeCliente.first(),
                                motivos = listOf("Ausência de identificador confiável: cliente '${reg.clienteNome}' possui viagem cadastrada na mesma data com divergência de horário ou rota. Requer confirmação humana para evitar duplicidade."),
                                pertenceAoHistorico = deveHistorizar
                            )
                        )
                    } else {
                        itens.add(
                            ItemRelatorioDryRun(
                                status = StatusReconciliacao.NOVA,
                                origem = reg,
                                pertenceAoHistorico = deveHistorizar
                            )
                        )
                    }
                }
            }
        }

        return RelatorioDryRun(itens)
    }

    /**
     * Analisa se as outras propriedades (como hora, veículo, valor, situação) diferem
     */
    private fun analisarDivergencias(
        reg: RegistroOrigem,
        correspondente: ViagemDto,
        deveHistorizar: Boolean,
        itens: MutableList<ItemRelatorioDryRun>
    ) {
        val divergencias = mutableListOf<String>()

        // 1. Verificação de horário
        if (!horaEquivalente(reg.horaSaida, correspondente.horaSaida)) {
            divergencias.add("Horario divergente: fonte='${reg.horaSaida ?: "nao informado"}' vs base='${correspondente.horaSaida ?: "nao informado"}'.")
        }

        // 2. Verificação de veículo
        val veiculoMapeado = mapearVeiculo(reg.veiculo)
        // A source vehicle that maps to INDEFINIDO (blank or unrecognized) is never reported as
        // divergent.
        if (veiculoMapeado != correspondente.veiculo && veiculoMapeado != VeiculoDto.INDEFINIDO) {
            divergencias.add("Veiculo divergente: fonte='${reg.veiculo}' vs base='${correspondente.veiculo}'.")
        }

        // 3. Verificação de valor contratual
        val valorReg = reg.valorCentavos
        val valorCorr = correspondente.valorCentavos
        // A value missing on either side is not counted as a divergence, so only two known,
        // different amounts are reported.
        if (valorReg != null && valorCorr != null && valorReg != valorCorr) {
            divergencias.add("Valor contratual divergente: fonte=$valorReg vs base=$valorCorr.")
        }

        // 4. Verificação de situação (orcamento, agendada, realizada)
        val sitReg = reg.situacao
        // A missing source situation skips this check. Otherwise the check goes through
        // situacaoCompativel's equivalence groups, not exact text.
        if (sitReg != null && !situacaoCompativel(sitReg, correspondente.situacao)) {
            divergencias.add("Situacao divergente: fonte='$sitReg' vs base='${correspondente.situacao}'.")
        }

        val justificativasFinal = mutableListOf<String>()
        justificativasFinal.addAll(divergencias)

        // Adds a warning for a present but untrusted id such as "linha_3". The warning alone does
        // not make the item ALTERADA, because the status depends only on divergencias.
        if (reg.idOrigem != null && reg.idOrigem.isNotBlank() && !ehIdentificadorConfiavel(reg.idOrigem)) {
            justificativasFinal.add("Identificador de origem ('${reg.idOrigem}') e baseado em linha ou volatil.")
        }

        if (divergencias.isNotEmpty()) {
            itens.add(
                ItemRelatorioDryRun(
                    status = StatusReconciliacao.ALTERADA,
                    origem = reg,
                    cadastrada = correspondente,
                    motivos = justificativasFinal,
                    pertenceAoHistorico = deveHistorizar
                )
            )
        } else {
            itens.add(
                ItemRelatorioDryRun(
                    status = StatusReconciliacao.INALTERADA,
                    origem = reg,
                    cadastrada = correspondente,
                    motivos = justificativasFinal,
                    pertenceAoHistorico = deveHistorizar
                )
            )
        }
    }

    /**
     * Rejects null, blank, digits only, and row labels made of linha or row plus an optional
     * separator and digits. Examples: "17" gives false, "Row-3" gives false, "linha3" gives false,
     * "NF-17" gives true.
     */
    fun ehIdentificadorConfiavel(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        val low = id.trim().lowercase()
        // Ignora números puros e prefixos de linha/indexação de linha (ex: 1, 2, linha_1, row 3, linha 4)
        if (low.matches(Regex("^\\d+$"))) return false
        if (low.matches(Regex("^(linha|row)[_\\s\\-]?\\d+$"))) return false
        return true
    }

    /**
     * Builds a lowercase key joined by underscores. For example, "05/03/2024", "08:00", "Centro",
     * "Praia", "Escola", "van" gives "2024-03-05_08:00_centro_praia_escola_van". The time is
     * neither padded nor normalized, so "8:00" and "08:00" give different keys even though
     * horaEquivalente treats them as equal.
     */
    private fun chaveNatural(r: RegistroOrigem): String {
        // The raw text fallback matters for chaveRegistro, which groups records before any date
        // validation runs.
        val dataIso = formatarDataIso(r.dataSaida) ?: r.dataSaida.trim()
        val hora = r.horaSaida?.trim() ?: ""
        val orig = r.origem.trim().lowercase()
        val dest = r.destino.trim().lowercase()
        val cliente = r.clienteNome.trim().lowercase()
        val veic = mapearVeiculo(r.veiculo).name.lowercase()
        return "${dataIso}_${hora}_${orig}_${dest}_${cliente}_${veic}"
    }

    /**
     * A trusted id gets the same "origem_" form that simular also accepts as a stored id, and the
     * comparison ignores case. Otherwise the natural key is used.
     */
    private fun chaveRegistro(r: RegistroOrigem): String {
        return if (ehIdentificadorConfiavel(r.idOrigem)) {
            "origem_${r.idOrigem!!.trim().lowercase()}"
        } else {
            chaveNatural(r)
        }
    }

    /**
     * The branches are checked in order, so combined text wins first: "onibus e van" gives AMBOS.
     * Any text containing "62" or "+" also gives AMBOS, for example "van 62". "46" and "16" only
     * count as exact values, so "van 16 lugares" gives VAN through its substring.
     */
    fun mapearVeiculo(s: String?): VeiculoDto {
        if (s.isNullOrBlank()) return VeiculoDto.INDEFINIDO
        val l = s.trim().lowercase()
        return when {
            (l.contains("onibus") || l.contains("ônibus")) && l.contains("van") -> VeiculoDto.AMBOS
            l.contains("ambos") || l.contains("62") || l.contains("+") -> VeiculoDto.AMBOS
            l.contains("onibus") || l.contains("ônibus") || l == "46" -> VeiculoDto.ONIBUS
            l.contains("van") || l == "16" -> VeiculoDto.VAN
            else -> VeiculoDto.INDEFINIDO
        }
    }

    /**
     * Substrings are tested in order. Blank or unknown text gives A_CONFERIR, for example
     * "Repassada" gives REPASSADA_PARCEIRO.
     */
    fun mapearTipoOperacao(s: String?): TipoOperacaoDto {
        if (s.isNullOrBlank()) return TipoOperacaoDto.A_CONFERIR
        val l = s.trim().lowercase()
        return when {
            l.contains("propria") || l.contains("própria") -> TipoOperacaoDto.PROPRIA
            l.contains("recebida") -> TipoOperacaoDto.RECEBIDA_PARCEIRO
            l.contains("repassada") -> TipoOperacaoDto.REPASSADA_PARCEIRO
            else -> TipoOperacaoDto.A_CONFERIR
        }
    }

    /**
     * Two situations match when they are equal after trimming and lowercasing, or when both fall
     * in the same group. For example, "Concluida" and "finalizada" give true, and "agendada" and
     * "realizada" give false. The sets hold unaccented words only, so "cotação" does not match
     * "cotacao".
     */
    private fun situacaoCompativel(sitOrigem: String, sitBase: String): Boolean {
        val s1 = sitOrigem.trim().lowercase()
        val s2 = sitBase.trim().lowercase()
        if (s1 == s2) return true
        // Mapeamento de equivalência de status para não alertar falsa divergência
        val orcamentoSet = setOf("orcamento", "cotacao")
        val agendadaSet = setOf("agendada", "confirmada")
        val realizadaSet = setOf("realizada", "concluida", "finalizada")

        return (s1 in orcamentoSet && s2 in orcamentoSet) ||
                (s1 in agendadaSet && s2 in agendadaSet) ||
                (s1 in realizadaSet && s2 in realizadaSet)
    }

    /**
     * Blank times count as absent. Two absent times are equal, and one absent time is not.
     * Left-padding to five characters makes "8:00" equal to "08:00", but "08:00:00" is longer than
     * five characters and still differs from "08:00".
     */
    private fun horaEquivalente(h1: String?, h2: String?): Boolean {
        val time1 = h1?.trim()?.ifBlank { null }
        val time2 = h2?.trim()?.ifBlank { null }
        if (time1 == null && time2 == null) return true
        if (time1 == null || time2 == null) return false
        val parte1 = time1.padStart(5, '0')
        val parte2 = time2.padStart(5, '0')
        return parte1 == parte2
    }

    /**
     * Checks the shape with a regex first, then parses strictly. A parse failure, such as day 32,
     * gives null. Single-digit forms such as "5/3/2024" match neither shape and also give null.
     * Any accepted input comes back as uuuu-MM-dd.
     */
    fun formatarDataIso(s: String): String? {
        val t = s.trim()
        return try {
            when {
                t.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> {
                    java.time.LocalDate.parse(t, dataIso).format(dataIso)
                }
                t.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) -> {
                    java.time.LocalDate.parse(t, dataBr).format(dataIso)
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Verifica se uma situacao textual e considerada concluida (encerrada)
     */
    fun ehConcluida(situacao: String?): Boolean {
        val closedSet = setOf("realizada", "concluida", "finalizada")
        return situacao?.trim()?.lowercase() in closedSet
    }

    /**
     * Extrai a data de referencia do fim do servico para verificacao do prazo de 7 dias
     */
    fun dataReferenciaEncerramento(r: RegistroOrigem): java.time.LocalDate? {
        val refStr = r.dataFimServico?.ifBlank { null } ?: r.dataRetorno?.ifBlank { null } ?: r.dataSaida
        val isoString = formatarDataIso(refStr) ?: return null
        return try {
            java.time.LocalDate.parse(isoString, dataIso)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Valida se o registro foi concluido ha mais de 7 dias em relacao a hoje
     */
    fun ehHistorico(r: RegistroOrigem, hoje: java.time.LocalDate = java.time.LocalDate.now()): Boolean {
        if (!ehConcluida(r.situacao)) return false
        val dataRef = dataReferenciaEncerramento(r) ?: return false
        val historyDeadline = dataRef.plusDays(7L)
        return hoje.isAfter(historyDeadline)
    }

    /**
     * Retorna se o registro pertence ao historico
     */
    fun pertenceAoHistorico(r: RegistroOrigem): Boolean {
        return ehConcluida(r.situacao)
    }
}
