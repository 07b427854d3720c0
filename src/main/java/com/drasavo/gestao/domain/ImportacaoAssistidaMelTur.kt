/*
 * Builds a preview of a CSV trip import for one company without saving anything. gerarPrevia reads
 * the rows with LeitorCsvMelTur.lerCsv and turns each row into a ViagemEntity with a deterministic
 * UUID and vehicle, status and operation codes mapped from normalized text, collecting alerts and
 * errors along the way. It then splits those entities into new trips and duplicates, by checking
 * first the company's registered trips and then the new trips found earlier in the same batch.
 * normalizar is shared by the mapping and the duplicate matching, and mesmoConteudo decides
 * whether a duplicate carries different data. obterIdsLote rebuilds the same key, so for the same
 * input it yields the ids gerarPrevia assigns.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity
import java.text.Normalizer
import java.time.LocalDate
import java.util.UUID

/**
 * Orquestrador da importação assistida.
 * Detecta duplicidades e constrói a prévia sem gravar nada.
 */
object ImportacaoAssistidaMelTur {

    /**
     * Gera a prévia da importação baseada no conteúdo do CSV e nas viagens já cadastradas.
     */
    fun gerarPrevia(
        conteudoCsv: String,
        empresaId: String,
        cadastradas: List<ViagemEntity>
    ): PreviaImportacao {
        // A blank company id throws IllegalArgumentException before any parsing happens.
        require(empresaId.isNotBlank())

        val leitura = LeitorCsvMelTur.lerCsv(conteudoCsv)
        // With no parsed records, every count is zero, but the reader's line errors are still
        // passed through.
        if (leitura.registros.isEmpty()) {
            return PreviaImportacao(
                total = 0,
                novas = emptyList(),
                jaExistentes = emptyList(),
                confirmadas = 0,
                realizadas = 0,
                aConferir = 0,
                pendenciasConferencia = emptyList(),
                erros = leitura.errosLinhas
            )
        }

        val alertas = mutableListOf<String>()
        val erros = leitura.errosLinhas.toMutableList()

        // Holds the built entities, not just their ids, in CSV record order; the duplicate split
        // and the counts below both read it.
        val idsGerados = mutableListOf<ViagemEntity>()

        leitura.registros.forEachIndexed { index, linha ->
            val linhaNumero = index + 1

            // 1. Chave determinística (evita duplicidade inter-lotes)
            val chaveDeterministica = "MEL_TUR:$empresaId:${linha.dataSaida}:${linha.horaSaida ?: ""}:${linha.clienteNome}:${linha.origem}:${linha.destino}"
            // nameUUIDFromBytes gives a name-based UUID, so the same key always yields the same id
            // across imports. The key uses the raw, untrimmed fields, so a row differing only in
            // spaces gets another id; the flexible match further down still pairs those rows.
            val idDeterministico = UUID.nameUUIDFromBytes(chaveDeterministica.toByteArray()).toString()

            // 2. Mapear tipo de veículo de forma preservadora (sem inferir agressivamente)
            val veiculoStr = normalizar(linha.veiculo.orEmpty())
            // Order matters: the combined case is tested first, so "van e ônibus" becomes "ambos"
            // rather than "van". Example: "Ônibus 62" normalizes to "onibus 62", contains "62",
            // and so maps to "ambos".
            val tipoVeiculo = when {
                "ambos" in veiculoStr || "62" in veiculoStr || ("van" in veiculoStr && "onibus" in veiculoStr) -> "ambos"
                "van" in veiculoStr -> "van"
                "onibus" in veiculoStr -> "onibus"
                else -> "a_definir"
            }

            // 3. Mapear situação de forma preservadora (sem inferir agressivamente)
            val situacaoCsv = normalizar(linha.situacao.orEmpty())
            val situacaoFinal = when {
                // The comparisons are exact after normalization, so "Concluída" becomes
                // "concluida" and maps to "realizada", while "concluida ok" falls to the unknown
                // branch.
                situacaoCsv == "finalizada" || situacaoCsv == "concluida" || situacaoCsv == "realizada" -> "realizada"
                situacaoCsv == "confirmada" || situacaoCsv == "agendada" -> "confirmada"
                situacaoCsv == "cancelada" || situacaoCsv == "cancelado" -> "cancelada"
                // These statuses are kept as their normalized text rather than mapped to another
                // code.
                situacaoCsv == "orcamento" || situacaoCsv == "rascunho" || situacaoCsv == "cotacao" -> situacaoCsv
                // An empty status becomes "a_conferir" with no error; only an unrecognized value
                // adds an error.
                situacaoCsv.isEmpty() || situacaoCsv == "a conferir" || situacaoCsv == "a_conferir" -> "a_conferir"
                else -> {
                    erros.add("Item $linhaNumero: situação desconhecida; confira a fonte.")
                    "a_conferir"
                }
            }

            // 4. Mapear tipo de operação de forma preservadora
            val tipoOperCsv = normalizar(linha.tipoOperacao.orEmpty())
            val tipoOperacao = when {
                // An empty operation defaults to "propria"; an unrecognized one becomes
                // "a_conferir" and adds an error.
                tipoOperCsv == "executada pela mel tur" || tipoOperCsv == "propria" || tipoOperCsv.isEmpty() -> "propria"
                tipoOperCsv == "repassada a parceiro" || tipoOperCsv == "repassada_parceiro" -> "repassada_parceiro"
                tipoOperCsv == "recebida de parceiro" || tipoOperCsv == "recebida_parceiro" -> "recebida_parceiro"
                else -> {
                    erros.add("Item $linhaNumero: operação desconhecida; confira a fonte.")
                    "a_conferir"
                }
            }

            // Validações básicas de campos obrigatórios e da data de saída
            if (linha.clienteNome.isBlank() || linha.origem.isBlank() || linha.destino.isBlank() || runCatching { LocalDate.parse(linha.dataSaida) }.isFailure) {
                // The row is still built and counted after this error; the problem only shows up
                // in the preview. LocalDate.parse expects ISO yyyy-MM-dd and receives the
                // untrimmed value.
                erros.add("Item $linhaNumero: cliente, origem, destino ou data inválidos.")
            }

            // Blank optional fields are stored as null. atualizadoEm is set to the current time on
            // every preview, which is why mesmoConteudo ignores it.
            val viagem = ViagemEntity(
                id = idDeterministico,
                empresaId = empresaId,
                clienteNome = linha.clienteNome.trim(),
                origem = linha.origem.trim(),
                destino = linha.destino.trim(),
                dataSaida = linha.dataSaida.trim(),
                horaSaida = linha.horaSaida?.trim().takeIf { !it.isNullOrBlank() },
                dataRetorno = linha.dataRetorno?.trim().takeIf { !it.isNullOrBlank() },
                horaRetorno = linha.horaRetorno?.trim().takeIf { !it.isNullOrBlank() },
                veiculo = tipoVeiculo,
                tipoOperacao = tipoOperacao,
                valorCentavos = linha.valorCentavos,
                situacao = situacaoFinal,
                atualizadoEm = System.currentTimeMillis(),
                dataFimServico = linha.dataFimServico?.trim().takeIf { !it.isNullOrBlank() },
                horaFimServico = linha.horaFimServico?.trim().takeIf { !it.isNullOrBlank() }
            )

            // Alertas de dados ausentes
            if (tipoVeiculo == "a_definir") {
                // The alert text says the undefined vehicle value is preserved and availability is
                // uncertain.
                alertas.add("Item $linhaNumero: veículo a definir preservado; disponibilidade incerta.")
            }
            // The raw fields are tested for null, so a blank value that was stored as null above
            // does not raise this alert.
            if (linha.horaSaida == null || linha.dataFimServico == null || linha.horaFimServico == null) {
                alertas.add("Item $linhaNumero: horários incompletos; não garantem veículo livre.")
            }

            // Alerta de "CONFERIR" (Indicação explícita de análise humana na planilha)
            if (linha.clienteNome.trim().contains("conferir", ignoreCase = true) ||
                linha.origem.contains("conferir", ignoreCase = true) ||
                linha.destino.contains("conferir", ignoreCase = true)) {
                // The message adds the date and trimmed client name so the row can be found in the
                // spreadsheet.
                alertas.add("Item $linhaNumero (${linha.dataSaida} - ${linha.clienteNome.trim()}): Indicação 'a conferir' na planilha preservada.")
            }

            idsGerados.add(viagem)
        }

        // Separa as viagens novas das que já existem no cadastro da empresa ou no próprio lote
        val viagensNovasEncontradas = mutableListOf<ViagemEntity>()
        val conflitosCompleto = mutableListOf<ViagemEntity>()

        for (v in idsGerados) {
            // The company's registered trips are checked first, then new trips already accepted
            // from this batch. A match is either the same id, or the same date and time with equal
            // normalized client, origin and destination.
            val existente = cadastradas.filter { it.empresaId == empresaId }.find { cadastro ->
                // Mesmo ID OU duplicidade flexível (mesma data, hora, cliente, origem, destino normalizados)
                cadastro.id == v.id || (
                    cadastro.dataSaida == v.dataSaida &&
                    cadastro.horaSaida == v.horaSaida &&
                    normalizar(cadastro.clienteNome) == normalizar(v.clienteNome) &&
                    normalizar(cadastro.origem) == normalizar(v.origem) &&
                    normalizar(cadastro.destino) == normalizar(v.destino)
                )
            } ?: viagensNovasEncontradas.find { importada ->
                importada.id == v.id || (
                    importada.dataSaida == v.dataSaida &&
                    importada.horaSaida == v.horaSaida &&
                    normalizar(importada.clienteNome) == normalizar(v.clienteNome) &&
                    normalizar(importada.origem) == normalizar(v.origem) &&
                    normalizar(importada.destino) == normalizar(v.destino)
                )
            }

            // A duplicate always goes to jaExistentes, even when it is identical; an error is
            // added only when its content differs.
            if (existente != null) {
                // Só gera alerta quando os dados da duplicidade divergem.
                if (!mesmoConteudo(existente, v)) {
                    erros.add("Duplicidade com dados divergentes: confira o item antes de importar.")
                }
                conflitosCompleto.add(v)
            } else {
                viagensNovasEncontradas.add(v)
            }
        }

        // These counts cover every built row, duplicates included; other statuses such as
        // "cancelada" or "orcamento" are only part of total.
        val confirmadasCount = idsGerados.count { it.situacao == "confirmada" }
        val realizadasCount = idsGerados.count { it.situacao == "realizada" }
        val conferirCount = idsGerados.count { it.situacao == "a_conferir" }

        return PreviaImportacao(
            total = idsGerados.size,
            novas = viagensNovasEncontradas,
            jaExistentes = conflitosCompleto,
            confirmadas = confirmadasCount,
            realizadas = realizadasCount,
            aConferir = conferirCount,
            pendenciasConferencia = alertas,
            erros = erros
        )
    }

