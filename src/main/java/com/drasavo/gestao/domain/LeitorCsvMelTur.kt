/*
 * Turns legacy trip CSV text into RegistroOrigem records plus per-row error messages, and can feed
 * those records into ImportadorDryRun to build a reconciliation report. lerCsv drives the flow:
 * dividirLinhasCsv splits the text into logical rows, keeping newlines that sit inside quotes.
 * detectarDelimitador picks the separator from the header row, parseLinhaCsv splits fields, and
 * mapearCabecalhos with normalizarTexto maps header names to ColunaCsv. Each data row is checked
 * with parseDataBrOuIso, parseHora and parseValorReais, and a bad row becomes an error message
 * instead of aborting the read. The object keeps no mutable state, only two shared formatters.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.dto.ViagemDto
import java.math.BigDecimal
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * Leitor de CSV legado de viagens.
 *
 * Regras principais:
 * - suporta delimitador `;` e `,`;
 * - respeita campos entre aspas com quebra de linha;
 * - evita deslocamento por coluna vazia;
 * - valida formatos críticos de data/hora e valor.
 */
object LeitorCsvMelTur {

    /**
     * STRICT resolving makes out-of-range day or month values fail to parse instead of being
     * adjusted to a nearby valid date. dataIso is also the format every date returned by
     * parseDataBrOuIso is written in.
     */
    private val dataIso: DateTimeFormatter =
        DateTimeFormatter.ofPattern("").withResolverStyle(ResolverStyle.STRICT)

    private val dataBr: DateTimeFormatter =
        DateTimeFormatter.ofPattern("").withResolverStyle(ResolverStyle.STRICT)

