/*
 * Turns a list of WhatsApp messages into pre-monitored negotiation records, each with financial
 * items and warnings for manual checking. processarConversas groups messages by cleaned sender
 * name and drops the user's own chats. extrairNegociacoesDeMensagens splits each contact's history
 * into blocks, one per service date found in the text. analisarNegociacaoUnica builds one record
 * per block, using substring tests on lowercase, accent-stripped text and the regex helpers below.
 * The object keeps no state between calls, and every amount is a Long in cents.
 */
package com.drasavo.gestao.domain.whatsapp

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Processador puro de texto/histórico de mensagens do WhatsApp para montar Negociações
 * Pré-monitoradas com auditoria e métricas financeiras.
 * Sem dependência de Android.
 */
object ProcessadorHistoricoWhatsApp {

    /**
     * Divide a lista de mensagens por remetente, separando contatos reais.
     */
    fun processarConversas(
        mensagens: List<MensagemWhatsApp>,
        empresaId: String
    ): List<NegociacaoWhatsApp> {
        // An empty input yields no records. A group produced by groupBy is never empty, so the
        // later call to last() on a contact's messages always has an element.
        if (mensagens.isEmpty()) return emptyList()

        // Grouping uses the cleaned sender, so "+55 (51) 99999-8888" and "(51) 99999-8888" both
        // become "51 999998888" and fall into one contact.
        val gruposPorContato = mensagens.groupBy { normalizarRemetente(it.remetente) }
        val negociacoes = mutableListOf<NegociacaoWhatsApp>()

        gruposPorContato.forEach { (contato, mensagensContato) ->
            // Filtrar contatos inválidos (Você, mensagens próprias, nomes irrelevantes)
            val contatoLower = contato.lowercase()
            // These are lowercase substring tests on the cleaned name, so a contact whose name
            // merely contains one of these markers is skipped too.
            val isSelf = contatoLower.contains("voce") || contatoLower.contains("você") || 
                         contatoLower.contains("mel tur") || contatoLower.contains("proprio")

            if (isSelf) return@forEach

            // Vamos encontrar blocos lógicos de negociações baseadas na data sugerida da viagem
            negociacoes.addAll(extrairNegociacoesDeMensagens(contato, mensagensContato, empresaId))
        }

        // Records are concatenated per contact in groupBy order, which follows each contact's
        // first appearance in the input.
        return negociacoes
    }

