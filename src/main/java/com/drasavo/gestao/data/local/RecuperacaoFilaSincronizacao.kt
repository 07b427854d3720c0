/*
 * Reconciles an offline trip queue with a full remote snapshot, then merges the send result back
 * into the persisted queue. preparar checks that the account, the local entities and the remote
 * read all match in scope. It then sorts each trip's queued operation into one of three outcomes:
 * send, mark as conflict, or drop as already acknowledged, adjusting known versions as it goes.
 * mesclarPersistencia later takes the queue as it was at the start, the queue now and the send
 * result, together with a set of acknowledged ids of the kind preparar returns. For each trip it
 * decides which list survives.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.dto.RequisicaoMutacaoViagemDto
import com.drasavo.gestao.data.dto.TipoOperacaoDto
import com.drasavo.gestao.data.dto.VeiculoDto
import com.drasavo.gestao.data.dto.ViagemDto
import com.drasavo.gestao.data.model.ViagemEntity

/**
 * Comparação e preparação puras da fila offline. Não consulta contexto Android e recebe
 * snapshots completos para que dados divergentes fiquem seguros em conflito.
 */
internal object RecuperacaoFilaSincronizacao {
    fun preparar(
        conta: String,
        empresaRemota: String,
        locais: List<ViagemEntity>,
        fila: List<ItemFilaSincronizacao>,
        remotasCompletas: List<ViagemDto>,
        versoes: Map<String, Int>
    ): Preparacao {
        require(conta.isNotBlank() && empresaRemota.isNotBlank())
        // A failed require throws before anything is built, so the caller's queue is left
        // untouched.
        require(locais.all { it.empresaId == conta } && fila.all { it.contaLocal == conta }) {
            "Escopo local divergente; fila preservada."
        }
        validarLeitura(empresaRemota, remotasCompletas)
        // Repeated local ids are accepted only when every copy is equal, because associateBy below
        // keeps just the last copy.
        require(locais.groupBy { it.id }.values.all { copias -> copias.distinct().size == 1 })
        val remotasPorId = remotasCompletas.associateBy { it.id }
        val locaisPorId = locais.associateBy { it.id }
        val preparada = mutableListOf<ItemFilaSincronizacao>()
        val reconhecidas = mutableSetOf<String>()
        // Versions start as a copy of the input map, and only the trips handled below overwrite
        // their entry.
        val versoesAtualizadas = versoes.toMutableMap()
        fila.groupBy { it.viagemId }.forEach { (viagemId, operacoes) ->
            if (operacoes.distinct().size > 1) {
                preparada += operacoes.map {
                    it.conflito("Operacoes divergentes para a mesma viagem; confira a fila.")
                }
                return@forEach
            }
            val operacao = operacoes.first()
            val local = locaisPorId[viagemId]
            // Items that are already in conflict, or that have no local entity, pass through
            // unchanged.
            if (operacao.emConflito || local == null) {
                preparada += operacao
                return@forEach
            }
            // The local entity is turned into the request shape so it can be compared as a whole
            // with the normalized remote payload.
            val intencao = SincronizacaoAgendaManager.converterParaRequisicaoMutacao(local)
            val remota = remotasPorId[viagemId]
            if (remota == null && operacao.operacao == OperacaoFilaOffline.ATUALIZAR) {
                preparada += operacao.conflito("Viagem remota nao encontrada; nao sera recriada automaticamente.")
                return@forEach
            }
            // A trip that is missing remotely, while another remote trip has the same content
            // apart from its id, suggests a duplicate, so it is not created.
            if (remota == null &&
                remotasCompletas.any { outra -> outra.payload().copy(id = intencao.id) == intencao }
            ) {
                preparada += operacao.conflito("Conteudo remoto coincide com outro ID; confira possivel duplicidade.")
                return@forEach
            }
            if (remota == null) {
                preparada += operacao
                return@forEach
            }
            // Example: an update with base version 5 against remote version 3 becomes a conflict.
            if (remota != null && operacao.operacao == OperacaoFilaOffline.ATUALIZAR &&
                remota.versao < operacao.versaoBase
            ) {
                preparada += operacao.conflito("Versao remota anterior a base pendente; confira o estado.")
                return@forEach
            }
            // When the remote already matches the intended content, nothing is sent. The item
            // leaves the queue and the trip takes the remote version.
            if (remota != null && remota.payload() == intencao) {
                reconhecidas += viagemId
                versoesAtualizadas[viagemId] = remota.versao
            } else if (operacao.operacao != OperacaoFilaOffline.CRIAR &&
                remota?.versao == operacao.versaoBase
            ) {
                preparada += operacao
                versoesAtualizadas[viagemId] = operacao.versaoBase
            } else {
                preparada += operacao.conflito(
                    "Estado remoto divergente da intencao/base; resolucao explicita necessaria."
                )
            }
        }
        return Preparacao(preparada, reconhecidas, versoesAtualizadas)
    }