    /**
     * Returns early with a single error and no records when quotes are unbalanced, the file is
     * empty or required headers are missing. Otherwise each data row either adds one record or one
     * error, so a single bad row never discards the rest.
     */
    fun lerCsv(conteudo: String): ResultadoLeituraCsv {
        val texto = conteudo.removePrefix("")
        val linhas = dividirLinhasCsv(texto)
        // Parity is counted over the whole raw input before any row is read. An escaped quote
        // written as two quotes adds two, so it leaves the parity unchanged, while one stray quote
        // rejects the entire file.
        val aspasInvalidas = conteudo.count { it == '"' } % 2 != 0
        if (aspasInvalidas) {
            return ResultadoLeituraCsv(
                registros = emptyList(),
                errosLinhas = listOf("Aspas não fechadas no CSV."),
                totalLinhasProcessadas = 0,
                cabecalhosEncontrados = emptyList()
            )
        }

        // dividirLinhasCsv drops blank rows, so input made only of whitespace and line breaks also
        // ends up here.
        if (linhas.isEmpty()) {
            return ResultadoLeituraCsv(
                registros = emptyList(),
                errosLinhas = listOf("Arquivo CSV vazio."),
                totalLinhasProcessadas = 0,
                cabecalhosEncontrados = emptyList()
            )
        }

        // Only the first logical row, the header, decides the delimiter, and every data row is
        // split with that same character.
        val delimitador = detectarDelimitador(linhas.first())
        val cabecalho = parseLinhaCsv(linhas.first(), delimitador)
        val mapa = mapearCabecalhos(cabecalho)
        val obrigatorias = listOf(
            ColunaCsv.CLIENTE,
            ColunaCsv.ORIGEM,
            ColunaCsv.DESTINO,
            ColunaCsv.DATA_SAIDA
        )
        // These four fields must each be mapped by some header. Any other ColunaCsv may be absent,
        // and extrair then simply yields null for it.
        val ausentes = obrigatorias.filterNot { mapa.values.contains(it) }
        if (ausentes.isNotEmpty()) {
            return ResultadoLeituraCsv(
                registros = emptyList(),
                errosLinhas = listOf("Cabeçalhos obrigatórios ausentes no CSV: ${ausentes.joinToString(", ") { it.name }}."),
                totalLinhasProcessadas = 0,
                cabecalhosEncontrados = cabecalho
            )
        }

        // Inverting the map is safe because mapearCabecalhos keeps a single index per ColunaCsv,
        // so no two entries collide.
        val indexPorColuna = mapa.entries.associate { (indice, coluna) -> coluna to indice }

        val registros = mutableListOf<RegistroOrigem>()
        val erros = mutableListOf<String>()

        // Index 0 is the header. Error messages use linhaIndex + 1, which counts logical rows
        // after quoted newlines are merged and blank rows removed, not physical lines of the file.
        for (linhaIndex in 1 until linhas.size) {
            val linhaBruta = linhas[linhaIndex].trim()
            if (linhaBruta.isBlank()) continue

            val colunas = parseLinhaCsv(linhaBruta, delimitador)
            try {
                // Guards against shifted columns: a header with 5 fields and a row with 4 fails
                // the row. A trailing delimiter still counts as an extra empty field.
                require(colunas.size == cabecalho.size) { "Quantidade de colunas diferente do cabeçalho" }

                // Returns the trimmed cell, or null when the field has no mapped column or the
                // cell is blank, so callers treat empty and missing alike.
                fun extrair(coluna: ColunaCsv): String? {
                    val indice = indexPorColuna[coluna] ?: return null
                    if (indice >= colunas.size) return null
                    return colunas[indice].trim().ifBlank { null }
                }

                val cliente = extrair(ColunaCsv.CLIENTE).orEmpty()
                val origem = extrair(ColunaCsv.ORIGEM).orEmpty()
                val destino = extrair(ColunaCsv.DESTINO).orEmpty()

                val dataSaidaBruta = extrair(ColunaCsv.DATA_SAIDA).orEmpty()
                // When the raw text does not parse, the check below rejects the row anyway. In
                // practice dataSaida therefore ends up as the normalized date or an empty string.
                val dataSaida = parseDataBrOuIso(dataSaidaBruta) ?: dataSaidaBruta

                val datasOriginais = listOf(
                    ColunaCsv.DATA_SAIDA,
                    ColunaCsv.DATA_RETORNO,
                    ColunaCsv.DATA_FIM_SERVICO
                )

                datasOriginais.forEach { coluna ->
                    val bruto = extrair(coluna)
                    // The header text is normalized before the TRAJETO test, so accents and letter
                    // case in the header do not matter.
                    val colunaEhTrajetoRetorno =
                        coluna == ColunaCsv.DATA_RETORNO &&
                            indexPorColuna[coluna]?.let { idx ->
                                normalizarTexto(cabecalho[idx]).contains("TRAJETO")
                            } == true

                    // Any non-blank date must parse. The one exception is a trajectory return
                    // column whose value has no digit, such as "a combinar". That row passes, and
                    // dataRetorno ends up null because parsing fails again when the record is
                    // built.
                    if (bruto != null && parseDataBrOuIso(bruto) == null) {
                        // Em coluna de retorno de trajeto, texto sem dígitos é aceito
                        // e o retorno fica vazio no registro.
                        val pareceLembreteTrajeto =
                            colunaEhTrajetoRetorno && !Regex("[0-9]").containsMatchIn(bruto)
                        require(pareceLembreteTrajeto) { "Data inválida em $coluna" }
                    }
                }

                // parseHora only reshapes the text, so LocalTime.parse is the real check that hour
                // and minute are within range.
                listOf(ColunaCsv.HORA_SAIDA, ColunaCsv.HORA_RETORNO, ColunaCsv.HORA_FIM_SERVICO).forEach { coluna ->
                    val bruto = extrair(coluna)
                    val hora = parseHora(bruto)
                    if (bruto != null) {
                        require(hora != null && runCatching { LocalTime.parse(hora) }.isSuccess) { "Horário inválido em $coluna" }
                    }
                }

                val valorBruto = extrair(ColunaCsv.VALOR)
                val valorCentavos = parseValorReais(valorBruto)
                // A present value must parse to whole centavos and be zero or positive. A blank
                // cell is allowed and gives valorCentavos null.
                if (valorBruto != null) {
                    require(valorCentavos != null && valorCentavos >= 0) { "Valor inválido" }
                }

                // Values are extracted and parsed again here. The checks above guarantee that
                // every non-blank date, hour and value cell yields a non-null result, apart from
                // the trajectory-return exception.
                registros += RegistroOrigem(
                    idOrigem = extrair(ColunaCsv.ID_ORIGEM),
                    fonteOrigem = "csv",
                    clienteNome = cliente,
                    origem = origem,
                    destino = destino,
                    dataSaida = dataSaida,
                    horaSaida = parseHora(extrair(ColunaCsv.HORA_SAIDA)),
                    dataRetorno = parseDataBrOuIso(extrair(ColunaCsv.DATA_RETORNO)),
                    horaRetorno = parseHora(extrair(ColunaCsv.HORA_RETORNO)),
                    dataFimServico = parseDataBrOuIso(extrair(ColunaCsv.DATA_FIM_SERVICO)),
                    horaFimServico = parseHora(extrair(ColunaCsv.HORA_FIM_SERVICO)),
                    veiculo = extrair(ColunaCsv.VEICULO),
                    tipoOperacao = extrair(ColunaCsv.TIPO_OPERACAO),
                    valorCentavos = parseValorReais(extrair(ColunaCsv.VALOR)),
                    situacao = extrair(ColunaCsv.SITUACAO)
                )
            } catch (exception: Exception) {
                // Catches the IllegalArgumentException thrown by require as well as any other
                // failure. The require message appears in parentheses.
                erros += "Linha ${linhaIndex + 1}: falha no processamento dos campos (${exception.message ?: "formato invalido"})."
            }
        }

        // The count covers every logical row after the header, both records and failed rows.
        return ResultadoLeituraCsv(
            registros = registros,
            errosLinhas = erros,
            totalLinhasProcessadas = linhas.size - 1,
            cabecalhosEncontrados = cabecalho
        )
    }

