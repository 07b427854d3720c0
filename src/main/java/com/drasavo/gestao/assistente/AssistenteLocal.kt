/*
 * Answers short Portuguese questions about trips and finances from data handed in by the caller,
 * and runs a step-by-step dialogue that builds a local trip draft. responder normalizes the
 * message (lowercase, accents stripped) and tests it against an ordered chain of keyword branches.
 * The first branch that matches builds the reply, so moving a branch changes which questions it
 * captures. While a SessaoCadastro is passed in, every message goes to continuarCadastro instead,
 * and each reply carries the session for the next step. Replies may also carry a
 * ContextoConversaAssistente with the last trip id and date, which later calls read through
 * contextoConversa to resolve follow-ups.
 */
package com.drasavo.gestao.assistente

import com.drasavo.gestao.domain.AgendaRegras
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import java.math.BigDecimal
import java.text.Normalizer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/** Assistente local determinístico: não chama IA e não inventa valores operacionais. */
object AssistenteLocal {
    /**
     * Strict resolving rejects impossible dates such as 31/02/2026 instead of adjusting them.
     * Under STRICT the year must be written as uuuu, because yyyy is year-of-era and would need an
     * era to resolve.
     */
    private val dataBr: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
    /**
     * Default zone for every hoje parameter, so "today" follows the São Paulo calendar day rather
     * than the device default.
     */
    private val fuso = ZoneId.of("America/Sao_Paulo")
    /**
     * Keys are unaccented ("marco") because lookups run on text passed through normalizar. Each
     * month has its full name and a three-letter abbreviation, matching the alternatives of the
     * month regex in extrairPeriodoMensal.
     */
    private val MAPA_MESES_PT = mapOf(
        "janeiro" to 1, "jan" to 1,
        "fevereiro" to 2, "fev" to 2,
        "marco" to 3, "mar" to 3,
        "abril" to 4, "abr" to 4,
        "maio" to 5, "mai" to 5,
        "junho" to 6, "jun" to 6,
        "julho" to 7, "jul" to 7,
        "agosto" to 8, "ago" to 8,
        "setembro" to 9, "set" to 9,
        "outubro" to 10, "out" to 10,
        "novembro" to 11, "nov" to 11,
        "dezembro" to 12, "dez" to 12
    )
    /**
     * Accented names used only for display; for example, 3 becomes "março" in "março/2026".
     */
    private val NOMES_MESES_EXIBICAO = mapOf(
        1 to "janeiro", 2 to "fevereiro", 3 to "março", 4 to "abril",
        5 to "maio", 6 to "junho", 7 to "julho", 8 to "agosto",
        9 to "setembro", 10 to "outubro", 11 to "novembro", 12 to "dezembro"
    )
    /**
     * Only trips whose situation is in this set count toward contracted billing in
     * responderFinanceiroPorPeriodo; any other situation is skipped.
     */
    private val SITUACOES_CONFIRMADAS_FINANCEIRO = setOf("agendada", "confirmada", "realizada", "concluida", "finalizada")

    /**
     * Normalizes its own input, so raw or normalized text both work. The \b anchors make each
     * alternative match only as a whole word or phrase, as in "ja fiz".
     */
    fun ehConsultaHistorica(texto: String): Boolean = normalizar(texto).contains(
        Regex("\\b(historico|realizei|realizou|realizamos|realizaram|realizada|realizadas|realizado|realizados|conclui|concluida|concluidas|finalizada|finalizadas|ja fiz|ja fez|ja fizemos)\\b")
    )
    /**
     * Unlike ehConsultaHistorica, this does not normalize, so callers must pass text already run
     * through normalizar. Matches are whole words only.
     */
    fun ehPerguntaFinanceira(comandoNormalizado: String): Boolean =
        comandoNormalizado.contains(
            Regex("\\b(financeiro|financ|receber|recebi|recebido|recebimento|recebimentos|receita|receitas|saldo|sinal|sinais|faturamento|faturei|faturado|contratado|contratos|despesa|despesas|gasto|gastos|gastei|custo|custos|estorno|estornos|caixa|lucro)\\b")
        )

    /**
     * Extrai o período (ano, mês) de uma mensagem normalizada em PT-BR.
     * Aceita: "maio de 2026", "maio/2026", "05/2026", "2026-05", "este mês", "mês passado".
     */
    fun extrairPeriodoMensal(comandoNormalizado: String, hoje: LocalDate = LocalDate.now(fuso)): Pair<Int, Int>? {
        // Relative phrases are checked first and win over any month name or number in the same
        // message; "este mes" returns today's year and month.
        if (comandoNormalizado.contains(Regex("\\b(este\\s+mes|neste\\s+mes|mes\\s+atual|deste\\s+mes)\\b"))) {
            return hoje.year to hoje.monthValue
        }
        // minusMonths crosses year boundaries: with hoje 2026-01-15 this yields (2025, 12).
        if (comandoNormalizado.contains(Regex("\\b(mes\\s+passado|ultimo\\s+mes|mes\\s+anterior)\\b"))) {
            val mesAnterior = hoje.minusMonths(1)
            return mesAnterior.year to mesAnterior.monthValue
        }
        // Matches a month name optionally followed by "de", "/" or "-" and a 2–4 digit year. Only
        // the first month word in the text is considered.
        Regex("\\b(janeiro|jan|fevereiro|fev|marco|mar|abril|abr|maio|mai|junho|jun|julho|jul|agosto|ago|setembro|set|outubro|out|novembro|nov|dezembro|dez)(?:\\s*(?:de|\\/|\\-)\\s*(\\d{2,4}))?\\b")
            .find(comandoNormalizado)?.let { resultado ->
                val mes = MAPA_MESES_PT[resultado.groupValues[1]] ?: return@let
                // Group 2 is empty when no year followed the month name.
                val anoTxt = resultado.groupValues[2]
                val ano = when {
                    anoTxt.isEmpty() -> hoje.year
                    // Two-digit years take the current century: with hoje in 2026, "maio/27" gives
                    // 2027. A three-digit year makes the whole function return null instead of
                    // trying the other patterns.
                    anoTxt.length == 2 -> ((hoje.year / 100) * 100) + (anoTxt.toIntOrNull() ?: return null)
                    anoTxt.length == 4 -> anoTxt.toIntOrNull() ?: return null
                    else -> return null
                }
                // Years outside 1970..2100 do not return here. Execution continues to the numeric
                // patterns, which may still find a period.
                if (ano in 1970..2100) return ano to mes
            }
        // Matches MM/yyyy or MM-yyyy. Because find searches anywhere, a full date like
        // "10/05/2026" also matches through its "05/2026" part and yields (2026, 5).
        Regex("\\b(0?[1-9]|1[0-2])[\\/\\-](\\d{4})\\b").find(comandoNormalizado)?.let { resultado ->
            val mes = resultado.groupValues[1].toIntOrNull() ?: return null
            val ano = resultado.groupValues[2].toIntOrNull() ?: return null
            if (ano in 1970..2100) return ano to mes
        }
        // Matches yyyy-MM, which also catches the start of an ISO date: "2026-05-10" yields (2026,
        // 5). Unlike the patterns above, an out-of-range year here ends with null.
        Regex("\\b(\\d{4})[\\/\\-](0?[1-9]|1[0-2])\\b").find(comandoNormalizado)?.let { resultado ->
            val ano = resultado.groupValues[1].toIntOrNull() ?: return null
            val mes = resultado.groupValues[2].toIntOrNull() ?: return null
            if (ano !in 1970..2100) return null
            return ano to mes
        }
        // Null means no period was named; callers then fall back to other date rules or to the
        // current month.
        return null
    }

