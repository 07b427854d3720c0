/*
 * Turns trip data from CSV text, free-text notes or photo attachments into review items. Each item
 * carries a SHA-256 duplicate fingerprint, a duplicate flag, a historic flag and a list of pending
 * fields. The CSV and notes paths both go line by line: they extract the fields, fingerprint them,
 * then check the result against the company's non-cancelled existing trips and against items
 * already built in the same call. Because the result list grows as lines are processed, a repeated
 * line is flagged only against an earlier one, and the first occurrence stays unflagged. Photos
 * with OCR text reuse the notes path; photos without text become a placeholder with every trip
 * field pending.
 */
package com.drasavo.gestao.domain

import java.security.MessageDigest
import java.time.LocalDate
import java.util.Locale

/**
 * Orquestrador de ingestão de viagens.
 * Consolida CSV, Anotações e Fotos num formato de revisão em massa, com:
 * - Deduplicação por empresa + data + origem + destino + cliente + veículo.
 * - Campos ausentes listados como pendências editáveis.
 */
object ImportacaoViagensManager {

    /**
     * A null input becomes empty; the text is then trimmed, lowercased with the default locale and
     * has each whitespace run collapsed to one space, e.g. "  São   Paulo " becomes "são paulo".
     */
    private fun normalizar(s: String?): String {
        return (s ?: "").trim().lowercase().replace(Regex("\\s+"), " ")
    }

    /**
     * Splits only on separators outside double quotes. Quote characters stay in the field and are
     * stripped later by the caller's removeSurrounding, e.g. a;"b;c";d with ';' gives a, "b;c", d.
     */
    private fun dividirLinhaCsv(linha: String, separador: Char): List<String> {
        val campos = mutableListOf<String>()
        val atual = StringBuilder()
        var entreAspas = false
        for (c in linha) {
            when {
                c == '"' -> { entreAspas = !entreAspas; atual.append(c) }
                c == separador && !entreAspas -> { campos.add(atual.toString()); atual.clear() }
                else -> atual.append(c)
            }
        }
        // The last field is always added, so a trailing separator yields an empty final field.
        campos.add(atual.toString())
        return campos
    }