    /**
     * Normaliza texto para comparação: trim, minúsculas, remoção de acentos e espaços repetidos.
     */
    fun normalizar(s: String): String {
        // Example: "  São   Paulo " is trimmed and lowercased to "são   paulo". NFD then splits
        // "ã" into "a" plus a combining mark, the mark is removed, and the runs of spaces
        // collapse, giving "sao paulo".
        return s.trim().lowercase().let {
            Normalizer.normalize(it, Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
                .replace("\\s+".toRegex(), " ")
        }
    }

    /**
     * Verifica se o conteúdo de duas viagens é essencialmente idêntico ignorando o ID e o timestamp.
     * Aplica normalização consistente antes da comparação.
     */
    fun mesmoConteudo(a: ViagemEntity, b: ViagemEntity): Boolean {
        // Copying b's id and atualizadoEm into a2 makes data-class equality skip those two fields.
        // Every other field is compared exactly, including veiculo, situacao and valorCentavos.
        val a2 = a.copy(
            id = b.id,
            clienteNome = normalizar(a.clienteNome),
            origem = normalizar(a.origem),
            destino = normalizar(a.destino),
            atualizadoEm = b.atualizadoEm
        )
        val b2 = b.copy(
            clienteNome = normalizar(b.clienteNome),
            origem = normalizar(b.origem),
            destino = normalizar(b.destino)
        )
        return a2 == b2
    }

    /**
     * Obtém os IDs gerados de forma determinística para um lote CSV.
     */
    fun obterIdsLote(conteudoCsv: String, empresaId: String): List<String> {
        // The reader's line errors are dropped here; only the parsed records are used.
        val registros = LeitorCsvMelTur.lerCsv(conteudoCsv).registros
        return registros.map { linha ->
            val chaveDeterministica = "MEL_TUR:$empresaId:${linha.dataSaida}:${linha.horaSaida ?: ""}:${linha.clienteNome}:${linha.origem}:${linha.destino}"
            // This key format must match the one in gerarPrevia exactly, or the returned ids will
            // not match the preview ids.
            UUID.nameUUIDFromBytes(chaveDeterministica.toByteArray()).toString()
        }
    }
}