    /**
     * hoje defaults to the current date and is passed unchanged to the simulation.
     */
    fun executarDryRun(
        conteudoCsv: String,
        cadastradas: List<ViagemDto>,
        hoje: LocalDate = LocalDate.now()
    ): RelatorioDryRun {
        val leitura = lerCsv(conteudoCsv)
        // Only rows that passed validation are simulated. Rows with errors never reach
        // ImportadorDryRun.
        val relatorio = ImportadorDryRun.simular(
            origem = leitura.registros,
            cadastradas = cadastradas,
            hoje = hoje
        )

        if (leitura.errosLinhas.isEmpty()) return relatorio

        // Each row error becomes a DADOS_INCOMPLETOS item whose origin has empty cliente, origem,
        // destino and dataSaida. The error text is its only reason.
        val errosComoItens = leitura.errosLinhas.map { erro ->
            ItemRelatorioDryRun(
                status = StatusReconciliacao.DADOS_INCOMPLETOS,
                origem = RegistroOrigem(
                    clienteNome = "",
                    origem = "",
                    destino = "",
                    dataSaida = ""
                ),
                motivos = listOf(erro)
            )
        }

        // Error items are appended after the simulated items, keeping the simulation order first.
        return RelatorioDryRun(itens = relatorio.itens + errosComoItens)
    }

    /**
     * With a comma present, dots are treated as thousands separators and the comma as the decimal
     * point: "1.234,56" becomes "1234.56", then 123456 centavos. Without a comma a dot is decimal,
     * so "12.5" gives 1250. "1,234" becomes 123.4 after the shift, longValueExact throws, and the
     * result is null.
     */
    fun parseValorReais(texto: String?): Long? =
        texto
            ?.trim()
            ?.replace("", "", ignoreCase = true)
            ?.replace(" ", "")
            ?.takeIf { it.isNotBlank() }
            ?.let { bruto ->
                runCatching {
                    val normalizado = if (bruto.contains(",")) {
                        bruto.replace(".", "").replace(",", ".")
                    } else {
                        bruto
                    }
                    BigDecimal(normalizado)
                        .movePointRight(2)
                        .longValueExact()
                }.getOrNull()
            }

    /**
     * An ISO-looking match is tried first and the Brazilian form only when none is found. Either
     * way the result is formatted with dataIso. find locates the date inside surrounding text, and
     * any parse failure returns null.
     */
    fun parseDataBrOuIso(texto: String?): String? =
        texto
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { bruto ->
                val padraoIso = Regex("")
                val padraoBr = Regex("")
                runCatching {
                    when (val encontradoIso = padraoIso.find(bruto)) {
                        null -> padraoBr.find(bruto)?.let { LocalDate.parse(it.value, dataBr).format(dataIso) }
                        else -> LocalDate.parse(encontradoIso.value, dataIso).format(dataIso)
                    }
                }.getOrNull()
            }