    /**
     * Gera um Fingerprint de Duplicidade (SHA-256) a partir dos campos normalizados da viagem.
     */
    fun gerarFingerprintDuplicidade(
        empresaId: String,
        dataSaida: LocalDate?,
        origem: String?,
        destino: String?,
        clienteNome: String?,
        veiculoClasse: String?
    ): String {
        // Missing parts get fixed placeholders, so two records lacking the same field still
        // collide. The vehicle is reduced to van, onibus or sem-veiculo; "van" is tested first,
        // and "A conferir" falls to sem-veiculo.
        val chave = listOf(
            normalizar(empresaId),
            dataSaida?.toString() ?: "sem-data",
            normalizar(origem).ifEmpty { "sem-origem" },
            normalizar(destino).ifEmpty { "sem-destino" },
            normalizar(clienteNome).ifEmpty { "sem-cliente" },
            when {
                normalizar(veiculoClasse).contains("van") -> "van"
                normalizar(veiculoClasse).contains("ônibus") || normalizar(veiculoClasse).contains("onibus") -> "onibus"
                else -> "sem-veiculo"
            }
        ).joinToString("|")

        // The key is encoded as UTF-8 and the 32 digest bytes are written as 64 lowercase hex
        // characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(chave.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Retorna o id da viagem não cancelada ou do item do lote atual com o mesmo fingerprint, ou null se não houver.
     */
    private fun detectarDuplicidadeContraExistentes(
        empresaId: String,
        fingerprint: String,
        dataSaida: LocalDate?,
        origem: String?,
        destino: String?,
        clienteNome: String?,
        viagensExistentes: List<ViagemOperacional>,
        loteAtual: List<ItemImportacaoRevisao>
    ): String? {
        // 1. Conflito com viagens operacionais já lançadas na frota
        viagensExistentes.forEach { v ->
            if (v.empresaId == empresaId && !v.situacao.equals("cancelada", true)) {
                // Each existing trip is fingerprinted with the same rules, so its tipoVeiculo goes
                // through the same van/onibus reduction.
                val fpExistente = gerarFingerprintDuplicidade(
                    v.empresaId,
                    v.dataSaida,
                    v.origem,
                    v.destino,
                    v.clienteNome,
                    v.tipoVeiculo
                )
                // The return inside the inline forEach leaves the whole function, so the first
                // match in list order wins.
                if (fpExistente == fingerprint) return v.id
            }
        }

        // 2. Conflito interno dentro do mesmo arquivo CSV ou lote de Anotações
        loteAtual.forEach { item ->
            if (item.empresaId == empresaId && item.fingerprintDedup == fingerprint) {
                // loteAtual holds only items added before the current line, so a later copy points
                // at the earlier item's id.
                return item.id
            }
        }

        return null
    }

    /**
     * Ponto de entrada para importação de arquivos CSV estruturados.
     * Suporta delimitadores vírgula ou ponto-e-vírgula.
     */
    fun importarCsvParaRevisao(
        csvConteudo: String,
        empresaIdAutenticada: String,
        viagensExistentes: List<ViagemOperacional>,
        dataReferencia: LocalDate = LocalDate.now()
    ): List<ItemImportacaoRevisao> {
        // Lines are trimmed, and blank lines and "#" lines are dropped before the header and
        // separator checks, so a leading comment never counts as the header.
        val linhas = csvConteudo.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }

        // Empty or comment-only input gives an empty list and skips the separator detection.
        if (linhas.isEmpty()) return emptyList()

        // Detecta o separador pela primeira linha
        val separador = if (linhas.first().contains(";")) ';' else ','

        // Detecta se a primeira linha é um cabeçalho
        val cabecalho = linhas.first().lowercase()
        // Any first line containing one of these words anywhere is treated as a header and
        // skipped.
        val temCabecalho = cabecalho.contains("cliente") || cabecalho.contains("data") || cabecalho.contains("origem")

        // The first line sets the separator for every row: any ';' in it selects ';', otherwise
        // ','.
        val linhasDados = if (temCabecalho) linhas.drop(1) else linhas

        val resultado = mutableListOf<ItemImportacaoRevisao>()

        // The index counts remaining data rows, so "linha N" in the id and observation is the row
        // position after filtering, not the file line.
        linhasDados.forEachIndexed { index, linha ->
            val colunas = dividirLinhaCsv(linha, separador).map { it.trim().removeSurrounding("\"") }

            // Columns are positional: client, phone, passengers, vehicle, departure date and time,
            // return date and time, origin, stops, destination, value. Absent columns become null.
            val clienteNome = colunas.getOrNull(0)?.takeIf { it.isNotBlank() }
            val telefone = colunas.getOrNull(1)?.takeIf { it.isNotBlank() }
            // Non-integer passenger text becomes null and is not listed as pending.
            val passageiros = colunas.getOrNull(2)?.toIntOrNull()
            val classeTexto = colunas.getOrNull(3) ?: ""
            val classeVeiculo = when {
                classeTexto.contains("van", true) -> "Van"
                classeTexto.contains("ônibus", true) || classeTexto.contains("onibus", true) -> "Ônibus"
                else -> "A conferir"
            }
            val dataSaida = colunas.getOrNull(4)?.let { SinalizacaoAgendaFrota.extrairDataConsulta(it, dataReferencia) }
            val horaSaida = colunas.getOrNull(5)?.takeIf { it.isNotBlank() }
            val dataRetorno = colunas.getOrNull(6)?.let { SinalizacaoAgendaFrota.extrairDataConsulta(it, dataReferencia) }
            val horaRetorno = colunas.getOrNull(7)?.takeIf { it.isNotBlank() }
            val origem = colunas.getOrNull(8)?.takeIf { it.isNotBlank() }
            // Stops share one column, separated by "|", with blank entries removed.
            val paradas = colunas.getOrNull(9)?.split("|")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            val destino = colunas.getOrNull(10)?.takeIf { it.isNotBlank() }
            val valorTexto = colunas.getOrNull(11) ?: ""
            // Removes R, $, whitespace and dots, then turns the comma into a decimal point: "R$
            // 1.234,50" becomes 1234.50, rounded to 123450 cents.
            val valorCentavos = valorTexto.replace(Regex("[R$\\s.]"), "").replace(",", ".").toDoubleOrNull()?.let { Math.round(it * 100) }

            // Lista de campos faltantes
            val campos = mutableListOf<String>()
            // Pending names are added in this fixed order; phone, passengers and value are never
            // listed.
            if (classeVeiculo == "A conferir") campos.add("veiculo")
            if (dataRetorno == null) campos.add("data_retorno")
            if (horaRetorno == null) campos.add("hora_retorno")
            if (clienteNome == null) campos.add("cliente")
            if (dataSaida == null) campos.add("data_saida")
            if (horaSaida == null) campos.add("hora_saida")
            if (origem == null) campos.add("origem")
            if (destino == null) campos.add("destino")

            // The fingerprint receives the display class ("Van", "Ônibus", "A conferir"), which is
            // reduced again inside.
            val fingerprint = gerarFingerprintDuplicidade(empresaIdAutenticada, dataSaida, origem, destino, clienteNome, classeVeiculo)
            // resultado is passed as the current batch so that rows repeated within the file are
            // caught.
            val dupId = detectarDuplicidadeContraExistentes(empresaIdAutenticada, fingerprint, dataSaida, origem, destino, clienteNome, viagensExistentes, resultado)

            // Arguments are positional and must follow the constructor's parameter order. The
            // historic flag is set when departure precedes dataReferencia, and embarques holds the
            // origin alone or nothing.
            resultado.add(
                ItemImportacaoRevisao(
                    "imp-csv-${index + 1}",
                    empresaIdAutenticada,
                    OrigemImportacaoViagem.CSV,
                    fingerprint,
                    dupId != null,
                    dupId,
                    dataSaida != null && dataSaida.isBefore(dataReferencia),
                    clienteNome,
                    telefone,
                    passageiros,
                    classeVeiculo,
                    dataSaida,
                    horaSaida,
                    dataRetorno,
                    horaRetorno,
                    origem,
                    listOfNotNull(origem),
                    paradas,
                    destino,
                    valorCentavos,
                    campos,
                    "Importado via CSV (linha ${index + 1})"
                )
            )
        }

        return resultado
    }