    private fun extrairNegociacoesDeMensagens(
        contato: String,
        mensagens: List<MensagemWhatsApp>,
        empresaId: String
    ): List<NegociacaoWhatsApp> {
        // Sorting by timestamp makes last() the newest message. It also fixes the insertion order
        // of candidate dates, and that order settles ties later.
        val mensagensOrdenadas = mensagens.sortedBy { it.dataHora }
        val resultado = mutableListOf<NegociacaoWhatsApp>()

        // Tentar identificar datas de serviço candidatas nas mensagens para agrupar cronologicamente
        val datasCandidatas = mutableSetOf<String>()
        mensagensOrdenadas.forEach { m ->
            val d = extrairDatasServico(m.texto, m.dataHora.toLocalDate())
            // Each message contributes at most one date (its first match), and the set collapses
            // repeats.
            if (d != null) datasCandidatas.add(d)
        }

        // Se não encontrarmos datas, usamos a data da última mensagem
        if (datasCandidatas.isEmpty()) {
            // With no dated message, a single record is keyed to the calendar date of the newest
            // message.
            val dataReferencia = mensagensOrdenadas.last().dataHora.toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
            // The analysis returns null when no commercial keyword appears, so a contact can
            // produce no record at all.
            analisarNegociacaoUnica(contato, mensagensOrdenadas, dataReferencia, empresaId)?.let {
                resultado.add(it)
            }
        } else {
            // Cada mensagem entra num só bloco: o da data que ela cita ou, sem data, o da data sugerida mais próxima
            val dataDaMensagem = mensagensOrdenadas.associateWith { m ->
                extrairDatasServico(m.texto, m.dataHora.toLocalDate())
                    ?: datasCandidatas.minBy { Math.abs(ChronoUnit.DAYS.between(m.dataHora.toLocalDate(), LocalDate.parse(it))) }
            }
            // Gerar uma Negociação por Data de Serviço sugerida para isolar valores e pagamentos corretamente
            datasCandidatas.forEach { dataSugerida ->
                // Selecionar mensagens dentro de um contexto estreito em torno da data (+/- 14 dias ou menção explícita à data)
                val mensagensDoBloco = mensagensOrdenadas.filter { m ->
                    val dMsg = m.dataHora.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)
                    // Se a mensagem menciona explicitamente a data ou a data sugerida possui uma proximidade lógica
                    dataDaMensagem[m] == dataSugerida && (m.texto.contains(formatarDataCurta(dataSugerida)) || m.texto.contains(dataSugerida) ||
                        Math.abs(ChronoUnit.DAYS.between(m.dataHora.toLocalDate(), java.time.LocalDate.parse(dataSugerida))) <= 14)
                }.ifEmpty { mensagensOrdenadas } // Fallback: agrupa todo o histórico na falta de indicadores precisos

                // A message is in this block only if its own date, or for an undated message the
                // nearest candidate, equals dataSugerida. It must also quote that date as dd/MM or
                // ISO, or have been sent within 14 days of it. Example: with candidates 2024-06-15
                // and 2024-07-20, an undated message sent on 2024-06-01 is 14 days from June and
                // 49 from July, so it joins June. A tie goes to the candidate inserted first,
                // since minBy keeps the first minimum. An empty block takes the whole history, so
                // those messages feed several records.
                analisarNegociacaoUnica(contato, mensagensDoBloco, dataSugerida, empresaId)?.let {
                    resultado.add(it)
                }
            }
        }
        // There is one record per candidate date that passes the keyword gate, in the order the
        // dates first appeared.
        return resultado
    }

    /**
     * Núcleo analítico: cruza as mensagens para montar a viagem, valores contratados
     * e movimentações financeiras (sinal, pagamentos, despesas de forma estrita).
     */
    private fun analisarNegociacaoUnica(
        contato: String,
        mensagens: List<MensagemWhatsApp>,
        dataServicoSugerida: String,
        empresaId: String
    ): NegociacaoWhatsApp? {
        // Sender names are joined into this text as well, so a keyword inside a name also
        // satisfies the tests below.
        val textoCompleto = mensagens.joinToString("\n") { "${it.remetente}: ${it.texto}" }
        val textoNorm = normalizar(textoCompleto)

        // Filtrar mensagens sem relação comercial ou viagem
        if (!textoNorm.contains("viagem") && !textoNorm.contains("transporte") && !textoNorm.contains("van") &&
            !textoNorm.contains("onibus") && !textoNorm.contains("micro") && !textoNorm.contains("saida") &&
            !textoNorm.contains("destino") && !textoNorm.contains("r$") && !textoNorm.contains("reais") &&
            !textoNorm.contains("orcamento") && !textoNorm.contains("cotacao") && !textoNorm.contains("valor") &&
            !textoNorm.contains("fechado") && !textoNorm.contains("comprovante")
        ) {
            // A block rejected here disappears without any warning being added.
            return null // Conversa de bom dia / prosa, sem indicativo comercial de transporte
        }

        // Extrair Itinerário inferindo cidades famosas do Sul/RS e padrões anteriores
        val (origem, destino) = extrairItinerario(mensagens)
        val veiculo = extrairVeiculo(textoNorm)

        // Indicadores de tipo de operação (EXECUTADA_PROPRIA default para conversas entre cliente e central)
        val tipoOperacao = when {
            // Phrases about receiving from a partner are tested first, so text that also mentions
            // forwarding is still RECEBIDA_PARCEIRO.
            textoNorm.contains("recebida de parceiro") || textoNorm.contains("parceiro me passou") || 
            textoNorm.contains("parceira nos passou") || textoNorm.contains("pegar essa do parceiro") -> 
                TipoOperacaoWhatsApp.RECEBIDA_PARCEIRO
            textoNorm.contains("repassar") || textoNorm.contains("terceirizar") || 
            textoNorm.contains("passar para o parceiro") || textoNorm.contains("repassada a terceiro") -> 
                TipoOperacaoWhatsApp.REPASSADA_PARCEIRO
            else -> TipoOperacaoWhatsApp.EXECUTADA_PROPRIA
        }

        // Status da conversa indicativo
        val isCancelada = textoNorm.contains("cancelar") || textoNorm.contains("cancelado") || 
                          textoNorm.contains("cancelamos") || textoNorm.contains("desistiu") || textoNorm.contains("nao vamos mais")
        
        // Cancellation outranks confirmation whatever the message order, so a block saying
        // "fechado" and later "cancelado" is "cancelada".
        val statusConversa = when {
            isCancelada -> "cancelada"
            textoNorm.contains("fechado") || textoNorm.contains("confirmado") || textoNorm.contains("pode agendar") || 
            textoNorm.contains("fechamos") || textoNorm.contains("confirmar a viagem") || textoNorm.contains("comprovante") || 
            textoNorm.contains("sinal pago") -> "confirmada"
            textoNorm.contains("orcamento") || textoNorm.contains("cotacao") || textoNorm.contains("quanto fica") -> "orcamento"
            else -> "a_conferir"
        }

        // Extrair o horário de saída mais plausível se houver
        val horaSaidaSugerida = extrairHorarioSaida(mensagens)

        // Extrair Valores
        val itensFinanceiros = mutableListOf<ItemFinanceiroWhatsApp>()
        // These warnings become pendenciasConferencia on the record.
        val avisosOperacionais = mutableListOf<String>()

        // 1. Valor contratado (receita bruta confirmada / da combinação acordada)
        val valorContratado = extrairValorContratado(mensagens)
        // Exactly one contract-level item is added. A cancelled block gets one with the found
        // value or 0, a positive value gets a confirmed-revenue item, and anything else gets a
        // pending item with value 0.
        if (isCancelada) {
            // Se cancelado, não registra receita confirmada bruta
            itensFinanceiros.add(
                ItemFinanceiroWhatsApp(
                    java.util.UUID.randomUUID().toString(),
                    CategoriaFinanceiraWhatsApp.VIAGEM_CANCELADA,
                    "Viagem cancelada pelo cliente ou parceiro",
                    valorContratado ?: 0L,
                    false,
                    EvidenciaPagamento.DECLARACAO_SEM_COMPROVANTE,
                    dataServicoSugerida,
                    "Mensagem indica cancelamento da viagem."
                )
            )
            avisosOperacionais.add("Viagem cancelada: verificar se houve retenção de sinal ou taxa de cancelamento.")
        } else if (valorContratado != null && valorContratado > 0L) {
            // The boolean argument is true only when an approximating phrase appears anywhere in
            // the block.
            itensFinanceiros.add(
                ItemFinanceiroWhatsApp(
                    java.util.UUID.randomUUID().toString(),
                    CategoriaFinanceiraWhatsApp.RECEITA_CONFIRMADA,
                    "Valor contratado para viagem $origem ➔ $destino",
                    valorContratado,
                    textoNorm.contains("em torno de") || textoNorm.contains("aproximadamente"),
                    EvidenciaPagamento.DECLARACAO_SEM_COMPROVANTE,
                    dataServicoSugerida,
                    "Valor acordado na negociação."
                )
            )
        } else {
            // This branch also covers a cancelled-free block whose contract value is null.
            avisosOperacionais.add("Valor total da negociação não encontrado ou incompleto na conversa.")
            itensFinanceiros.add(
                ItemFinanceiroWhatsApp(
                    java.util.UUID.randomUUID().toString(),
                    CategoriaFinanceiraWhatsApp.INFORMACAO_PENDENTE_CONFERENCIA,
                    "Contrato pendente de definição de valor",
                    0L,
                    true,
                    EvidenciaPagamento.NENHUMA,
                    dataServicoSugerida,
                    "Valores pendentes de conferência comercial."
                )
            )
        }

        // 2 e 3. Recebimentos confirmados (Sinal, Comprovantes, PIX) e Despesas operacionais
        var valorSinalTotal = 0L
        // valorSinalTotal collects deposits and all other confirmed payments alike, and it is
        // reported as valorTotalRecebidoCentavos.
        var valorDespesasTotal = 0L

        // Each message is judged on its own normalized text, independently of the block-level
        // gate.
        mensagens.forEach { msg ->
            val txtMsg = normalizar(msg.texto)
            
            // Verificar comprovantes / evidências robustas em anexos ou destaque
            val isAnexoComprovante = txtMsg.contains("comprovante") || (msg.nomeAnexo?.contains("pdf", ignoreCase = true) == true)
            val isPixConfirmado = txtMsg.contains("pix feito") || txtMsg.contains("pix enviado") || txtMsg.contains("chave pix") || 
                                  txtMsg.contains("transferencia realizada") || txtMsg.contains("ted realizada") || 
                                  txtMsg.contains("transferido") || txtMsg.contains("paguei") || txtMsg.contains("depositei")
            
            // Precedence is fixed: an attachment or the word "comprovante" beats PIX wording,
            // which beats other transfer wording, which beats "recibo".
            val evidencia = when {
                isAnexoComprovante -> EvidenciaPagamento.COMPROVANTE_ANEXO
                isPixConfirmado && txtMsg.contains("pix") -> EvidenciaPagamento.PIX_CONFIRMADO
                isPixConfirmado -> EvidenciaPagamento.TRANSFERENCIA_CONFIRMADA
                txtMsg.contains("recibo") -> EvidenciaPagamento.RECIBO_DECLARADO
                else -> EvidenciaPagamento.NENHUMA
            }

            // Only evidence kinds whose confiavel flag is set produce receipts. The amount is the
            // first number read from the raw message.
            if (evidencia.confiavel) {
                val valorTrecho = extrairCentavosDeTrecho(msg.texto)
                // A literal "20%" also marks the message as a deposit.
                val isSinal = txtMsg.contains("sinal") || txtMsg.contains("entrada") || txtMsg.contains("adiantamento") || txtMsg.contains("20%")
                
                if (valorTrecho != null && valorTrecho > 0L) {
                    val categoria = if (isSinal) CategoriaFinanceiraWhatsApp.SINAL_RECEBIDO else CategoriaFinanceiraWhatsApp.PAGAMENTO_RECEBIDO
                    itensFinanceiros.add(
                        ItemFinanceiroWhatsApp(
                            java.util.UUID.randomUUID().toString(),
                            categoria,
                            if (isSinal) "Sinal recebido para a viagem" else "Pagamento recebido/comprovado",
                            valorTrecho,
                            false,
                            evidencia,
                            msg.dataHora.format(DateTimeFormatter.ISO_LOCAL_DATE),
                            "[Audit: ${msg.dataHora.toLocalDate()} ${msg.remetente}] ${resumirTextoAudit(msg.texto)}"
                        )
                    )
                    valorSinalTotal += valorTrecho
                } else if (valorContratado != null && isSinal) {
                    // backup: sinal padrão de 20% informado declaradamente
                    val valor20 = Math.multiplyExact(valorContratado, 20L) / 100L
                    // When no amount can be read, the deposit is taken as 20% of the contract. For
                    // example, 135000 cents gives 135000 × 20 / 100 = 27000, with integer division
                    // truncating. multiplyExact throws ArithmeticException on overflow.
                    itensFinanceiros.add(
                        ItemFinanceiroWhatsApp(
                            java.util.UUID.randomUUID().toString(),
                            CategoriaFinanceiraWhatsApp.SINAL_RECEBIDO,
                            "Sinal de 20% declarado pago",
                            valor20,
                            false,
                            evidencia,
                            msg.dataHora.format(DateTimeFormatter.ISO_LOCAL_DATE),
                            "[Audit: ${msg.dataHora.toLocalDate()} ${msg.remetente}] ${resumirTextoAudit(msg.texto)}"
                        )
                    )
                    valorSinalTotal += valor20
                }
            }

            // Verificar pedágios, combustível, almoço motorista, estacionamento
            val isDespesa = txtMsg.contains("pedagio") || txtMsg.contains("combustivel") || txtMsg.contains("diesel") ||
                            txtMsg.contains("estacionamento") || txtMsg.contains("almoco motorista") || txtMsg.contains("hotel motorista")
            // Expense detection does not depend on payment evidence. A message that is both a
            // receipt and an expense uses the same first number for both items.
            val valorDespesaTrecho = if (isDespesa) extrairCentavosDeTrecho(msg.texto) else null
            
            if (valorDespesaTrecho != null && valorDespesaTrecho > 0L) {
                // Labels follow this order, so a message naming both toll and fuel is labelled as
                // toll.
                val despesaTxtLabel = when {
                    txtMsg.contains("pedagio") -> "Despesa com pedágio"
                    txtMsg.contains("combustivel") || txtMsg.contains("diesel") -> "Despesa com combustível"
                    txtMsg.contains("estacionamento") -> "Despesa com estacionamento"
                    else -> "Despesa operacional da viagem"
                }
                itensFinanceiros.add(
                    ItemFinanceiroWhatsApp(
                        java.util.UUID.randomUUID().toString(),
                        CategoriaFinanceiraWhatsApp.DESPESA_IDENTIFICADA,
                        despesaTxtLabel,
                        valorDespesaTrecho,
                        false,
                        EvidenciaPagamento.DECLARACAO_SEM_COMPROVANTE,
                        msg.dataHora.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        "[Audit: ${msg.dataHora.toLocalDate()}] ${resumirTextoAudit(msg.texto)}"
                    )
                )
                // The expense total is kept separately and never reduces the balance computed
                // below.
                valorDespesasTotal += valorDespesaTrecho
            }
        }

        // 4. Valor a Receber (se houver valor contratado e a viagem não foi cancelada)
        var valorAReceberTotal: Long? = null
        if (valorContratado != null && !isCancelada) {
            // Example: 135000 − 27000 leaves 108000 cents. Receipts larger than the contract clamp
            // the balance to 0.
            val saldoRestante = (valorContratado - valorSinalTotal).coerceAtLeast(0L)
            if (saldoRestante > 0L) {
                // The audit text divides by 100 with truncation, so 135050 cents is shown as "R$
                // 1350".
                itensFinanceiros.add(
                    ItemFinanceiroWhatsApp(
                        java.util.UUID.randomUUID().toString(),
                        CategoriaFinanceiraWhatsApp.VALOR_A_RECEBER,
                        "Saldo restante a receber do cliente",
                        saldoRestante,
                        false,
                        EvidenciaPagamento.NENHUMA,
                        dataServicoSugerida,
                        "Saldo pendente (Contrato: R$ ${valorContratado / 100L} - Recebido: R$ ${valorSinalTotal / 100L})"
                    )
                )
            }
            // The balance is set even when it is 0. It stays null when the contract value is
            // unknown or the trip was cancelled.
            valorAReceberTotal = saldoRestante
        }

        // Se não houve recebimento, avisar que o saldo fica 100% a receber (não houve sinal)
        if (valorSinalTotal == 0L && valorContratado != null && !isCancelada) {
            // This warning is added even when receipt evidence existed but no amount could be read
            // from it.
            avisosOperacionais.add("Nenhum comprovante de pagamento ou PIX identificado na conversa. Viagem mantida com saldo 100% a receber.")
        }

        // Campos em falta no itinerário
        if (origem.isBlank() || destino.isBlank()) {
            // The test runs on the raw values, before the "A definir" substitution below.
            avisosOperacionais.add("Itinerário incompleto ou a confirmar.")
        }

        // Chave estável de ID determinística por conteúdo (deduplicação)
        val chaveEstavel = "VEPC:$empresaId:$contato:$dataServicoSugerida:$origem:$destino"
        // nameUUIDFromBytes gives a name-based UUID, so the same key always gives the same id. The
        // key holds the raw origem and destino, so any change in itinerary extraction or in the
        // date changes the id. Item ids are random on every run.
        val stableId = java.util.UUID.nameUUIDFromBytes(chaveEstavel.toByteArray()).toString()

        // Return date and return time are always null in records built here.
        return NegociacaoWhatsApp(
            id = stableId,
            clienteNome = contato,
            clienteTelefone = extrairTelefone(contato),
            dataServico = dataServicoSugerida,
            horaSaida = horaSaidaSugerida,
            dataRetorno = null,
            horaRetorno = null,
            origem = origem.ifBlank { "A definir" },
            destino = destino.ifBlank { "A definir" },
            veiculo = veiculo,
            tipoOperacao = tipoOperacao,
            situacaoViagem = statusConversa,
            itensFinanceiros = itensFinanceiros,
            valorTotalContratoCentavos = valorContratado,
            valorTotalRecebidoCentavos = valorSinalTotal,
            saldoAReceberCentavos = valorAReceberTotal,
            despesasTotalCentavos = valorDespesasTotal,
            pendenciasConferencia = avisosOperacionais,
            hashDeduplicacao = chaveEstavel
        )
    }

    // --- Helpers de Extração Deterministica ---

    private fun normalizar(texto: String): String {
        // Lowercases the text, decomposes it to NFD and strips the combining marks, so "Ônibus às
        // 7h" becomes "onibus as 7h".
        return Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .trim()
    }

    private fun normalizarRemetente(remetente: String): String {
        // Removes "+55" anywhere in the name, then keeps only letters (including the listed
        // accented ones), digits and whitespace. A name with nothing left becomes "Contato
        // WhatsApp".
        return remetente.trim().replace("+55", "").replace(Regex("[^a-zA-Z0-9áéíóúÁÉÍÓÚâêôÂÊÔãõÃÕçÇ\\s]"), "").trim().ifBlank { "Contato WhatsApp" }
    }

    private fun extrairTelefone(contato: String): String? {
        val digitos = contato.filter { it.isDigit() }
        // A cleaned name like "51 999998888" yields "51999998888" (11 digits). A name with no
        // digits, or with more than 14, yields null.
        return if (digitos.length in 8..14) digitos else null
    }

    private fun extrairItinerario(mensagens: List<MensagemWhatsApp>): Pair<String, String> {
        // List order matters for the fallback scan below: cities are tried in this order, not in
        // the order they appear in the text.
        val cidadesConhecidas = listOf(
            "Gramado", "Canela", "Porto Alegre", "Bento Gonçalves", "Caxias do Sul", 
            "Florianópolis", "Curitiba", "Balneário Camboriú", "Garibaldi", "Torres",
            "Capão da Canoa", "Tramandaí", "Pelotas", "Santa Maria", "Novo Hamburgo",
            "São Leopoldo", "Passo Fundo", "Foz do Iguaçu", "Erechim", "Lajeado"
        )

        var foundOrigem = ""
        var foundDestino = ""

        // Messages are scanned in the order given, which is chronological when called from
        // analisarNegociacaoUnica.
        for (msg in mensagens) {
            val t = normalizar(msg.texto)
            
            // 0. Tentar regex explícito "viagem de X para Y", "de X até Y"
            val regexEntreCidades = Regex("\\b(?:de|saindo de)\\s+([a-zA-Záéíóúãõç\\s]+?)\\s+(?:para|ate|pra)\\s+([a-zA-Záéíóúãõç\\s]+)")
            // The text is already normalized, so the accented letters in the class never occur.
            // The origin group is lazy, and the destination runs until a non-letter character.
            // Example: "viagem de gramado para porto alegre amanha" gives "gramado" and "porto
            // alegre amanha".
            val matchEntre = regexEntreCidades.find(t)
            if (matchEntre != null) {
                val posOrigem = matchEntre.groupValues[1].trim()
                // The destination is snapped to a known city when it equals the city or starts
                // with it plus a space. In the example this turns "porto alegre amanha" into
                // "porto alegre".
                val posDestino = matchEntre.groupValues[2].trim().let { d ->
                    cidadesConhecidas.map { normalizar(it) }.firstOrNull { d == it || d.startsWith("$it ") } ?: d
                }
                // When either side falls outside 3 to 30 characters, this message falls through to
                // the city scan.
                if (posOrigem.length in 3..30 && posDestino.length in 3..30) {
                    foundOrigem = formatarCapitalizado(posOrigem)
                    foundDestino = formatarCapitalizado(posDestino)
                    // The first accepted phrase ends the search and overwrites anything set by
                    // city scans of earlier messages.
                    break
                }
            }

            // The first known city found becomes the destination, and the next different one
            // becomes the origin. These values accumulate across messages and keep the accents of
            // the list, while regex results come out unaccented.
            cidadesConhecidas.forEach { cid ->
                if (t.contains(normalizar(cid))) {
                    if (foundDestino.isBlank()) {
                        foundDestino = cid
                    } else if (foundOrigem.isBlank() && foundDestino != cid) {
                        foundOrigem = cid
                    }
                }
            }
        }

        // Either value may be empty. The caller turns an empty value into a warning and "A
        // definir".
        return Pair(foundOrigem.ifBlank { "" }, foundDestino.ifBlank { "" })
    }

    private fun extrairVeiculo(textoNorm: String): String {
        return when {
            // The branches are tested in priority order: micro, then bus, then van, then car. A
            // text mentioning both a van and a bus reports "onibus".
            textoNorm.contains("micro") || textoNorm.contains("micro-onibus") -> "micro"
            // "bus" counts only as a whole word, but "onibus" is a plain substring test.
            textoNorm.contains("onibus") || Regex("\\bbus\\b").containsMatchIn(textoNorm) -> "onibus"
            textoNorm.contains("van") -> "van"
            textoNorm.contains("executivo") || textoNorm.contains("carro") -> "carro"
            else -> "a_definir"
        }
    }

    private fun extrairHorarioSaida(mensagens: List<MensagemWhatsApp>): String {
        // After normalization "às" is already "as", so that alternative never matches. The
        // keywords have no word boundary before them.
        val regexHora = Regex("(?:saida|partida|as|às|embarque)\\s*(\\d{1,2})(?:[:hH](\\d{2})?|\\s*horas?)?")
        // The first message with a valid time wins, and only the first regex match in each message
        // is checked.
        mensagens.forEach { msg ->
            val matchHora = regexHora.find(normalizar(msg.texto))
            if (matchHora != null) {
                val h = matchHora.groupValues[1].toIntOrNull()
                val m = matchHora.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
                if (h != null && h in 0..23 && m in 0..59) {
                    // Example: "saida as 7h30" fails at "saida" but matches at "as", giving
                    // "07:30". "embarque 19 horas" gives "19:00".
                    return String.format("%02d:%02d", h, m)
                }
            }
        }
        // When no message gives a valid time, the fixed default is 08:00.
        return "08:00"
    }

    /**
     * Busca padrões como "15/06", "dia 20/05", "26/07/2026".
     */
    private fun extrairDatasServico(texto: String, dataMensagem: LocalDate): String? {
        val regexDiaMes = Regex("(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?")
        // This searches the raw text and takes only the first dd/MM match, which may be any
        // slash-separated number pair.
        val matchDiaMes = regexDiaMes.find(texto)
        if (matchDiaMes != null) {
            val d = matchDiaMes.groupValues[1].toIntOrNull() ?: return null
            val m = matchDiaMes.groupValues[2].toIntOrNull() ?: return null
            val yStr = matchDiaMes.groupValues.getOrNull(3)
            val y = if (yStr.isNullOrBlank()) dataMensagem.year else {
                val yVal = yStr.toIntOrNull() ?: dataMensagem.year
                // Two-digit years get 2000 added, so "26/07/26" becomes 2026-07-26. A missing year
                // comes from the message date.
                if (yVal < 100) yVal + 2000 else yVal
            }
            // An impossible date such as 31/02 returns null, and the "dia" pattern is then not
            // tried.
            return try {
                LocalDate.of(y, m, d).format(DateTimeFormatter.ISO_LOCAL_DATE)
            } catch (e: Throwable) {
                null
            }
        }

        // Menção textual "dia 21" (assumindo o mês da mensagem)
        val regexDiaExtenso = Regex("(?:dia|o dia)\\s*(\\d{1,2})\\b")
        val matchDiaExtenso = regexDiaExtenso.find(normalizar(texto))
        if (matchDiaExtenso != null) {
            val d = matchDiaExtenso.groupValues[1].toIntOrNull()
            if (d != null && d in 1..31) {
                // Usa o ano e o mês da mensagem
                return try {
                    // Example: "dia 21" in a message sent on 2024-05-03 gives 2024-05-21. A day
                    // the month lacks, such as 31 in June, gives null.
                    LocalDate.of(dataMensagem.year, dataMensagem.monthValue, d).format(DateTimeFormatter.ISO_LOCAL_DATE)
                } catch (e: Throwable) { null }
            }
        }
        return null
    }

    /**
     * Extrai preço contratado em formato de moeda brasileira: "Total do serviço R$ 1.350,00".
     */
    private fun extrairValorContratado(mensagens: List<MensagemWhatsApp>): Long? {
        // Preço após uma palavra de negociação ou "R$": datas e telefones soltos não contam
        val regexValor = Regex("(?:(?:valor|preco|fechado por|total|fica em|orcamento|cotacao)\\s*(?:r\\$|reais)?|r\\$|reais)\\s*(\\d{1,3}(?:\\.\\d{3})+|\\d{3,5})(?:,(\\d{1,2}))?", RegexOption.IGNORE_CASE)
        
        // Buscar primeiro nas mensagens mais recentes
        val mensagensReversas = mensagens.reversed()
        // Newest messages are checked first, and only the first regex match in each message is
        // considered.
        mensagensReversas.forEach { msg ->
            val matchValor = regexValor.find(normalizar(msg.texto))
            // Example: "Total do serviço R$ 1.350,00" normalizes to "total do servico r$
            // 1.350,00". "total" is not followed by digits, so the match starts at "r$", giving
            // 1.350 and 00.
            if (matchValor != null) {
                val reaisStr = matchValor.groupValues[1].replace(".", "")
                val centavosStr = matchValor.groupValues.getOrNull(2) ?: ""
                val valReais = reaisStr.toLongOrNull() ?: return@forEach
                // The cents are padded to two digits, so "1.350,5" gives 1350 reais and 50 cents,
                // which is 135050.
                val valCents = centavosStr.padEnd(2, '0').take(2).toLongOrNull() ?: 0L
                // Apenas valores realistas de viagem (>= R$ 100,00)
                if (valReais >= 100L) {
                    // Values under 100 reais skip to older messages. addExact and multiplyExact
                    // throw ArithmeticException on overflow.
                    return Math.addExact(Math.multiplyExact(valReais, 100L), valCents)
                }
            }
        }
        // A null here sends analisarNegociacaoUnica into the pending-value branch.
        return null
    }

    private fun extrairCentavosDeTrecho(texto: String): Long? {
        // The currency prefix is optional, so this takes the first 2–5 digit number or dot-grouped
        // number that is neither a percentage, part of a longer number, nor part of a date or clock time. For example, "paguei 1.200" gives 120000 cents.
        val regex = Regex("(?:r\\$|reais)?\\s*(?<![\\d/:h])(\\d{1,3}(?:\\.\\d{3})+|\\d{2,5})(?:,(\\d{1,2}))?(?![\\d%/:h])(?!\\s*%)", RegexOption.IGNORE_CASE)
        // Unlike extrairValorContratado, there is no minimum and no need for a keyword, and the
        // raw, non-normalized text is searched.
        val match = regex.find(texto) ?: return null
        val reaisStr = match.groupValues[1].replace(".", "")
        val centavosStr = match.groupValues.getOrNull(2) ?: ""
        val valReais = reaisStr.toLongOrNull() ?: return null
        val valCents = centavosStr.padEnd(2, '0').take(2).toLongOrNull() ?: 0L
        // The result is reais × 100 plus cents. Both Math calls throw ArithmeticException on
        // overflow.
        return Math.addExact(Math.multiplyExact(valReais, 100L), valCents)
    }

    private fun formatarCapitalizado(texto: String): String {
        // Listed connecting words stay lowercase, so "caxias do sul" becomes "Caxias do Sul".
        val preposicoes = setOf("de", "da", "do", "das", "dos", "e")
        // Only the first character of each word is uppercased. The rest of the word is kept as
        // written.
        return texto.split("\\s+".toRegex()).filter { it.isNotBlank() }.joinToString(" ") { p ->
            val pLower = p.lowercase()
            if (preposicoes.contains(pLower)) pLower
            else p.replaceFirstChar { it.uppercase() }
        }
    }

    private fun formatarDataCurta(dataIso: String): String {
        // A string that is not a valid ISO date is returned unchanged.
        val d = runCatching { java.time.LocalDate.parse(dataIso) }.getOrNull() ?: return dataIso
        // "2024-06-15" becomes "15/06", so a message that writes "15/6" does not count as quoting
        // that date.
        return String.format("%02d/%02d", d.dayOfMonth, d.monthValue)
    }

    private fun resumirTextoAudit(texto: String): String {
        val t = texto.replace("\n", " ").trim()
        // Newlines become spaces. Texts longer than 80 characters are cut to 77 characters plus
        // "...", exactly 80 in all.
        return if (t.length > 80) t.take(77) + "..." else t
    }
}