    private fun ItemFilaSincronizacao.conflito(motivo: String): ItemFilaSincronizacao =
        copy(emConflito = true, motivoConflito = motivo)

    /**
     * Every remote trip must belong to the given company, have a non-blank id and a version above
     * zero. Repeated ids must be identical copies.
     */
    fun validarLeitura(empresa: String, remotas: List<ViagemDto>) {
        require(empresa.isNotBlank() && remotas.all {
            it.empresaId == empresa && it.id.isNotBlank() && it.versao > 0
        }) { "Leitura remota fora da empresa autenticada; envio impedido." }
        require(remotas.groupBy { it.id }.values.all { copias -> copias.distinct().size == 1 }) {
            "Leitura remota ambigua; envio impedido."
        }
    }

    /**
     * Fields are trimmed, blank optional fields become null, enums map to fixed lowercase strings
     * and the status is lowercased, so formatting differences do not count as divergence.
     */
    private fun ViagemDto.payload() = RequisicaoMutacaoViagemDto(
        id.trim(), clienteNome.trim(), origem.trim(), destino.trim(), dataSaida.trim(),
        horaSaida?.trim()?.takeIf { it.isNotEmpty() }, dataRetorno?.trim()?.takeIf { it.isNotEmpty() },
        horaRetorno?.trim()?.takeIf { it.isNotEmpty() },
        when (veiculo) {
            VeiculoDto.ONIBUS -> "onibus"
            VeiculoDto.VAN -> "van"
            VeiculoDto.AMBOS -> "ambos"
            VeiculoDto.INDEFINIDO -> "indefinido"
        },
        when (tipoOperacao) {
            TipoOperacaoDto.PROPRIA -> "propria"
            TipoOperacaoDto.RECEBIDA_PARCEIRO -> "recebida_parceiro"
            TipoOperacaoDto.REPASSADA_PARCEIRO -> "repassada_parceiro"
            TipoOperacaoDto.A_CONFERIR -> "a_conferir"
        },
        valorCentavos, situacao.trim().lowercase(),
        dataFimServico = dataFimServico?.trim()?.takeIf { it.isNotEmpty() },
        horaFimServico = horaFimServico?.trim()?.takeIf { it.isNotEmpty() }
    )

    fun mesclarPersistencia(
        inicial: List<ItemFilaSincronizacao>,
        atual: List<ItemFilaSincronizacao>,
        resultado: List<ItemFilaSincronizacao>,
        reconhecidas: Set<String>,
        locaisAntes: List<ViagemEntity>,
        locaisAgora: List<ViagemEntity>
    ): Mescla {
        val anterioresPorId = locaisAntes.associateBy { it.id }
        val agoraPorId = locaisAgora.associateBy { it.id }
        val inicialPorViagem = inicial.groupBy { it.viagemId }
        val resultadoPorViagem = resultado.groupBy { it.viagemId }
        val fila = mutableListOf<ItemFilaSincronizacao>()
        val reconhecidasFinais = mutableSetOf<String>()
        val processadasComSucesso = mutableSetOf<String>()
        // Only trips present in the current queue are visited, so trips that exist only in the
        // initial queue or only in the result are dropped.
        atual.groupBy { it.viagemId }.forEach { (viagemId, atualViagem) ->
            val entradaViagem = inicialPorViagem[viagemId]
            val resultadoViagem = resultadoPorViagem[viagemId]
            // A trip that was added, removed or edited locally since preparation counts as
            // changed, because a missing entity compares as null.
            val localAlterado = anterioresPorId[viagemId] != agoraPorId[viagemId]
            // Any change since the start keeps the current items, so edits made during the send
            // are not overwritten.
            fila += if (atualViagem != entradaViagem || localAlterado) {
                atualViagem
            } else if (viagemId in reconhecidas) {
                // An acknowledged trip with no result entries leaves the queue and is counted as
                // processed.
                if (resultadoViagem.isNullOrEmpty()) {
                    processadasComSucesso += viagemId
                    reconhecidasFinais += viagemId
                    emptyList()
                } else {
                    atualViagem
                }
            } else {
                processadasComSucesso += viagemId
                // The result replaces the queued items. If the result has nothing for this trip,
                // the current items stay, but the trip is still counted as processed.
                resultadoViagem ?: atualViagem
            }
        }
        return Mescla(fila, reconhecidasFinais, processadasComSucesso)
    }

    /**
     * Holds the queue to persist, the acknowledged ids that were actually removed, and the trips
     * counted as processed.
     */
    data class Mescla(
        val fila: List<ItemFilaSincronizacao>,
        val reconhecidas: Set<String>,
        val processaveis: Set<String>
    )

    /**
     * Holds the queue to send or keep in conflict, the trips found already applied remotely, and
     * the merged version map.
     */
    data class Preparacao(
        val fila: List<ItemFilaSincronizacao>,
        val reconhecidas: Set<String>,
        val versoes: Map<String, Int>
    )
}