    /**
     * The first match found in the text is used when there is one, otherwise the whole trimmed
     * text. The second accepted shape is returned with a leading "0". The result is not
     * range-checked here.
     */
    fun parseHora(texto: String?): String? =
        texto
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { bruto ->
                val candidato = Regex("").find(bruto)?.value ?: bruto
                when {
                    candidato.matches(Regex("")) -> candidato
                    candidato.matches(Regex("")) -> "0$candidato"
                    else -> null
                }
            }

    /**
     * Ties go to ';', so a header with one of each, like "a,b;c", is split on ';'.
     */
    private fun detectarDelimitador(primeiraLinha: String): Char {
        val pontoEVirgula = primeiraLinha.count { it == ';' }
        val virgula = primeiraLinha.count { it == ',' }
        return if (virgula > pontoEVirgula) ',' else ';'
    }

    /**
     * Rules are checked in order and the first match wins, so exact names come before substring
     * matches. A header like "CLIENTE_ORIGEM" maps to CLIENTE because that test comes first.
     * Headers that match nothing are ignored, and a repeated field keeps its earliest column.
     */
    private fun mapearCabecalhos(tokens: List<String>): Map<Int, ColunaCsv> {
        val resultado = mutableMapOf<Int, ColunaCsv>()
        tokens.forEachIndexed { indice, bruto ->
            val token = normalizarTexto(bruto)
            val coluna = when {
                token in setOf("", "ID_ORIGEM", "IDORIGEM", "CODIGO", "IDENTIFICADOR") -> ColunaCsv.ID_ORIGEM
                token in setOf("CLIENTE", "NOME_DO_CLIENTE", "NOMEDOCLIENTE", "CLIENTE_NOME", "CONTRATANTE") -> ColunaCsv.CLIENTE
                token.contains("CLIENTE") -> ColunaCsv.CLIENTE
                token in setOf("ORIGEM", "CIDADE_ORIGEM", "LOCAL_ORIGEM", "PARTIDA", "EMBARQUE_ORIGEM", "EMBARQUE") -> ColunaCsv.ORIGEM
                token.contains("ORIGEM") || token.contains("EMBARQUE") -> ColunaCsv.ORIGEM
                token in setOf("DESTINO", "CIDADE_DESTINO", "LOCAL_DESTINO", "CHEGADA") -> ColunaCsv.DESTINO
                token.contains("DESTINO") -> ColunaCsv.DESTINO
                token in setOf("DATA", "DATA_SAIDA", "DATASAIDA", "DATA_PARTIDA", "DATAPARTIDA", "", "DATA_DA_VIAGEM", "DATA_VIAGEM") -> ColunaCsv.DATA_SAIDA
                token.contains("DATA") && !token.contains("RETORNO") && !token.contains("") && !token.contains("CONFERENCIA") -> ColunaCsv.DATA_SAIDA
                token in setOf("HORA", "HORA_SAIDA", "HORASAIDA", "HORA_PARTIDA", "HORARIO", "HORARIO_DE_SAIDA", "HORA_DE_SAIDA") -> ColunaCsv.HORA_SAIDA
                token.contains("HORA") && !token.contains("RETORNO") && !token.contains("") -> ColunaCsv.HORA_SAIDA
                token in setOf("RETORNO", "DATA_RETORNO", "DATARETORNO", "DATA_VOLTA", "RETORNO_TRAJETO") -> ColunaCsv.DATA_RETORNO
                token.contains("RETORNO") && !token.contains("HORA") -> ColunaCsv.DATA_RETORNO
                token in setOf("HORA_RETORNO", "HORARETORNO", "HORA_VOLTA", "HORARIO_DE_RETORNO", "HORA_DE_RETORNO") -> ColunaCsv.HORA_RETORNO
                token.contains("HORA") && token.contains("RETORNO") -> ColunaCsv.HORA_RETORNO
                token in setOf("DATA_FIM_SERVICO", "DATAFIMSERVICO", "", "FIM_SERVICO_DATA") -> ColunaCsv.DATA_FIM_SERVICO
                token.contains("DATA") && token.contains("") -> ColunaCsv.DATA_FIM_SERVICO
                token in setOf("HORA_FIM_SERVICO", "HORAFIMSERVICO", "", "FIM_SERVICO_HORA") -> ColunaCsv.HORA_FIM_SERVICO
                token.contains("HORA") && token.contains("") -> ColunaCsv.HORA_FIM_SERVICO
                token in setOf("VEICULO", "TIPO_VEICULO", "FROTA", "TRANSPORTE") -> ColunaCsv.VEICULO
                token.contains("VEICULO") || token.contains("FROTA") -> ColunaCsv.VEICULO
                token in setOf("OPERACAO", "TIPO_OPERACAO", "TIPOOPERACAO", "MODALIDADE") -> ColunaCsv.TIPO_OPERACAO
                token.contains("OPERACAO") -> ColunaCsv.TIPO_OPERACAO
                token in setOf("VALOR", "VALOR_TOTAL", "VALORTOTAL", "VALOR_CONTRATO", "PRECO", "VALOR_COMBINADO", "VALOR_COMBINADO_R") -> ColunaCsv.VALOR
                token.contains("VALOR") || token.contains("PRECO") -> ColunaCsv.VALOR
                token in setOf("SITUACAO", "STATUS", "ESTADO") -> ColunaCsv.SITUACAO
                token.contains("SITUACAO") || token.contains("STATUS") -> ColunaCsv.SITUACAO
                else -> null
            } ?: return@forEachIndexed

            // Mantém apenas a primeira coluna do cabeçalho mapeada para cada campo.
            if (coluna !in resultado.values) {
                resultado[indice] = coluna
            }
        }
        return resultado
    }