    /**
     * Routes one message to a single reply. The order is: empty text, cancel, open draft session,
     * start of a new draft, then the numbered query branches, where the first match returns. Many
     * branches return a ContextoConversaAssistente holding a trip id and a date string; a later
     * call can pass it back so that questions like "e o valor" or "quantos passageiros" refer to
     * that trip.
     */
    fun responder(
        mensagem: String,
        sessao: SessaoCadastro?,
        viagens: List<ViagemParaConsulta>,
        hoje: LocalDate = LocalDate.now(fuso),
        financeiro: FinanceiroParaConsulta? = null,
        contextoConversa: ContextoConversaAssistente? = null
    ): RespostaAssistente {
        // Caps the input at 500 characters. texto keeps case and accents for the date extractor
        // and corresponde, while comando is the normalized form used by every keyword test.
        val texto = mensagem.trim().take(500)
        val comando = normalizar(texto)
        // Context from an earlier reply. Both values may be null, and each branch chooses its own
        // fallback.
        val ultimaViagemId = contextoConversa?.ultimaViagemId
        val ultimaDataIso = contextoConversa?.ultimaDataIso

        // Passes the incoming session back unchanged, so an empty message does not lose a draft in
        // progress.
        if (comando.isBlank()) return RespostaAssistente("Escreva uma pergunta ou toque no microfone.", sessao)

        // Checked before the session test, so "cancelar" ends a draft at any step. The reply
        // carries neither a session nor a draft.
        if (comando in setOf("cancelar", "sair do cadastro")) {
            return RespostaAssistente("Cadastro interrompido. Nenhum rascunho foi salvo.")
        }

        // With an open session, every message is read as the answer to the current draft step.
        // Queries are not handled until the draft is handed over or cancelled.
        if (sessao != null) return continuarCadastro(texto, comando, sessao, viagens)

        // These are substring tests, so "quero agendar viagem amanhã" also starts a draft. The new
        // session begins at Etapa.CLIENTE with the default draft of SessaoCadastro.
        if (comando.contains("nova viagem") || comando.contains("cadastrar viagem") || comando.contains("registrar viagem") || comando.contains("agendar viagem")) {
            return RespostaAssistente(
                "Vamos registrar um RASCUNHO LOCAL, sem confirmar reserva. Qual é o nome do cliente?",
                sessao = SessaoCadastro(Etapa.CLIENTE)
            )
        }

        // Drops cancelled trips, comparing the situation after trim and lowercase. Most branches
        // work on this list, but some below filter the full viagens list themselves.
        val viagensAtivas = viagens.filterNot { it.situacao.trim().lowercase() in setOf("cancelada", "cancelado") }

        // 1) SAUDAÇÕES
        val ehSaudacao = comando.contains(Regex("^(ola|oi|bom\\s+dia|boa\\s+tarde|boa\\s+noite|opa|e\\s+ai|alo)\\b"))
        // The pattern is anchored at the start of the message, so "oi, quais viagens..." is
        // answered only as a greeting.
        if (ehSaudacao) {
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so 1..5 selects weekdays.
            val diaSemana = hoje.dayOfWeek.value
            val saudacaoComum = if (diaSemana in 1..5) {
                "Olá! Estou à disposição para consultar as viagens e o financeiro da sua empresa."
            } else {
                "Olá! Bom fim de semana! Como posso ajudar com as viagens da sua empresa hoje?"
            }
            return RespostaAssistente("$saudacaoComum\nVocê pode me perguntar sobre a situação das viagens, próximas saídas, veículos ocupados ou pendências de conferência.")
        }

        // 1.5) VALORES DETALHADOS A PARTIR DO CONTEXTO
        if (comando.contains(Regex("\\b(e\\s+o\\s+valor|qual\\s+o\\s+valor|quanto\\s+custa|quanto\\s+deu|valor\\s+dela|valor\\s+dessa)\\b")) && ultimaViagemId != null) {
            // This follow-up only runs when the context names a trip. If that trip is no longer
            // among the active ones, the message falls through to the later branches.
            val viagem = viagensAtivas.firstOrNull { it.id == ultimaViagemId }
            if (viagem != null) {
                // The profile is read from financeiro, so the refusal applies whenever a
                // financeiro object is supplied; a restricted profile gets the refusal before any
                // value is shown.
                financeiro?.let { acessoRestritoAValores(it.perfilUsuario) }?.let { return it }
                // valorCentavos is in centavos, so emReais shows 150000 as 1.500,00 reais.
                val valorTexto = viagem.valorCentavos?.let(::emReais) ?: "valor não informado"
                val resposta = "O valor contratado da viagem de ${viagem.cliente} (${viagem.origem} → ${viagem.destino}) é $valorTexto."
                // Returns the incoming context unchanged, so further follow-ups keep pointing at
                // the same trip.
                return RespostaAssistente(resposta, contextoAtualizado = contextoConversa)
            }
        }

        // 2) SITUAÇÃO GERAL DAS VIAGENS
        val consultaGeral = comando.contains(
            Regex("\\b(como\\s+(?:estao|esta)|qual\\s+a\\s+situacao|situacao\\s+das\\s+minhas\\s+viagens|situacao\\s+geral|resumo\\s+das\\s+viagens|panorama\\s+das\\s+viagens|minhas\\s+viagens|todas\\s+as\\s+viagens|informacoes\\s+das\\s+viagens|como\\s+estao\\s+as\\s+coisas|resumo\\s+geral|status\\s+das\\s+viagens|andamento\\s+das\\s+viagens|noticias\\s+das\\s+viagens)\\b")
        )
        // Besides the regex, loose combinations such as "situacao" plus "viagen" also select this
        // branch. "viagen" occurs inside "viagens" but not inside "viagem".
        if (consultaGeral || (comando.contains("situacao") && comando.contains("viagen")) || (comando.contains("saber") && comando.contains("viagen") && (comando.contains("como") || comando.contains("situacao") || comando.contains("status")))) {
            if (viagensAtivas.isEmpty()) {
                return RespostaAssistente("No momento não há viagens ativas registradas neste aparelho.")
            }
            // A trip with no parseable date still counts as a future confirmed one: dataOuNulo
            // gives null, and null?.isBefore(...) != true is true.
            val confirmadas = viagensAtivas.filter {
                it.situacao.trim().lowercase() in setOf("confirmada", "agendada", "confirmado") && dataOuNulo(it.data)?.isBefore(hoje) != true
            }
            // The buckets overlap. A confirmed trip without a time counts both here and in
            // confirmadas, so the three counts need not add up to the total.
            val pendentes = viagensAtivas.filter {
                (it.situacao.trim().lowercase() in setOf("rascunho", "a_conferir")) ||
                it.pendencias.isNotEmpty() || it.hora.isNullOrBlank()
            }
            // Whether a situation counts as concluded is decided by AgendaRegras.ehConcluida.
            val realizadasConcluidas = viagensAtivas.filter { AgendaRegras.ehConcluida(it.situacao) }

            // Picks the earliest trip dated today or later that is not concluded. compareBy orders
            // by date, then by the hora string; "HH:MM" strings sort in time order ("07:30" before
            // "10:00"), and a missing hour sorts as empty, ahead of any set hour.
            val proximaViagem = viagensAtivas
                .filter { !AgendaRegras.ehConcluida(it.situacao) && dataOuNulo(it.data)?.let { d -> !d.isBefore(hoje) } == true }
                .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
                .firstOrNull()

            var infoProxima = ""
            if (proximaViagem != null) {
                // Falls back to the raw stored string when the date cannot be parsed.
                val dataF = dataOuNulo(proximaViagem.data)?.format(dataBr) ?: proximaViagem.data
                infoProxima = "\n\nPróxima viagem:\n• ${proximaViagem.cliente}: ${proximaViagem.origem} → ${proximaViagem.destino} em $dataF às ${proximaViagem.hora ?: "horário a conferir"} (${proximaViagem.situacao})."
            }

            val resposta = "Situação atual das suas viagens (${viagensAtivas.size} no total):\n" +
                "• Confirmadas futuras: ${confirmadas.size}\n" +
                "• Pendentes de conferência ou rascunho: ${pendentes.size}\n" +
                "• Realizadas / concluídas: ${realizadasConcluidas.size}" + infoProxima
            // With no upcoming trip, the previous context is kept rather than cleared.
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(
                ultimaViagemId = proximaViagem?.id ?: ultimaViagemId,
                ultimaDataIso = proximaViagem?.data ?: ultimaDataIso
            ))
        }

        // 3) HORÁRIO DE SAÍDA PENDENTE
        if (comando.contains(Regex("\\b(sem\\s+horario|sem\\s+hora|falta\\s+horario|horario\\s+pendente|horario\\s+a\\s+conferir)\\b"))) {
            // Keeps non-concluded active trips with a blank or missing hora, earliest date first.
            // Trips whose date cannot be parsed sort before dated ones, because compareBy places
            // null first.
            val resultado = viagensAtivas
                .filter { !AgendaRegras.ehConcluida(it.situacao) }
                .filter { it.hora.isNullOrBlank() }
                .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            // Only the first 10 trips are listed, but the count covers all of them.
            val resposta = if (resultado.isEmpty()) {
                "Nenhuma viagem ativa está sem horário de saída. Todas possuem horário informado."
            } else {
                "Encontrei ${resultado.size} viagem(ns) sem horário de saída informado:\n\n" + formatarLista(resultado.take(10)) + "\n\nAbra a viagem na Agenda para preencher o horário de saída."
            }
            return RespostaAssistente(resposta)
        }