    /**
     * Reutiliza o extrator de contexto de conversa para transcrever listas de anotações ou textos de foto.
     */
    fun importarAnotacoesParaRevisao(
        linhasAnotacao: List<String>,
        empresaIdAutenticada: String,
        viagensExistentes: List<ViagemOperacional>,
        dataReferencia: LocalDate = LocalDate.now()
    ): List<ItemImportacaoRevisao> {
        val resultado = mutableListOf<ItemImportacaoRevisao>()

        // Each non-blank trimmed line yields one item, indexed after filtering.
        linhasAnotacao.map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { index, linha ->
            // Cada linha é tratada como uma conversa de mensagem única
            val rascunho = SinalizacaoAgendaFrota.reconstruirRascunhoDeContextoConversa(
                mensagensContexto = listOf(linha),
                dataReferencia = dataReferencia
            )

            // The draft's date texts are parsed into LocalDate with the same parser used for the
            // CSV date columns.
            val dataSaida = rascunho.dataSaida?.let { SinalizacaoAgendaFrota.extrairDataConsulta(it, dataReferencia) }
            val dataRetorno = rascunho.dataRetorno?.let { SinalizacaoAgendaFrota.extrairDataConsulta(it, dataReferencia) }

            val fingerprint = gerarFingerprintDuplicidade(empresaIdAutenticada, dataSaida, rascunho.origem, rascunho.destino, rascunho.clienteNome, rascunho.veiculoClasse)
            // Unlike the CSV path, the pending list is taken from the draft as is, and the
            // observation is the raw line.
            val dupId = detectarDuplicidadeContraExistentes(empresaIdAutenticada, fingerprint, dataSaida, rascunho.origem, rascunho.destino, rascunho.clienteNome, viagensExistentes, resultado)

            resultado.add(
                ItemImportacaoRevisao(
                    "imp-anot-${index + 1}",
                    empresaIdAutenticada,
                    OrigemImportacaoViagem.ANOTACAO,
                    fingerprint,
                    dupId != null,
                    dupId,
                    dataSaida != null && dataSaida.isBefore(dataReferencia),
                    rascunho.clienteNome,
                    rascunho.clienteTelefoneMascarado,
                    rascunho.passageiros,
                    rascunho.veiculoClasse,
                    dataSaida,
                    rascunho.horaSaida,
                    dataRetorno,
                    rascunho.horaRetorno,
                    rascunho.origem,
                    rascunho.embarques,
                    rascunho.paradas,
                    rascunho.destino,
                    rascunho.valorEstimadoCentavos,
                    rascunho.camposPendentes,
                    linha
                )
            )
        }

        return resultado
    }