    /**
     * NFD decomposition followed by removing combining marks strips accents, so "Situação" becomes
     * "SITUACAO". The upper-casing uses Locale.ROOT so results do not depend on the device locale.
     * Runs of underscores are then collapsed to one.
     */
    private fun normalizarTexto(valor: String): String {
        val semAcento = Normalizer.normalize(valor.trim().uppercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        return semAcento
            .replace("".toRegex(), "_")
            .replace("_+".toRegex(), "_")
            .trim(*charArrayOf())
    }

    /**
     * A quote toggles the in-quotes state and is kept in the output so parseLinhaCsv can still see
     * the field boundaries. CR or LF ends a row only outside quotes.
     */
    private fun dividirLinhasCsv(conteudo: String): List<String> {
        val linhas = mutableListOf<String>()
        val linhaAtual = StringBuilder()
        var emAspas = false

        var indice = 0
        while (indice < conteudo.length) {
            val caractere = conteudo[indice]
            when {
                caractere == '"' -> {
                    emAspas = !emAspas
                    linhaAtual.append(caractere)
                }
                (caractere == '\n' || caractere == '\r') && !emAspas -> {
                    // For "\r\n" the CR ends the row and the LF then finds an empty builder. That
                    // yields a blank string, which is not added, so no empty row appears.
                    if (caractere == '\n' || linhaAtual.isNotEmpty()) {
                        val linha = linhaAtual.toString().trimEnd(*charArrayOf())
                        if (linha.isNotBlank()) linhas += linha
                        linhaAtual.clear()
                    }
                }
                else -> linhaAtual.append(caractere)
            }
            indice += 1
        }

        // Keeps a final row that has no trailing line break.
        val ultimaLinha = linhaAtual.toString().trimEnd(*charArrayOf())
        if (ultimaLinha.isNotBlank()) linhas += ultimaLinha
        return linhas
    }

    /**
     * Inside quotes a doubled quote becomes one literal quote, and all other quote characters are
     * dropped. Fields are trimmed. There is always at least one field, and "a;b;" gives ["a", "b",
     * ""].
     */
    private fun parseLinhaCsv(linha: String, delimitador: Char): List<String> {
        val colunas = mutableListOf<String>()
        val atual = StringBuilder()
        var emAspas = false

        var indice = 0
        while (indice < linha.length) {
            val caractere = linha[indice]
            when {
                caractere == '"' -> {
                    if (emAspas && indice + 1 < linha.length && linha[indice + 1] == '"') {
                        atual.append('"')
                        indice += 1
                    } else {
                        emAspas = !emAspas
                    }
                }
                caractere == delimitador && !emAspas -> {
                    colunas += atual.toString().trim()
                    atual.clear()
                }
                else -> atual.append(caractere)
            }
            indice += 1
        }
        colunas += atual.toString().trim()
        return colunas
    }
}