        // 4) PASSAGEIROS E LOTAÇÃO DO VEÍCULO
        if (comando.contains(Regex("\\b(quantos\\s+passageiros|numero\\s+de\\s+passageiros|qtd\\s+de\\s+passageiros|passageiros\\s+vao|passageiros\\s+nessa|passageiros\\s+nesta|lotacao)\\b"))) {
            // A trip named in the question is the strongest target; the when below sets the order
            // of fallbacks.
            val encontradas = buscarPorClienteOuLocal(comando, viagensAtivas)
            // An explicit day in the message wins over the date kept in the context.
            val diaMencionado = extrairDiaUnicoDaFrase(comando, texto, hoje) ?: ultimaDataIso?.let(::dataOuNulo)

            // Fallback order: exactly one trip matched by name or place, then the context trip id,
            // then a trip on the mentioned day, then the next upcoming trip. When a context id
            // exists but is not among the active trips, the result is null and the later cases are
            // not tried.
            val viagemAlvo = when {
                encontradas.size == 1 -> encontradas.single()
                ultimaViagemId != null -> viagensAtivas.firstOrNull { it.id == ultimaViagemId }
                diaMencionado != null -> viagensAtivas.firstOrNull { dataOuNulo(it.data) == diaMencionado }
                else -> viagensAtivas.filter { !AgendaRegras.ehConcluida(it.situacao) && dataOuNulo(it.data)?.let { d -> !d.isBefore(hoje) } == true }.minWithOrNull(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            }

            if (viagemAlvo != null) {
                val d = dataOuNulo(viagemAlvo.data)?.format(dataBr) ?: viagemAlvo.data
                // A registered capacity wins. Otherwise it is guessed from the vehicle text:
                // "ambos" gives 46 + 16 = 62, a bus gives 46 and a van gives 16. "ambos" is tested
                // first, before the single types.
                val capacidadeLimite = viagemAlvo.capacidadeLugares ?: when {
                    viagemAlvo.veiculo.lowercase().contains("ambos") -> 46 + 16
                    viagemAlvo.veiculo.lowercase().contains("onibus") || viagemAlvo.veiculo.lowercase().contains("ônibus") -> 46
                    viagemAlvo.veiculo.lowercase().contains("van") -> 16
                    else -> null
                }

                // Example: 50 passengers on a trip whose vehicle reads "Ônibus" and has no
                // capacidadeLugares gives a limit of 46, so the warning is added. 40 passengers
                // would only show the capacity note.
                val alerta = if (viagemAlvo.passageiros != null && capacidadeLimite != null && viagemAlvo.passageiros > capacidadeLimite) {
                    " (ATENÇÃO: excede os $capacidadeLimite lugares do veículo ${viagemAlvo.veiculo}!)"
                } else {
                    capacidadeLimite?.let { " (capacidade do veículo: $it lugares)" } ?: ""
                }

                // Zero or negative counts are treated as not filled in, the same as null.
                if (viagemAlvo.passageiros == null || viagemAlvo.passageiros <= 0) {
                    val resposta = "A quantidade exata de passageiros ainda não foi preenchida na ficha da viagem de ${viagemAlvo.cliente} (${viagemAlvo.origem} → ${viagemAlvo.destino} em $d)." +
                        (if (capacidadeLimite != null) " O veículo registrado (${viagemAlvo.veiculo}) comporta até $capacidadeLimite lugares." else "")
                    // The context now points at the trip answered, so a following "e o valor"
                    // refers to it.
                    return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(viagemAlvo.id, viagemAlvo.data))
                }

                val respostaS = "Foram informados ${viagemAlvo.passageiros} passageiros para a viagem de ${viagemAlvo.cliente} (${viagemAlvo.origem} → ${viagemAlvo.destino} em $d)$alerta."
                return RespostaAssistente(respostaS, contextoAtualizado = ContextoConversaAssistente(viagemAlvo.id, viagemAlvo.data))
            } else {
                return RespostaAssistente("Não encontrei uma viagem específica para informar os passageiros. Diga o nome do cliente ou a data da viagem.")
            }
        }

        // 5) CONSULTA DE CONFIRMADAS
        if (comando.contains(Regex("\\b(quais\\s+viagens\\s+estao\\s+confirmadas|viagens\\s+confirmadas|mostrar\\s+confirmadas|listar\\s+confirmadas|estao\\s+confirmadas)\\b"))) {
            // Keeps trips whose situation is literally confirmed or scheduled, then drops any that
            // ehConcluida reports as concluded. Past dates are not excluded.
            val resultado = viagensAtivas
                .filter { it.situacao.trim().lowercase() in setOf("confirmada", "agendada", "confirmado") && !AgendaRegras.ehConcluida(it.situacao) }
                .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            val resposta = if (resultado.isEmpty()) {
                "Não há viagens com status confirmada no momento nos registros deste aparelho."
            } else {
                "Você possui ${resultado.size} viagem(ns) confirmada(s):\n\n" + formatarLista(resultado.take(8)) + (if (resultado.size > 8) "\n\nMostrando as 8 primeiras. Abra a Agenda e toque no filtro 'Confirmadas' para ver todas." else "")
            }
            // The context goes to the earliest listed trip, or is null when nothing was found.
            return RespostaAssistente(resposta, contextoAtualizado = if (resultado.isEmpty()) null else ContextoConversaAssistente(resultado.first().id, resultado.first().data))
        }