    /**
     * Processa um anexo fotográfico. Sem texto transcrito, gera um registro para revisão manual
     * identificado pelo hash da foto.
     */
    fun prepararEntradaFotoParaRevisao(
        fotoHashSha256: String,
        textoOcrExtraidoOpcional: String?,
        empresaIdAutenticada: String,
        viagensExistentes: List<ViagemOperacional>,
        dataReferencia: LocalDate = LocalDate.now()
    ): ItemImportacaoRevisao {
        // Null or whitespace-only OCR text becomes empty and leads to the placeholder branch.
        val textoLimpo = textoOcrExtraidoOpcional?.trim().orEmpty()

        // Since textoLimpo is non-empty and already trimmed, the notes path returns exactly one
        // item, so first() has an element. Its batch check sees only an empty batch.
        if (textoLimpo.isNotEmpty()) {
            // Com texto transcrito, roteamos para o motor de anotação
            val processadoviaFoto = importarAnotacoesParaRevisao(
                listOf(textoLimpo),
                empresaIdAutenticada,
                viagensExistentes,
                dataReferencia
            ).first()

            // The fingerprint, duplicate flag and extracted fields come from the text. The id uses
            // the first 8 hash characters, so hashes sharing that prefix share an id.
            return processadoviaFoto.copy(
                id = "imp-foto-${fotoHashSha256.take(8)}",
                origemImportacao = OrigemImportacaoViagem.FOTO,
                fotoHashSha256 = fotoHashSha256
            )
        }

        // Sem texto transcrito -> registro da imagem para conferência humana
        val fingerprint = "foto:${empresaIdAutenticada}:${fotoHashSha256}"
        // Every trip field is empty, and pending adds transcricao_foto_manual to the names the CSV
        // path uses.
        val item = ItemImportacaoRevisao(
            id = "imp-foto-${fotoHashSha256.take(8)}",
            empresaId = empresaIdAutenticada,
            origemImportacao = OrigemImportacaoViagem.FOTO,
            fingerprintDedup = fingerprint,
            duplicidadeDetectada = false,
            viagemDuplicadaId = null,
            ehHistorico = false,
            clienteNome = null,
            clienteTelefone = null,
            passageiros = null,
            veiculoClasse = "A conferir",
            dataSaida = null,
            horaSaida = null,
            dataRetorno = null,
            horaRetorno = null,
            origem = null,
            embarques = emptyList(),
            paradas = emptyList(),
            destino = null,
            valorCentavos = null,
            camposPendentes = listOf(
                "veiculo",
                "data_retorno",
                "hora_retorno",
                "transcricao_foto_manual",
                "cliente",
                "data_saida",
                "hora_saida",
                "origem",
                "destino"
            ),
            observacoes = "Foto anexada para conferência humana (sem OCR automático).",
            fotoHashSha256 = fotoHashSha256
        )

        return item
    }
}
