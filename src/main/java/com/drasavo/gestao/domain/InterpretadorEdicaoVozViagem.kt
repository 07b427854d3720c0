/*
 * Turns a spoken Portuguese edit command about a trip into a proposal to change one field of a
 * ViagemEntity. interpretar trims and normalizes the command and requires an edit verb or a "field
 * para" opening. It then tests the fields in a fixed order: departure time, return time,
 * destination, origin, value, departure date, return date, vehicle, client. The first field whose
 * keywords appear and whose value can be extracted wins. Each PropostaEdicaoVoz carries the old
 * and new display strings and a lambda that copies the entity with the new value and a fresh
 * atualizadoEm; the private helpers extract and format values and share no state.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object InterpretadorEdicaoVozViagem {

    /**
     * Edit verbs in bare, "o " and "a " forms. Each entry passes through normalizar before
     * matching, which trims the trailing space, so the test is a plain prefix check on the
     * normalized command.
     */
    private val PREFIXOS_EDICAO = listOf(
        "muda o ",
        "muda a ",
        "muda ",
        "mudar o ",
        "mudar a ",
        "mudar ",
        "altera o ",
        "altera a ",
        "altera ",
        "alterar o ",
        "alterar a ",
        "alterar ",
        "corrige o ",
        "corrige a ",
        "corrige ",
        "corrigir o ",
        "corrigir a ",
        "corrigir ",
        "troca o ",
        "troca a ",
        "troca ",
        "trocar o ",
        "trocar a ",
        "trocar ",
        "atualiza o ",
        "atualiza a ",
        "atualiza ",
        "atualizar o ",
        "atualizar a ",
        "atualizar ",
        "coloca o ",
        "coloca a ",
        "coloca ",
        "colocar o ",
        "colocar a ",
        "colocar ",
        "ajusta o ",
        "ajusta a ",
        "ajusta ",
        "ajustar o ",
        "ajustar a ",
        "ajustar ",
        "modifica o ",
        "modifica a ",
        "modifica ",
        "modificar o ",
        "modificar a ",
        "modificar ",
        "edita o ",
        "edita a ",
        "edita ",
        "editar o ",
        "editar a ",
        "editar ",
        "bota o ",
        "bota a ",
        "bota ",
        "botar o ",
        "botar a ",
        "botar ",
        "define o ",
        "define a ",
        "define ",
        "definir o ",
        "definir a ",
        "definir "
    )

    /**
     * Returns null when the command is blank, has no lead-in verb or "field para" opening, or no
     * field yields a value. Branch order decides ambiguous commands: "muda a hora da volta para
     * 18h" contains "hora" but also "volta", so branch 1 is skipped and branch 2 yields
     * HORA_RETORNO 18:00.
     */
    fun interpretar(comandoVoz: String, viagem: ViagemEntity): PropostaEdicaoVoz? {
        // Remover ponto final ou vírgula final se houver
        val limpo = comandoVoz.trim().removeSuffix(".").removeSuffix(",")
        if (limpo.isBlank()) return null

        val lower = normalizar(limpo)
        // Both checks run on the normalized text, so a spoken "saída para" matches the unaccented
        // "saida para " entry.
        val possuiVerbo = PREFIXOS_EDICAO.any { lower.startsWith(normalizar(it)) }
        val possuiPreposicao = listOf(
            "saida para ", "destino para ", "origem para ", "valor para ", "data para ",
            "veiculo para ", "horario para ", "volta para ", "retorno para ", "cliente para "
        ).any { lower.startsWith(it) }

        if (!possuiVerbo && !possuiPreposicao) return null

        // 1) Hora saída
        if ((lower.contains("saida") || lower.contains("partida") || lower.contains("horario") || lower.contains("hora"))
            && !lower.contains("retorno") && !lower.contains("volta") && !mencionaDataSemHora(lower)
        ) {
            // This branch is skipped when the command names a date but no time pattern. For
            // example, "muda a data de saida para dia 15" falls through to the departure-date
            // branch.
            val h = extrairHorario(limpo)
            if (h != null) {
                // An absent current value is shown as "Não informado" in the proposal and is never
                // written back to the entity.
                val antigo = viagem.horaSaida ?: "Não informado"
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.HORA_SAIDA,
                    valorAtualFormatado = antigo,
                    novoValorFormatado = h,
                    comandoOriginal = limpo
                ) { it.copy(horaSaida = h, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 2) Hora retorno
        if ((lower.contains("retorno") || lower.contains("volta")) && !mencionaDataSemHora(lower)) {
            // Any command mentioning "retorno" or "volta" with a time lands here, because branch 1
            // excludes those words.
            val h = extrairHorario(limpo)
            if (h != null) {
                val antigo = viagem.horaRetorno ?: "Não informado"
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.HORA_RETORNO,
                    valorAtualFormatado = antigo,
                    novoValorFormatado = h,
                    comandoOriginal = limpo
                ) { it.copy(horaRetorno = h, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 3) Destino
        if (lower.contains("destino") || lower.contains("cidade destino") || lower.contains("ir para")) {
            // The destination is the original-cased text after the last "para", "p/" or "pra". A
            // command with none of these produces no destination proposal.
            val destino = extrairAposPara(limpo)
            if (destino.isNotBlank()) {
                val formatado = formatarCapitalizado(destino)
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.DESTINO,
                    valorAtualFormatado = viagem.destino,
                    novoValorFormatado = formatado,
                    comandoOriginal = limpo
                ) { it.copy(destino = formatado, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 4) Origem / saindo de / partindo de
        if (lower.contains("origem") || lower.contains("partindo de") || lower.contains("saindo de")) {
            // When there is no "para", the fallback takes the text after "saindo de " (10
            // characters) or "partindo de " (12 characters). For example, "corrige origem saindo
            // de campinas" gives "Campinas".
            val origem = extrairAposPara(limpo).ifBlank {
                if (lower.contains("saindo de ")) {
                    limpo.substring(lower.indexOf("saindo de ") + 10).trim()
                } else if (lower.contains("partindo de ")) {
                    limpo.substring(lower.indexOf("partindo de ") + 12).trim()
                } else {
                    ""
                }
            }
            if (origem.isNotBlank()) {
                val formatado = formatarCapitalizado(origem)
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.ORIGEM,
                    valorAtualFormatado = viagem.origem,
                    novoValorFormatado = formatado,
                    comandoOriginal = limpo
                ) { it.copy(origem = formatado, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 5) Valor
        if (lower.contains("valor") || lower.contains("preco") || lower.contains("contrato") || lower.contains("r$")) {
            val centavos = extrairCentavos(limpo)
            // Zero or unparseable amounts are rejected, so a command like "muda o valor para zero"
            // does not yield a VALOR proposal.
            if (centavos != null && centavos > 0) {
                val novoStr = formatarReais(centavos)
                val antigoStr = viagem.valorCentavos?.let { formatarReais(it) } ?: "Não informado"
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.VALOR,
                    valorAtualFormatado = antigoStr,
                    novoValorFormatado = novoStr,
                    comandoOriginal = limpo
                ) { it.copy(valorCentavos = centavos, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 6) Data saída
        if ((lower.contains("data") || lower.contains("dia")) && !lower.contains("retorno") && !lower.contains("volta")) {
            // The current departure date serves as the base, so "muda a data para dia 20" keeps
            // that trip's year and month.
            val data = extrairData(limpo, viagem.dataSaida)
            if (data != null) {
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.DATA_SAIDA,
                    valorAtualFormatado = formatarDataBr(viagem.dataSaida),
                    novoValorFormatado = formatarDataBr(data),
                    comandoOriginal = limpo
                ) { it.copy(dataSaida = data, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 7) Data retorno
        if ((lower.contains("data") || lower.contains("dia")) && (lower.contains("retorno") || lower.contains("volta"))) {
            // Without a stored return date, the departure date supplies the year and month for a
            // bare "dia X".
            val baseDataRetorno = viagem.dataRetorno ?: viagem.dataSaida
            val data = extrairData(limpo, baseDataRetorno)
            if (data != null) {
                val antigoStr = viagem.dataRetorno?.let { formatarDataBr(it) } ?: "Não informado"
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.DATA_RETORNO,
                    valorAtualFormatado = antigoStr,
                    novoValorFormatado = formatarDataBr(data),
                    comandoOriginal = limpo
                ) { it.copy(dataRetorno = data, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 8) Veículo
        if (lower.contains("veiculo") || lower.contains("onibus") || Regex("\\bvan\\b").containsMatchIn(lower) || lower.contains("micro")) {
            // Keyword priority is van, then micro, then onibus. "micro-onibus" contains both
            // "micro" and "onibus", so checking "micro" first maps it to Micro-ônibus.
            val veiculoBruto = when {
                Regex("\\bvan\\b").containsMatchIn(lower) -> "van"
                lower.contains("micro") -> "micro"
                lower.contains("onibus") -> "onibus"
                else -> extrairAposPara(limpo).trim()
            }

            if (veiculoBruto.isNotBlank()) {
                val tipoFormatado =
                    when (veiculoBruto.lowercase()) {
                        "van" -> "Van"
                        "micro" -> "Micro-ônibus"
                        "onibus" -> "Ônibus"
                        else -> formatarCapitalizado(veiculoBruto)
                    }
                // The entity stores the raw keyword or the raw text ("van", "micro", "onibus"),
                // while only the displayed new value uses the formatted name.
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.VEICULO,
                    valorAtualFormatado = viagem.veiculo,
                    novoValorFormatado = tipoFormatado,
                    comandoOriginal = limpo
                ) { it.copy(veiculo = veiculoBruto, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // 9) Cliente
        if (lower.contains("cliente") || lower.contains("passageiro")) {
            val nomeCliente = extrairAposPara(limpo)
            if (nomeCliente.isNotBlank()) {
                val formatado = formatarCapitalizado(nomeCliente)
                return PropostaEdicaoVoz(
                    campo = CampoEdicaoViagem.CLIENTE,
                    valorAtualFormatado = viagem.clienteNome,
                    novoValorFormatado = formatado,
                    comandoOriginal = limpo
                ) { it.copy(clienteNome = formatado, atualizadoEm = System.currentTimeMillis()) }
            }
        }

        // Reached when no branch both matched its keywords and extracted a value.
        return null
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and removing the marks
     * turns "ônibus" into "onibus". The result is lowercased and trimmed.
     */
    private fun normalizar(s: String): String {
        val lower = s.lowercase()
        val temp = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return temp.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").trim()
    }

    private fun mencionaDataSemHora(lower: String): Boolean {
        // A date counts as mentioned via the word "data" or "dia" followed by a digit. A time
        // counts via a digit followed by ":digit", "h" or "hora(s)". So "dia 15 as 8h" returns
        // false, and the time branches stay open.
        val mencionaData = lower.contains("data") || Regex("\\bdia\\s+\\d").containsMatchIn(lower)
        val mencionaHora = Regex("\\d(?::\\d|\\s*h(?:\\d|\\b)|\\s*horas?\\b)").containsMatchIn(lower)
        return mencionaData && !mencionaHora
    }

    /**
     * lastIndexOf makes the last connector win: "muda o destino para campinas para sorocaba"
     * yields "sorocaba". The offsets 6, 4 and 5 are the lengths of " para ", " p/ " and " pra ".
     * The surrounding spaces keep "para" inside other words from matching.
     */
    private fun extrairAposPara(texto: String): String {
        val lower = normalizar(texto)
        val idx1 = lower.lastIndexOf(" para ")
        if (idx1 != -1) return texto.substring(idx1 + 6).trim().removeSuffix(".")

        val idx2 = lower.lastIndexOf(" p/ ")
        if (idx2 != -1) return texto.substring(idx2 + 4).trim().removeSuffix(".")

        val idx3 = lower.lastIndexOf(" pra ")
        if (idx3 != -1) return texto.substring(idx3 + 5).trim().removeSuffix(".")

        return ""
    }

    private fun extrairHorario(texto: String): String? {
        val temp = normalizar(texto)
        // Accepts an optional "para as"/"as", a one- or two-digit hour, and optionally ":" or "h"
        // with two-digit minutes, or "hora(s)". The text is already lowercase, so only lowercase
        // "h" can occur.
        val regex = "(?:para\\s+(?:as\\s+)?|as\\s+)?(\\d{1,2})(?:[:hH](\\d{2})?|\\s*horas?)?".toRegex()
        val matches = regex.findAll(temp)

        var bestMatch: kotlin.text.MatchResult? = null
        // Keeps the last match with an hour from 0 to 23. For example, "muda a saida de 8h para
        // 14:30" returns "14:30".
        for (m in matches) {
            val hh = m.groupValues[1].toIntOrNull() ?: continue
            if (hh in 0..23) {
                bestMatch = m
            }
        }

        val m = bestMatch ?: return null
        val hh = m.groupValues[1].toIntOrNull() ?: return null
        // Missing minutes default to zero, so "9 horas" becomes "09:00".
        val mm = m.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }?.toIntOrNull() ?: 0

        if (hh !in 0..23 || mm !in 0..59) return null
        return String.format("%02d:%02d", hh, mm)
    }

    private fun extrairCentavos(texto: String): Long? {
        val temp = normalizar(texto)
        
        // Formato "X mil" (ex: 1,5 mil ou 2 mil)
        if (temp.contains("mil")) {
            // The "mil" form treats comma or dot as the decimal mark. For example, "1,5 mil" gives
            // 1.5 × 1000 × 100 = 150000 cents, truncated by toLong.
            val regexMil = "(\\d+(?:[,.]\\d+)?)\\s*mil".toRegex()
            val m = regexMil.find(temp)
            if (m != null) {
                val numStr = m.groupValues[1].replace(',', '.')
                val d = numStr.toDoubleOrNull()
                if (d != null) {
                    val valorReais = d * 1000
                    return (valorReais * 100).toLong()
                }
            }
        }

        // Padrão numérico com separadores de milhar e decimais
        val base = extrairAposPara(texto).ifBlank { texto }
        // Parses the text after the last connector, or the whole command if there is none.
        // Currency words are stripped case-insensitively.
        val clean = base.replace("r$", "", ignoreCase = true)
            .replace("reais", "", ignoreCase = true)
            .trim()

        // The integer part is either dot-grouped thousands or plain digits, optionally followed by
        // a comma and 1–2 decimals. For example, "R$ 1.250,5" gives 1250 and "5" padded to "50",
        // so 125050 cents.
        val regexMoeda = "(\\d{1,3}(?:\\.\\d{3})+|\\d+)(?:,(\\d{1,2}))?".toRegex()
        val m = regexMoeda.find(clean) ?: return null
        val inteiros = m.groupValues[1].replace(".", "").toLongOrNull() ?: return null
        val centsStr = m.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() } ?: "0"
        val centavos = centsStr.padEnd(2, '0').take(2).toLongOrNull() ?: 0L

        // An overflow throws ArithmeticException instead of wrapping. A digit run too long for
        // Long gives null earlier through toLongOrNull.
        return Math.addExact(Math.multiplyExact(inteiros, 100L), centavos)
    }

    private fun extrairData(texto: String, dataBaseIso: String): String? {
        val lower = normalizar(texto)
        // An unparseable base date falls back to today, which then supplies the default year and
        // month.
        val base = runCatching { LocalDate.parse(dataBaseIso) }.getOrNull() ?: LocalDate.now()

        // ISO completo
        val regexIso = "(\\d{4})-(\\d{2})-(\\d{2})".toRegex()
        // A valid yyyy-mm-dd in the command is returned unchanged. An invalid one falls through to
        // the other patterns.
        regexIso.find(texto)?.let { m -> if (runCatching { LocalDate.parse(m.value) }.isSuccess) return m.value }

        // dd/mm/yyyy ou dd/mm
        val regexBr = "(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?".toRegex()
        // Two-digit years get 2000 added, and a missing year takes the base year. For example,
        // "10/03/25" gives 2025-03-10. Impossible dates such as 31/02 make LocalDate.of throw,
        // which becomes null.
        regexBr.find(texto)?.let { m ->
            val d = m.groupValues[1].toIntOrNull() ?: return null
            val mo = m.groupValues[2].toIntOrNull() ?: return null
            val yRaw = m.groupValues.getOrNull(3)
            val y = yRaw?.takeIf { it.isNotBlank() }?.toIntOrNull()?.let { if (it < 100) 2000 + it else it } ?: base.year
            return runCatching { LocalDate.of(y, mo, d).format(DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
        }

        // dia X (ex.: dia 15)
        val regexDia = "(?:dia|o dia|para o dia|para|p/)\\s*(\\d{1,2})\\b".toRegex()
        // Uses the base year and month. Day 31 in a 30-day month fails inside runCatching and
        // returns null rather than rolling over.
        regexDia.find(lower)?.let { m ->
            val d = m.groupValues[1].toIntOrNull() ?: return null
            if (d !in 1..31) return null
            return runCatching { LocalDate.of(base.year, base.monthValue, d).format(DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
        }

        return null
    }

    private fun formatarCapitalizado(s: String): String {
        // Connectors stay lowercase, and other words get only their first letter uppercased with
        // the rest kept as is. For example, "sao jose dos campos" gives "Sao Jose dos Campos".
        val exceptions = setOf("de", "da", "do", "das", "dos", "e")
        return s.split(Regex("\\s+")).filter { it.isNotBlank() }
            .joinToString(" ") { p ->
                val minusc = p.lowercase()
                if (minusc in exceptions) {
                    minusc
                } else {
                    p.replaceFirstChar { it.uppercase() }
                }
            }
    }

    private fun formatarReais(centavos: Long): String {
        val r = centavos / 100
        val c = centavos % 100
        // Locale.GERMANY groups thousands with dots, so 123456 cents formats as "R$ 1.234,56".
        val inteiros = "%,d".format(Locale.GERMANY, r)
        return "R$ $inteiros,%02d".format(c)
    }

    private fun formatarDataBr(iso: String): String {
        // A string that is not an ISO date is shown as is instead of failing.
        val d = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return iso
        return "%02d/%02d/%04d".format(d.dayOfMonth, d.monthValue, d.year)
    }
}