        // 6) O QUE TENHO PARA CONFERIR / PENDÊNCIAS
        if (comando.contains("pendenc") || comando.contains("pendente") || comando.contains("faltando") ||
            comando.contains("falta conferir") || comando.contains("preciso conferir") || comando.contains("revisar")
        ) {
            // Unlike branch 2, this excludes concluded trips and also treats a missing return date
            // as pending.
            val pendentes = viagensAtivas.filter { viagem ->
                if (AgendaRegras.ehConcluida(viagem.situacao)) false
                else {
                    val status = viagem.situacao.trim().lowercase()
                    status in setOf("rascunho", "a_conferir") || viagem.pendencias.isNotEmpty() || viagem.hora.isNullOrBlank() || viagem.dataRetorno.isNullOrBlank()
                }
            }.sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            // Counted over every active trip, concluded ones included, so it is not a subset of
            // the pending list above.
            val rascunhosSemRetorno = viagensAtivas.count { it.dataRetorno.isNullOrBlank() }

            // Returning early here keeps the pending list non-empty below, so firstOrNull at the
            // end always finds a trip.
            if (pendentes.isEmpty()) return RespostaAssistente("Nenhuma viagem pendente de conferência no momento! Todas as viagens ativas possuem horário, veículo e confirmação em dia.")

            // At most six trips are detailed, numbered from 1, each with its reasons.
            val listaTopPendentes = pendentes.take(6).mapIndexed { indice, viagem ->
                val d = dataOuNulo(viagem.data)?.format(dataBr) ?: viagem.data
                // Reasons come from the same conditions as the filter, and the free-text
                // pendencias are appended after them. distinct drops repeats, such as a pendencia
                // text identical to a generated reason.
                val motivos = mutableListOf<String>()
                if (viagem.situacao.trim().lowercase() == "rascunho") motivos += "Aguardando confirmação da viagem"
                if (viagem.situacao.trim().lowercase() == "a_conferir") motivos += "Situação em conferência"
                if (viagem.hora.isNullOrBlank()) motivos += "Horário de saída não informado"
                if (viagem.dataRetorno.isNullOrBlank()) motivos += "Data de retorno não informada"
                motivos += viagem.pendencias
                "${indice + 1}. ${viagem.cliente} ($d • ${viagem.origem} → ${viagem.destino})\n   Falta conferir: ${motivos.distinct().joinToString("; ")}"
            }.joinToString("\n\n")

            val resposta = "Encontrei ${pendentes.size} viagem(ns) com itens pendentes para conferir:\n\n$listaTopPendentes\n\nExistem $rascunhosSemRetorno viagem(ns) locais sem data de retorno registrada. Isso NÃO prova conflito nem disponibilidade. Origem, destino, horários e pontos precisam ser conferidos antes de uso real."
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(pendentes.firstOrNull()?.id, pendentes.firstOrNull()?.data))
        }

        // 7) AGENDA DA SEMANA
        if (comando.contains(Regex("\\b(desta\\s+semana|dessa\\s+semana|nesta\\s+semana|nessa\\s+semana|viagens\\s+da\\s+semana|agenda\\s+da\\s+semana)\\b"))) {
            // plusDays(6) gives a seven-day window that counts today. With hoje 10/03/2026 the
            // range is 10/03 to 16/03, both ends included.
            val final = hoje.plusDays(6)
            // Only the date window is checked, so concluded trips are not excluded. Trips with
            // unparseable dates never match.
            val viagensSem = viagensAtivas
                .filter { dataOuNulo(it.data)?.let { d -> !d.isBefore(hoje) && !d.isAfter(final) } == true }
                .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            val faixa = "${hoje.format(dataBr)} a ${final.format(dataBr)}"

            if (viagensSem.isEmpty()) {
                return RespostaAssistente("Não há viagens agendadas para os próximos 7 dias ($faixa) nos registros deste aparelho.")
            }
            val resposta = "Viagens desta semana ($faixa • ${viagensSem.size} encontrada(s)):\n\n" + formatarLista(viagensSem)
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(viagensSem.firstOrNull()?.id, viagensSem.firstOrNull()?.data))
        }

        // 8) DESTINOS / ROTEIROS
        val dataDestino = extrairDiaUnicoDaFrase(comando, texto, hoje)
        // Needs both a date in the message and a destination question; otherwise the message moves
        // on to the next branches.
        if (dataDestino != null && comando.contains(Regex("\\b(qual\\s+o\\s+destino|qual\\s+destino|para\\s+onde\\s+vai)\\b"))) {
            // Within a day, trips are ordered by the hora string, with missing hours first.
            val viagensNoDia = viagensAtivas.filter { dataOuNulo(it.data) == dataDestino }.sortedWith(compareBy({ it.hora ?: "" }))
            val resposta = when {
                viagensNoDia.isEmpty() -> "Não encontrei nenhuma viagem registrada para o dia ${dataDestino.format(dataBr)}."
                viagensNoDia.size == 1 -> {
                    val v = viagensNoDia.single()
                    "O destino da viagem do dia ${dataDestino.format(dataBr)} (cliente ${v.cliente}, saindo de ${v.origem} às ${v.hora ?: "horário a conferir"}) é: ${v.destino}."
                }
                else -> {
                    val lista = viagensNoDia.joinToString("\n") { "• Destino: ${it.destino} (Cliente: ${it.cliente})" }
                    "Encontrei ${viagensNoDia.size} viagens no dia ${dataDestino.format(dataBr)}:\n$lista"
                }
            }
            // LocalDate.toString gives yyyy-MM-dd, one of the two forms dataOuNulo reads back on
            // the next turn.
            val dataContexto = if (viagensNoDia.size == 1) viagensNoDia.single().data else dataDestino.toString()
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(viagensNoDia.firstOrNull()?.id, dataContexto))
        }

        // 9) VEÍCULOS OCUPADOS
        if (comando.contains(Regex("\\b(quais\\s+veiculos|veiculos\\s+estao\\s+ocupados|veiculos\\s+ocupados|frota\\s+ocupada)\\b"))) {
            // The reference day is a date in the message, then the context date, then today.
            val dataReferencia = dataDestino ?: ultimaDataIso?.let { dataOuNulo(it) } ?: hoje
            // A trip occupies every day from departure to return, inclusive. Example: departing
            // 10/05 and returning 12/05, it is listed for the 10th, 11th and 12th; with no return
            // it covers only 10/05. Trips with an unparseable departure date are skipped.
            val ocupadosNoDia = viagensAtivas.filter { viagem ->
                val inicio = dataOuNulo(viagem.data) ?: return@filter false
                // An unparseable return date also falls back to the departure day.
                val fim = viagem.dataRetorno?.let(::dataOuNulo) ?: inicio
                !dataReferencia.isBefore(inicio) && !dataReferencia.isAfter(fim)
            }.sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))

            val resposta = if (ocupadosNoDia.isEmpty()) {
                "Nenhum veículo consta em viagem registrada para ${dataReferencia.format(dataBr)} neste aparelho.\nA lista de viagens não confirma veículo livre; confira sempre a frota e o fim real dos serviços."
            } else {
                val lista = ocupadosNoDia.joinToString("\n") {
                    "• ${it.veiculo} - Ocupado com ${it.cliente} (${it.origem} → ${it.destino}) ${if (it.hora != null) "partindo às ${it.hora}" else "horário a conferir"}."
                }
                "Veículos com viagens registradas em ${dataReferencia.format(dataBr)} (${ocupadosNoDia.size}):\n\n$lista\n\nA lista de viagens não confirma veículo livre; é preciso conferir a frota e o fim real dos serviços."
            }
            // The context keeps the reference day even when nothing was found, so a follow-up
            // stays on that date.
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(ocupadosNoDia.firstOrNull()?.id, dataReferencia.toString()))
        }

        // 10) CONSULTA DE VÁRIAS DATAS: responde cada data separadamente
        val datasMultiplas = SinalizacaoAgendaFrota.extrairDatasConsulta(texto, hoje)
        // Case-insensitive and applied to texto, so "amanha" and "amanhã" both match. The combined
        // "amanhã ou/e depois de amanhã" alternative comes first, so the whole phrase is replaced
        // as one piece.
        val padraoRelativas = Regex("(?i)\\bamanh[aã]\\s+(?:ou|e)\\s+depois\\s+de\\s+amanh[aã]\\b|\\bdepois\\s+de\\s+amanh[aã]\\b|\\bamanh[aã]\\b|\\bhoje\\b")
        if (!ehPerguntaFinanceira(comando) && !ehConsultaHistorica(comando) && datasMultiplas.size > 1 && padraoRelativas.containsMatchIn(texto)) {
            // For each date, every relative phrase in the text is replaced by that date in ISO
            // form, and the rewritten question is answered recursively. The rewritten text has no
            // relative words left, so the inner call cannot re-enter this branch. Example: with
            // hoje 2026-05-10, "viagens amanhã ou depois de amanhã" is asked as "viagens
            // 2026-05-11" and "viagens 2026-05-12" when those are the dates found.
            val resultadosMultiplos = datasMultiplas.map { data ->
                val pergunta = padraoRelativas.replace(texto, data.toString())
                responder(pergunta, null, viagens, hoje, financeiro, contextoConversa).texto
            }
            // Only the texts are joined. Contexts produced by the inner calls are discarded, and
            // no context is passed with this reply.
            return RespostaAssistente(resultadosMultiplos.joinToString("\n\n"))
        }

        // Consulta por tipo de veículo ou disponibilidade
        val tipoVeiculoFiltro = when {
            comando.contains(Regex("\\b(van|vans)\\b")) -> "van"
            comando.contains(Regex("\\b(micro|microonibus|micro-onibus)\\b")) -> "micro"
            comando.contains(Regex("\\b(onibus)\\b")) -> "onibus"
            else -> null
        }
        // Substring stems cover variants: "disponiv" matches "disponivel" and "disponiveis", and
        // "ocupad" matches "ocupado" and "ocupadas".
        val perguntaDisponibilidade = comando.contains("disponiv") || comando.contains("livre") || comando.contains("ocupad")
        val perguntaVeiculoEspecifica = tipoVeiculoFiltro != null || perguntaDisponibilidade
        // Financial and history questions skip this branch even when they name a vehicle type, so
        // they reach branches 11 and 12.
        if (!ehPerguntaFinanceira(comando) && !ehConsultaHistorica(comando) && perguntaVeiculoEspecifica) {
            // Only the first full numeric date is taken, in ISO or dd/MM/yyyy form. A date with a
            // valid shape but an impossible value, such as 31/02/2026, gets an error reply below
            // instead of being ignored.
            val dataExpressa = Regex("\\b(?:\\d{4}-\\d{2}-\\d{2}|\\d{2}/\\d{2}/\\d{4})\\b").find(comando)?.value
            if (dataExpressa != null && dataOuNulo(dataExpressa) == null) {
                return RespostaAssistente("Essa data não é válida. Informe a data no formato dia/mês/ano.")
            }
            // Priority: relative words, then the numeric date, then a date from
            // extrairDiaUnicoDaFrase, then the context date. "depois de amanha" is tested before
            // "amanha" because it contains it as a substring.
            val dataAlvoNumerica: LocalDate? = when {
                comando.contains("depois de amanha") -> hoje.plusDays(2)
                comando.contains("amanha") -> hoje.plusDays(1)
                comando.contains("hoje") -> hoje
                dataOuNulo(dataExpressa.orEmpty()) != null -> dataOuNulo(dataExpressa.orEmpty())
                dataDestino != null -> dataDestino
                else -> ultimaDataIso?.let(::dataOuNulo)
            }
            // Used only when no single day was resolved; a named month then narrows the listing.
            val periodo = extrairPeriodoMensal(comando, hoje)

            // Filters the full viagens list. It excludes cancelled trips by exact situation text
            // and concluded trips, and requires a parseable date.
            val viagensFiltradas = viagens.filter { viagem ->
                val v = normalizar(viagem.veiculo)
                // For "onibus", a vehicle text that also says "micro" is excluded, so micro-ônibus
                // do not count as buses. With no type filter, every vehicle passes.
                val bateTipo = when (tipoVeiculoFiltro) {
                    "van" -> v.contains(Regex("\\b(van|vans)\\b"))
                    "micro" -> v.contains("micro")
                    "onibus" -> v.contains("onibus") && !v.contains("micro")
                    else -> true
                }
                // Trips without a parseable date never appear here, since dataV != null is
                // required.
                val dataV = dataOuNulo(viagem.data)
                // ApresentacaoRespostaChat.corresponde receives the raw text and the trip fields.
                // A trip is kept only when it returns true and every other test passes.
                ApresentacaoRespostaChat.corresponde(texto, viagem.cliente, viagem.origem, viagem.destino, viagem.veiculo) &&
                    bateTipo && viagem.situacao !in setOf("cancelada", "cancelado") && dataV != null && !AgendaRegras.ehConcluida(viagem.situacao) &&
                    when {
                        // Date scope: a single day when one was resolved, otherwise the named
                        // month, otherwise today onward.
                        dataAlvoNumerica != null -> dataV == dataAlvoNumerica
                        periodo != null -> dataV.year == periodo.first && dataV.monthValue == periodo.second
                        else -> !dataV.isBefore(hoje)
                    }
            }.sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))

            val tipoMensagem = when (tipoVeiculoFiltro) { "van" -> "de van"; "micro" -> "de micro-ônibus"; "onibus" -> "de ônibus"; else -> "de veículos" }
            // Label for the scope: a day becomes " em 12/05/2026", a period (2026, 5) becomes " em
            // 05/2026" with the month zero-padded, and anything else becomes " futuras".
            val dataFormatada = dataAlvoNumerica?.let { " em ${it.format(dataBr)}" } ?: (if (periodo != null) " em ${periodo.second.toString().padStart(2, '0')}/${periodo.first}" else " futuras")

            // Lists at most five trips. The disclaimer about free vehicles is appended in every
            // case.
            val resposta = (if (viagensFiltradas.isEmpty()) {
                "Não encontrei viagens $tipoMensagem$dataFormatada na agenda carregada."
            } else {
                "Encontrei ${viagensFiltradas.size} viagem(ns) $tipoMensagem$dataFormatada na agenda carregada:\n" + formatarListaDetalhada(viagensFiltradas.take(5)) +
                    if (viagensFiltradas.size > 5) "\nMostrando as primeiras 5; confira as demais na Agenda." else ""
            }) + "\n" + when {
                // Availability questions without a day ask for the date and times; with a day,
                // they ask only for the times.
                perguntaDisponibilidade && dataAlvoNumerica == null ->
                    "Para verificar disponibilidade, informe a data e os horários de saída e retorno."
                perguntaDisponibilidade ->
                    "Para verificar disponibilidade nessa data, informe os horários de saída e retorno."
                else -> "Abra a Agenda para conferir os detalhes."
            } + "\nA lista de viagens não confirma veículo livre; é preciso conferir a frota e o fim real dos serviços."
            // The context falls back to the previous trip id and date when nothing matched or no
            // day was resolved.
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(viagensFiltradas.firstOrNull()?.id ?: ultimaViagemId, dataAlvoNumerica?.toString() ?: ultimaDataIso))
        }

        // 11) FINANCEIRO
        if (ehPerguntaFinanceira(comando)) {
            // Without financeiro data, nothing is computed.
            val fin = financeiro ?: return RespostaAssistente("Financeiro local ainda não carregado. Abra Minhas viagens para conferir os lançamentos.")
            // Restricted profiles are refused before any amount is read.
            acessoRestritoAValores(fin.perfilUsuario)?.let { return it }

            // Three outcomes follow. A named month without detailed data is reported as
            // incomplete. No month, with either no detail or no metric word, gives the stored
            // totals. Anything else runs the month calculation.
            val periodoMensal = extrairPeriodoMensal(comando, hoje)
            // Detail counts as missing only when both the trip list and the entry list are empty.
            val detalhesFaltando = fin.viagensDetalhadas.isEmpty() && fin.lancamentosDetalhados.isEmpty()
            // "receber", "saldo" and "sinal" are financial words but not metric words, so with no
            // month named they lead to the totals summary.
            val perguntaMetrica = comando.contains(Regex("\\b(faturamento|faturei|faturado|contratado|despesa|despesas|gasto|gastos|gastei|estorno|estornos|caixa|lucro)\\b"))

            // Refuses to estimate a month from totals that carry no dates. The month name comes
            // from NOMES_MESES_EXIBICAO, falling back to the number.
            if (periodoMensal != null && detalhesFaltando) {
                val mesAlvo = periodoMensal.second
                val anoAlvo = periodoMensal.first
                val descricaoPeriodo = "${NOMES_MESES_EXIBICAO[mesAlvo] ?: mesAlvo}/$anoAlvo"
                return RespostaAssistente("Confiabilidade: INCOMPLETO — não há datas individuais de lançamentos/contratos carregadas para calcular o período de $descricaoPeriodo com precisão. Sincronize com o servidor ou abra a tela Financeiro; nenhum valor mensal foi inventado.")
            }

            // Totals come from the precomputed fields of financeiro, not from the detailed lists.
            if (periodoMensal == null && (detalhesFaltando || !perguntaMetrica)) {
                // Math.subtractExact throws ArithmeticException on Long overflow instead of
                // wrapping around.
                val resultadoCaixa = Math.subtractExact(fin.recebidoCentavos, fin.despesaCentavos)
                val contrato = fin.contratadoCentavos
                // The 20% deposit is computed by FinanceiroRegras; its line is added only when
                // that call returns a value.
                val sinal20 = FinanceiroRegras.calcularSinal20PorCento(contrato)
                val sinalFmt = if (sinal20 != null) "\nSinal de 20% sobre contratos confirmados: ${emReais(sinal20)}." else ""
                // An amount to receive is shown only when a contracted total exists and no trip
                // lacks a value. Example: contratado 500000 and recebido 120000 centavos give
                // 380000, shown as 3.800,00 reais.
                val aReceber = if (contrato == null || fin.viagensSemValor != 0) "\nA receber: NÃO CALCULÁVEL, há valores de contratos ainda não informados." else "\nA receber, conforme valores locais: ${emReais(Math.subtractExact(contrato, fin.recebidoCentavos))}."
                val contratoFmt = contrato?.let(::emReais) ?: "Não informado"
                return RespostaAssistente("Lançamentos LOCAIS (não sincronizados)\n• Contratado: $contratoFmt\n• Recebidos: ${emReais(fin.recebidoCentavos)}\n• Despesas: ${emReais(fin.despesaCentavos)}\n• Resultado de caixa: ${emReais(resultadoCaixa)}$sinalFmt$aReceber\nConfira os registros antes de utilizar esses valores.")
            }

            // With a metric word and detailed data but no month named, the current month is used.
            val periodoAlvo = periodoMensal ?: (hoje.year to hoje.monthValue)
            return responderFinanceiroPorPeriodo(comando, periodoAlvo.first, periodoAlvo.second, fin)
        }

        // 12) HISTÓRICO DE REALIZADAS / CONCLUÍDAS LOCALMENTE
        if (ehConsultaHistorica(comando)) {
            // History accepts an optional month and an optional single day, both checked against
            // the trip's end date.
            val periodoMensal = extrairPeriodoMensal(comando, hoje)
            // "ontem", "amanha" and "hoje" are substring tests on the normalized command.
            val dataExata = when {
                comando.contains("ontem") -> hoje.minusDays(1)
                comando.contains("amanha") -> hoje.plusDays(1)
                comando.contains("hoje") -> hoje
                else -> null
            }
            // A trip counts when ehConcluida accepts its situation and both its departure and end
            // dates parse and are not after today. The end date is dataRetorno, or the departure
            // date when there is none.
            val concluidas = viagens.filter { viagem ->
                val inicio = dataOuNulo(viagem.data)
                val fim = dataOuNulo(viagem.dataRetorno ?: viagem.data)
                AgendaRegras.ehConcluida(viagem.situacao) && inicio != null && fim != null &&
                    !inicio.isAfter(hoje) && !fim.isAfter(hoje) &&
                    (dataExata == null || fim == dataExata) &&
                    (periodoMensal == null || (fim.year == periodoMensal.first && fim.monthValue == periodoMensal.second))
            }.sortedByDescending { dataOuNulo(it.dataRetorno ?: it.data) }
            // Sorted with the newest end date first. At most ten trips are listed, but the count
            // covers all of them.
            val resposta = "${concluidas.size} viagem(ns) concluída(s) nos registros carregados. " +
                "Conto apenas situação realizada/concluída/finalizada com datas já encerradas; " +
                "viagens futuras ou apenas agendadas não entram.\n" +
                formatarLista(concluidas.take(10)) +
                "\nO histórico preserva as viagens e o financeiro. A contagem depende dos registros carregados neste aparelho."
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(concluidas.firstOrNull()?.id ?: ultimaViagemId, concluidas.firstOrNull()?.data ?: ultimaDataIso))
        }

        // 13) AGENDA POR DATA
        val datasConsulta = SinalizacaoAgendaFrota.extrairDatasConsulta(texto, hoje)
        if (datasConsulta.isNotEmpty()) {
            var viagemOrigem: ViagemParaConsulta? = null
            // Only the situation exactly "cancelada" is excluded, and trips must pass corresponde
            // for the original text. viagemOrigem records the first trip of the first day that has
            // any, for use in the context.
            val blocos = datasConsulta.map { data ->
                val doDia = viagens.filter { it.situacao != "cancelada" && dataOuNulo(it.data) == data && ApresentacaoRespostaChat.corresponde(texto, it.cliente, it.origem, it.destino, it.veiculo) }.sortedWith(compareBy({ it.hora ?: "" }))
                if (viagemOrigem == null && doDia.isNotEmpty()) viagemOrigem = doDia.first()
                "Viagens para ${data.format(dataBr)}\n\n${if (doDia.isEmpty()) "Nenhuma viagem localizada nos registros deste aparelho." else formatarLista(doDia)}"
            }
            // The context date is the first requested day, even when a later day supplied the
            // trip.
            return RespostaAssistente(
                blocos.joinToString("\n\n") + "\n\nSincronização: consulta aos registros locais. Não confirma disponibilidade da agenda completa.",
                contextoAtualizado = ContextoConversaAssistente(viagemOrigem?.id ?: ultimaViagemId, datasConsulta.first().toString())
            )
        }

        // 14) BUSCA POR CLIENTE E LOCAIS ESPECÍFICOS
        val encontradas = buscarPorClienteOuLocal(comando, viagens)
        if (encontradas.isNotEmpty() && !comando.contains("proxima")) {
            val v = encontradas.first()
            // A short field answer is given only for exactly one match and a message that starts
            // with a question word. The first field keyword found, in the order destino,
            // origem/embarque, horario/hora, veiculo, decides the answer; otherwise the full list
            // is shown.
            if (encontradas.size == 1 && comando.contains(Regex("^(qual|quais|onde|que|quantos)\\b"))) {
                val alvo = encontradas.single()
                val respostaUnica = when {
                    comando.contains(Regex("\\b(destino)\\b")) -> "Destino registrado para ${alvo.cliente}: ${alvo.destino}."
                    comando.contains(Regex("\\b(origem|embarque)\\b")) -> "Origem registrada para ${alvo.cliente}: ${alvo.origem}."
                    comando.contains(Regex("\\b(horario|hora)\\b")) -> "Saída de ${alvo.cliente}: ${alvo.hora ?: "horário a conferir"}."
                    comando.contains(Regex("\\b(veiculo)\\b")) -> "Veículo registrado para ${alvo.cliente}: ${alvo.veiculo}."
                    else -> null
                }
                if (respostaUnica != null) return RespostaAssistente(respostaUnica, contextoAtualizado = ContextoConversaAssistente(alvo.id, alvo.data))
            }
            val resposta = "Viagens encontradas na agenda da empresa (${encontradas.size}):\n\n${formatarListaDetalhada(encontradas)}\nAbra a viagem na Agenda para editar detalhes ou registrar observações."
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(v.id, v.data))
        }

        // A word after "cliente", "destino" or "origem" means a specific search was asked for and
        // found nothing.
        if (comando.contains(Regex("\\b(cliente|destino|origem)\\s+\\S+"))) {
            return RespostaAssistente("Não encontrei viagens com esses critérios nos registros deste aparelho. Confira o nome, o destino e a sincronização.")
        }

        // 15) RESUMO GERAL
        if (!comando.contains("proxima") && !comando.contains("viagens") && !comando.contains("agenda")) {
            // Messages that also lack "viagen", "viagem" and "resumo" get the help text; the rest
            // get a trip count and the next trip.
            if (!comando.contains("viagen") && !comando.contains("viagem") && !comando.contains("agenda") && !comando.contains("resumo")) {
                return RespostaAssistente("Entendi sua mensagem, mas preciso de mais detalhes para consultar a agenda com precisão.\n\nVocê pode me perguntar com suas próprias palavras sobre:\n• Situação geral: 'Como está a situação das minhas viagens?'\n• Próxima viagem: 'Qual a próxima viagem?' ou 'Tem viagem amanhã?'\n• Pendências: 'Quais viagens estão pendentes?' ou 'O que falta conferir?'\n• Frota: 'Quais veículos estão ocupados?'\n• Financeiro: 'Qual o resumo financeiro?' ou 'Quanto tenho para receber?'")
            }
            val proximaViagem = viagensAtivas
                .filter { !AgendaRegras.ehConcluida(it.situacao) && dataOuNulo(it.data)?.let { d -> !d.isBefore(hoje) } == true }
                .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
                .firstOrNull()
            var infoProxima = ""
            if (proximaViagem != null) {
                val dataF = dataOuNulo(proximaViagem.data)?.format(dataBr) ?: proximaViagem.data
                infoProxima = " Sua próxima viagem é de ${proximaViagem.cliente} em $dataF às ${proximaViagem.hora ?: "a conferir"}."
            }
            val resposta = "Você tem ${viagensAtivas.size} viagem(ns) ativa(s) registrada(s) neste aparelho.$infoProxima\n\nVocê pode me perguntar: 'Qual a próxima viagem?', 'Como está a situação das minhas viagens?', 'Quais veículos estão ocupados?' ou 'Qual o resumo financeiro?'"
            return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(proximaViagem?.id, proximaViagem?.data))
        }

        // Reached only when the command mentions "proxima", "viagens" or "agenda". Takes upcoming
        // non-concluded trips from the full list, earliest first: one when "proxima" is present,
        // up to five otherwise.
        val oficiais = viagens.filter { it.situacao !in setOf("cancelada", "cancelado") && !AgendaRegras.ehConcluida(it.situacao) && dataOuNulo(it.data)?.let { d -> !d.isBefore(hoje) } == true }
            .sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
            .take(if (comando.contains("proxima")) 1 else 5)

        // An empty list returns here, so oficiais.first() below always has an element.
        if (oficiais.isEmpty()) return RespostaAssistente("Nenhum rascunho futuro encontrado neste aparelho. A agenda oficial ainda não está sincronizada.")
        val resposta = "${if (comando.contains("proxima")) "Próxima viagem registrada:\n\n" else "Viagens registradas localmente:\n\n"}${formatarLista(oficiais)}\nNão são reservas confirmadas no servidor."
        return RespostaAssistente(resposta, contextoAtualizado = ContextoConversaAssistente(oficiais.first().id, oficiais.first().data))
    }

    /**
     * Returns the first date SinalizacaoAgendaFrota finds in the original text. Otherwise "dia N"
     * is read from the command as a day of the current month, or of the next month when the
     * current one lacks that day. Example: with hoje 2026-04-10, "dia 31" fails for April and
     * gives 2026-05-31. A day already past is still returned in the current month.
     */
    private fun extrairDiaUnicoDaFrase(comando: String, textoOriginal: String, hoje: LocalDate): LocalDate? {
        val datas = SinalizacaoAgendaFrota.extrairDatasConsulta(textoOriginal, hoje)
        if (datas.isNotEmpty()) return datas.first()
        val dia = Regex("\\bdia\\s+(\\d{1,2})\\b").find(comando)?.groupValues?.get(1)?.toIntOrNull()
        // LocalDate.of throws for a day the month lacks. runCatching turns that into null so the
        // next month can be tried, giving null if neither month has the day.
        if (dia != null && dia in 1..31) {
            return runCatching { LocalDate.of(hoje.year, hoje.monthValue, dia) }.getOrNull()
                ?: runCatching { LocalDate.of(hoje.plusMonths(1).year, hoje.plusMonths(1).monthValue, dia) }.getOrNull()
        }
        return null
    }

    /**
     * Builds the month report in two parts: contracted and pending amounts by the departure date
     * of trips in the month, and cash movements by the entry date in the month. Every sum uses
     * Math.addExact or subtractExact, which throw on Long overflow.
     */
    private fun responderFinanceiroPorPeriodo(comando: String, ano: Int, mes: Int, financeiro: FinanceiroParaConsulta): RespostaAssistente {
        val primeiroDia = LocalDate.of(ano, mes, 1)
        // primeiroDia and ultimoDia are inclusive bounds: May 2026 runs from 01/05 to 31/05, and
        // February 2028 ends on the 29th.
        val ultimoDia = primeiroDia.withDayOfMonth(primeiroDia.lengthOfMonth())
        val descricaoMes = NOMES_MESES_EXIBICAO[mes] ?: mes.toString().padStart(2, '0')
        val descricaoPeriodo = "$descricaoMes/$ano"

        // Entries link to trips by id. An entry whose trip is not in the list gets null here.
        val viagemPorId = financeiro.viagensDetalhadas.associateBy { it.id }
        // Saldo recebido líquido de cada viagem (recebimentos menos estornos)
        val estornosPorViagem = financeiro.lancamentosDetalhados.fold(mutableMapOf<String, Long>()) { map, mov ->
            val viagem = viagemPorId[mov.viagemId]
            // Net received per trip, across all dates rather than just the month. A missing trip
            // gives a null situation, and null !in the set is true, so such entries are still
            // counted.
            if (viagem?.situacao?.lowercase() !in setOf("rascunho", "cancelada", "cancelado")) {
                // An entry counts as a reversal when it is flagged, is typed "estorno", or
                // FinanceiroRegras.ehEstorno accepts its description.
                val isEst = mov.ehEstorno || mov.tipo.equals("estorno", true) || FinanceiroRegras.ehEstorno(mov.descricao)
                val atual = map[mov.viagemId] ?: 0L
                // Receipts and deposits add their absolute value unless flagged as a reversal.
                // "estorno" entries subtract, and an expense flagged as a reversal also subtracts;
                // other types leave the total unchanged. Example: a receipt of 100000 then an
                // estorno of 20000 leaves 80000.
                when (mov.tipo.lowercase()) {
                    "recebimento", "sinal" -> if (!isEst) map[mov.viagemId] = Math.addExact(atual, Math.abs(mov.valorCentavos))
                    "estorno" -> map[mov.viagemId] = Math.subtractExact(atual, Math.abs(mov.valorCentavos))
                    "despesa" -> if (isEst) map[mov.viagemId] = Math.subtractExact(atual, Math.abs(mov.valorCentavos))
                }
            }
            // fold needs the same map returned from each step.
            map
        }

        // BLOCO 1: Contratado (filtra APENAS por data da viagem, regime de competência)
        var contratado = 0L
        var pendente = 0L
        // sem counts the month's confirmed trips with no usable value. comVal counts every trip
        // that passed the filters, with or without a value.
        var sem = 0
        var comVal = 0
        // A trip is kept only if its departure parses, falls inside the month, has a situation in
        // SITUACOES_CONFIRMADAS_FINANCEIRO, and is not passed on to a partner.
        financeiro.viagensDetalhadas.forEach { viagem ->
            val inicio = dataOuNulo(viagem.dataSaida) ?: return@forEach
            if (inicio.isBefore(primeiroDia) || inicio.isAfter(ultimoDia)) return@forEach
            if (viagem.situacao.trim().lowercase() in setOf("rascunho", "a_conferir")) return@forEach
            if (viagem.situacao.trim().lowercase() !in SITUACOES_CONFIRMADAS_FINANCEIRO) return@forEach
            if (viagem.tipoOperacao == "repassada_parceiro") return@forEach
            comVal++

            val valor = viagem.valorCentavos
            // A null or negative value marks the month as incomplete and adds nothing to
            // contratado or pendente.
            if (valor == null || valor < 0) {
                sem++
                return@forEach
            }
            contratado = Math.addExact(contratado, valor)
            val recebidoReal = estornosPorViagem[viagem.id] ?: 0L
            // Pending is value minus received, with received clamped at zero and the result
            // clamped at zero. Example: value 300000 and received 120000 leave 180000; received
            // 350000 leaves 0; a net of -20000 counts as 0 and leaves the full 300000 pending.
            val pendReal = kotlin.math.max(Math.subtractExact(valor, kotlin.math.max(recebidoReal, 0L)), 0L)
            pendente = Math.addExact(pendente, pendReal)
        }

        // BLOCO 2: Recebidos, Estornos e Despesas (filtra SOMENTE por data do lançamento, regime de caixa)
        var brutoRecebido = 0L
        var estornos = 0L
        var despesas = 0L
        var lancamentosSemDataConfiavel = 0
        // Cash side: only entries dated inside the month count, and the trip's departure date
        // plays no part.
        financeiro.lancamentosDetalhados.forEach { lan ->
            val viagem = viagemPorId[lan.viagemId]
            // Entries of draft trips are skipped, case-insensitively. Entries with no known trip
            // are kept.
            if (viagem?.situacao?.equals("rascunho", true) == true) return@forEach

            // Only the first ten characters are parsed, so a timestamp like "2026-05-03T10:00"
            // counts as 2026-05-03. Entries whose date still fails are counted as unreliable,
            // whatever month they belong to.
            val dataLan = dataOuNulo(lan.dataLancamento.take(10))
            if (dataLan == null) {
                lancamentosSemDataConfiavel++
                return@forEach
            }
            if (dataLan.isBefore(primeiroDia) || dataLan.isAfter(ultimoDia)) return@forEach

            // Uses the same reversal test as the per-trip map above.
            val isEst = lan.ehEstorno || lan.tipo.equals("estorno", true) || FinanceiroRegras.ehEstorno(lan.descricao)
            val valAbs = Math.abs(lan.valorCentavos)
            // A receipt flagged as a reversal lowers despesas, never below zero. An "estorno"
            // entry and an expense flagged as a reversal both add to estornos, a plain expense
            // adds to despesas, and other types are ignored.
            when (lan.tipo.lowercase()) {
                "recebimento", "sinal" -> if (isEst) despesas = kotlin.math.max(Math.subtractExact(despesas, valAbs), 0L) else brutoRecebido = Math.addExact(brutoRecebido, valAbs)
                "estorno" -> estornos = Math.addExact(estornos, valAbs)
                "despesa" -> if (isEst) estornos = Math.addExact(estornos, valAbs) else despesas = Math.addExact(despesas, valAbs)
            }
        }

        // Example: bruto 500000 and estornos 50000 give 450000; with despesas 200000 the cash
        // result is 250000. Received is floored at zero, but the cash result may be negative.
        val recebidoLiquido = kotlin.math.max(Math.subtractExact(brutoRecebido, estornos), 0L)
        val resultadoCaixa = Math.subtractExact(recebidoLiquido, despesas)

        val texto = buildString {
            appendLine("Competência consultada: $descricaoPeriodo")
            appendLine()

            // Missing values or dates take precedence. A fully synced status requires the server
            // flag and every detailed entry synced.
            val status = when {
                sem > 0 || lancamentosSemDataConfiavel > 0 -> "INCOMPLETO (há $sem viagem(ns) confirmada(s) sem valor contratado e $lancamentosSemDataConfiavel lançamento(s) sem data)"
                financeiro.sincronizadoComServidor -> if (financeiro.lancamentosDetalhados.all { it.sincronizado }) "CONFIRMADO E SINCRONIZADO COM O SERVIDOR" else "PARCIAL / LOCAL (lançamentos deste aparelho ainda não sincronizados com o servidor; não representa saldo consolidado)"
                else -> "PARCIAL / LOCAL (lançamentos deste aparelho ainda não sincronizados com o servidor; não representa saldo consolidado)"
            }
            appendLine("Confiabilidade: $status")
            appendLine()
            appendLine("• Faturamento contratado (viagens confirmadas): ${emReais(contratado)} ($comVal viagem(ns); rascunhos não entram no contratado)")
            appendLine("• Recebimentos líquidos em caixa: ${emReais(recebidoLiquido)} (bruto ${emReais(brutoRecebido)}; estornos ${emReais(estornos)})")
            appendLine("• Despesas do período: ${emReais(despesas)}")
            // Pending is printed only when every counted trip had a value.
            appendLine("• Pendências a receber: ${if (sem == 0) emReais(pendente) else "NÃO CALCULÁVEL COM SEGURANÇA (há $sem contrato(s) sem valor informado)"}")
            appendLine("• Resultado de caixa (recebido líquido - despesas): ${emReais(resultadoCaixa)}")

            // Adds a note only when "lucro" was asked; the figures stay the cash result.
            if (comando.contains("lucro")) {
                appendLine("Nota contábil: o sistema informa o RESULTADO DE CAIXA (recebimentos líquidos efetivos menos despesas pagas no período), não lucro contábil por regime de competência.")
            }
        }
        // trim drops the trailing newline left by the last appendLine.
        return RespostaAssistente(texto.trim())
    }


    /**
     * Splits the command on whitespace, trims non-alphanumeric characters from each word's ends,
     * and keeps words of three or more characters that are not in stopWords. A trip matches when
     * any such word occurs in its normalized client, origin and destination, and
     * ApresentacaoRespostaChat.corresponde accepts the command for that trip. Returns an empty
     * list when no usable word remains.
     */
    fun buscarPorClienteOuLocal(comandoNormalizado: String, viagens: List<ViagemParaConsulta>): List<ViagemParaConsulta> {
        val stopWords = setOf(
            "qual", "quais", "viagem", "viagens", "agenda", "mostrar", "buscar", "procurar", "localizar", "encontrar", "sobre", "para", "de", "do", "da", "dos", "das", "no", "na", "em", "com", "cliente", "destino", "origem", "quero", "ver", "tem", "alguma", "como", "esta", "estao", "situacao", "minhas", "meus", "tenho", "falta", "conferir", "quantos", "passageiros", "vao", "nessa", "nesta", "dia", "quanto", "receber", "mostra", "desta", "dessa", "semana", "foram", "realizadas", "sem", "horario", "veiculos", "ocupados", "data", "confirmadas", "pendente", "pendentes"
        )
        // Example: "viagens do colegio?" keeps only "colegio", since "viagens" and "do" are stop
        // words and the question mark is trimmed.
        val tokens = comandoNormalizado.split(Regex("\\s+"))
            .map { palavra ->
                palavra.trim { caractere -> !caractere.isLetterOrDigit() }
            }
            .filter { token ->
                token.length >= 3 && token !in stopWords
            }

        if (tokens.isEmpty()) return emptyList()

        // Only the situation exactly "cancelada" is excluded. Results sort by date then hour, with
        // unparseable dates first.
        return viagens.filter { viagem ->
            if (viagem.situacao == "cancelada") return@filter false
            // This is a substring match, so the token "rec" would match "Recife".
            val texto = normalizar(viagem.cliente + " " + viagem.origem + " " + viagem.destino)
            tokens.any { token ->
                texto.contains(token) &&
                    ApresentacaoRespostaChat.corresponde(
                        comandoNormalizado,
                        viagem.cliente,
                        viagem.origem,
                        viagem.destino,
                        viagem.veiculo
                    )
            }
        }.sortedWith(compareBy({ dataOuNulo(it.data) }, { it.hora ?: "" }))
    }

    /**
     * Handles one step of the draft dialogue. A valid answer stores its field in a copy of the
     * draft and returns a session at the next step with the next prompt. An invalid answer returns
     * the current session unchanged, so the same step is asked again. Steps run CLIENTE, ORIGEM,
     * DESTINO, DATA, HORA, VEICULO, DATA_RETORNO, HORA_RETORNO, REVISAR, and "não sei" at
     * DATA_RETORNO jumps straight to REVISAR.
     */
    private fun continuarCadastro(texto: String, comando: String, atual: SessaoCadastro, viagens: List<ViagemParaConsulta>): RespostaAssistente {
        val r = atual.rascunho
        // Builds a reply that moves the dialogue to etapa with the updated draft.
        fun proxima(etapa: Etapa, novo: RascunhoConversa, s: String) = RespostaAssistente(s, sessao = SessaoCadastro(etapa, novo))
        return when (atual.etapa) {
            // Names shorter than two characters are rejected; longer ones are cut at 100
            // characters, and places at 160.
            Etapa.CLIENTE -> if (texto.length < 2) RespostaAssistente("Informe o nome do cliente.", atual)
                             else proxima(Etapa.ORIGEM, r.copy(cliente = texto.take(100)), "Onde será o PRIMEIRO EMBARQUE? Não é o destino.")
            Etapa.ORIGEM -> {
                // Also rejects answers that look like several places in one phrase, as detected by
                // fraseComMultiplosLugares.
                if (texto.length < 2 || fraseComMultiplosLugares(comando)) RespostaAssistente("Informe SOMENTE o primeiro local de embarque. Se a mensagem mistura partida, destino ou paradas, separe cada lugar e confira no itinerário.", atual)
                else proxima(Etapa.DESTINO, r.copy(origem = texto.take(160)), "Qual é o DESTINO FINAL da ida? Não confunda com parada de embarque.")
            }
            Etapa.DESTINO -> {
                // A destination equal to the normalized origin is rejected as well.
                if (texto.length < 2 || normalizar(r.origem) == comando || fraseComMultiplosLugares(comando)) {
                    RespostaAssistente("Informe SOMENTE o destino final da ida. Se citou origem e destino juntos, separe antes de continuar.", atual)
                } else proxima(Etapa.DATA, r.copy(destino = texto.take(160)), "Qual é a data COMPLETA de saída? Exemplo: 27/10/2026.")
            }
            Etapa.DATA -> {
                // The date is stored as yyyy-MM-dd via toString, which is the form LocalDate.parse
                // expects at the return-date step.
                val data = dataOuNulo(texto)
                if (data == null) RespostaAssistente("Data incompleta ou inválida. Informe dia, mês e ano: DD/MM/AAAA.", atual)
                else proxima(Etapa.HORA, r.copy(data = data.toString()), "Qual é o horário de saída? Exemplo: 07:30.")
            }
            Etapa.HORA -> {
                // Accepts "7:30", "07:30", "7h" or "7h30". The time is stored as
                // LocalTime.toString, for example "07:30".
                val hora = horaOuNulo(texto)
                if (hora == null) RespostaAssistente("Informe o horário válido em HH:MM, por exemplo 07:30.", atual)
                else proxima(Etapa.VEICULO, r.copy(hora = hora.toString()), "Qual veículo: VAN, ÔNIBUS ou AMBOS? Confira a capacidade na frota cadastrada.")
            }
            Etapa.VEICULO -> {
                // The command is normalized, so "ônibus" arrives as "onibus". Naming both van and
                // ônibus counts as "ambos".
                val v = when { comando.contains("ambos") || (comando.contains("van") && comando.contains("onibus")) -> "ambos"; comando.contains("van") -> "van"; comando.contains("onibus") -> "onibus"; else -> null }
                if (v == null) RespostaAssistente("Escolha 'van', 'ônibus' ou 'ambos'; não vou adivinhar o veículo.", atual)
                else proxima(Etapa.DATA_RETORNO, r.copy(veiculo = v), "Qual é a DATA do retorno? DD/MM/AAAA. Se não souber, digite 'não sei'.")
            }
            Etapa.DATA_RETORNO -> {
                // "não sei" normalizes to "nao sei". Both return fields are cleared and the
                // dialogue skips to review.
                if (comando == "nao sei" || comando == "sem retorno") {
                    val novo = r.copy(dataRetorno = null, horaRetorno = null)
                    proxima(Etapa.REVISAR, novo, resumo(novo))
                } else {
                    val data = dataOuNulo(texto)
                    // A return on the departure day is allowed, but an earlier one is rejected.
                    // r.data is the ISO string stored at the DATA step.
                    if (data == null || data.isBefore(LocalDate.parse(r.data))) RespostaAssistente("Data do retorno inválida ou anterior à saída. Informe DD/MM/AAAA ou 'não sei'.", atual)
                    else proxima(Etapa.HORA_RETORNO, r.copy(dataRetorno = data.toString()), "Qual é a HORA DE SAÍDA DO RETORNO? HH:MM. Não é a hora de liberação do veículo. Se não souber, digite 'não sei'.")
                }
            }
            Etapa.HORA_RETORNO -> {
                // "nao sei" gives a null return time, which is accepted.
                val hora = if (comando == "nao sei") null else horaOuNulo(texto)?.toString()
                when {
                    hora == null && comando != "nao sei" -> RespostaAssistente("Horário inválido. Informe HH:MM ou 'não sei'.", atual)
                    // The time is compared with departure only for a same-day return. Departure
                    // 18:00 with return 17:00 is rejected; a return at 18:00 is accepted.
                    hora != null && r.data == r.dataRetorno && LocalTime.parse(hora).isBefore(LocalTime.parse(r.hora)) -> RespostaAssistente("Retorno anterior à saída no mesmo dia. Corrija o horário ou digite 'não sei'.", atual)
                    else -> {
                        val novo = r.copy(horaRetorno = hora)
                        proxima(Etapa.REVISAR, novo, resumo(novo))
                    }
                }
            }
            // Requires the exact phrase "salvar rascunho" after normalization; anything else keeps
            // the session at review.
            Etapa.REVISAR -> if (comando != "salvar rascunho") RespostaAssistente("Nada foi salvo. Para registrar exatamente estes dados, digite SALVAR RASCUNHO; para desistir, CANCELAR.", atual)
                else {
                    // A duplicate is any trip not literally "cancelada" with the same date and
                    // hour strings, the same origin and destination after normalizar, and the same
                    // vehicle text.
                    val duplicada = viagens.any { it.situacao != "cancelada" && it.data == r.data && it.hora == r.hora && normalizar(it.origem) == normalizar(r.origem) && normalizar(it.destino) == normalizar(r.destino) && it.veiculo == r.veiculo }
                    // On a duplicate the session stays open so the user can still cancel.
                    // Otherwise the reply only hands the draft over through novoRascunho.
                    if (duplicada) RespostaAssistente("Possível viagem duplicada detectada. Não salvei; confira os registros em 'Minhas viagens'.", atual)
                    else RespostaAssistente("Pedido de gravação do rascunho local preparado. Aguarde a confirmação do banco do aparelho.", novoRascunho = r)
                }
        }
    }

    /**
     * Detects phrases that name more than one place by looking for fixed markers.
     */
    private fun fraseComMultiplosLugares(normalizado: String): Boolean {
        val marcadores = listOf(" saindo de ", " vamos sair ", " a gente sai ", " para depois ", " passar no ", " passar na ", " passa no ", " passa na ", " indo para ", " segue para ", " ate chegar ", " -> ", " → ", " destino e ", " origem e ")
        // Padding with spaces lets a marker match at the start or end: "saindo de recife" becomes
        // " saindo de recife ", which contains " saindo de ".
        val semPontuacao = " $normalizado "
        return marcadores.any { semPontuacao.contains(it) }
    }

    /**
     * BigDecimal.valueOf(cents, 2) sets two decimal places, so 123456 becomes 1234.56, formatted
     * as Brazilian reais with "." for thousands and "," for decimals.
     */
    private fun emReais(valorCentavos: Long): String =
        NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(BigDecimal.valueOf(valorCentavos, 2))

    /**
     * trimIndent removes the common indentation, leaving one line per field. Missing return fields
     * show "PENDENTE".
     */
    private fun resumo(r: RascunhoConversa): String = """
        CONFIRA ANTES DE SALVAR:
        Cliente: ${r.cliente}
        PARTIDA: ${r.origem}
        DESTINO: ${r.destino}
        Saída: ${r.data} às ${r.hora}
        Veículo: ${r.veiculo}
        Retorno: ${r.dataRetorno ?: "PENDENTE"} às ${r.horaRetorno ?: "PENDENTE"}
        PARADAS: NÃO INFORMADAS — revise no formulário de itinerário. FIM REAL DO SERVIÇO: NÃO CONFIRMADO.
        O cadastro ficará SOMENTE NESTE CELULAR, como rascunho, sem reservar o veículo.
        Se os dados estiverem corretos, digite SALVAR RASCUNHO. Ou CANCELAR.
    """.trimIndent()

    /**
     * Numbers trips from 1 and formats each through ApresentacaoRespostaChat.viagem. Dates that do
     * not parse are shown as stored, and a missing hour or return shows "não informado".
     */
    private fun formatarLista(lista: List<ViagemParaConsulta>): String = lista.mapIndexed { i, v ->
        val dataFormatada = dataOuNulo(v.data)?.format(dataBr) ?: v.data
        ApresentacaoRespostaChat.viagem(
            numero = i + 1,
            cliente = v.cliente,
            origem = v.origem,
            destino = v.destino,
            saida = "$dataFormatada • ${v.hora ?: "não informado"}",
            retorno = v.dataRetorno?.let(::dataOuNulo)?.format(dataBr) ?: (v.dataRetorno ?: "não informado"),
            veiculo = v.veiculo,
            situacao = v.situacao
        )
    }.joinToString("\n\n")

    /**
     * Produces the same output as formatarLista.
     */
    private fun formatarListaDetalhada(lista: List<ViagemParaConsulta>): String = formatarLista(lista)

    /** Refusal for the profiles that may not see amounts, or null when the profile may. */
    private fun acessoRestritoAValores(perfil: String): RespostaAssistente? =
        if (perfil.trim().lowercase() in setOf("consulta", "leitura", "motorista")) RespostaAssistente("Acesso restrito: seu perfil ($perfil) não possui autorização para consultar valores financeiros.") else null

    /**
     * Lowercases, decomposes to NFD and removes combining marks, so "Março" becomes "marco" and
     * "amanhã" becomes "amanha". Every keyword in this object is written in that form.
     */
    fun normalizar(s: String): String = Normalizer.normalize(s.trim().lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    /**
     * Reads only yyyy-MM-dd or dd/MM/yyyy with exact digit counts, so "5/3/2026" gives null.
     * Impossible dates throw during parsing and also give null.
     */
    private fun dataOuNulo(texto: String): LocalDate? = try {
        val v = texto.trim()
        when {
            v.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> LocalDate.parse(v)
            v.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) -> LocalDate.parse(v, dataBr)
            else -> null
        }
    } catch (_: Exception) { null }
    /**
     * Accepts "H:MM" or "HH:MM", padded to five characters ("7:30" becomes "07:30"), and forms
     * like "7h" (07:00) or "7h5" (07:05). Out-of-range values such as "25:00" throw and give null.
     */
    private fun horaOuNulo(texto: String): LocalTime? = try {
        val v = texto.trim()
        when {
            v.matches(Regex("\\d{1,2}:\\d{2}")) -> LocalTime.parse(v.padStart(5, '0'))
            v.matches(Regex("\\d{1,2}h\\d{0,2}", RegexOption.IGNORE_CASE)) -> {
                val p = v.lowercase().split('h')
                LocalTime.of(p[0].toInt(), p[1].ifBlank { "0" }.toInt())
            }
            else -> null
        }
    } catch (_: Exception) { null }
}
