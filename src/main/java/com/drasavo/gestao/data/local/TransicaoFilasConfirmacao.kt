/*
 * Computes in memory, for one local account, how a trip confirmation reshapes the offline sync
 * queue and the persisted confirmation queue. preparar validates the inputs and refuses a trip
 * with a pending OCC conflict. It then merges the item into a matching entry or appends it, and
 * drops that trip's entries from the offline queue. Nothing is written, so the caller must persist
 * the returned Resultado.
 */
package com.drasavo.gestao.data.local

internal object TransicaoFilasConfirmacao {
    data class Resultado(
        val offlineRestante: List<ItemFilaSincronizacao>,
        val confirmacoes: List<ItemFilaConfirmacaoPersistente>
    )

    // Decide uma transição em memória, sem escrever nada; devolve as novas filas.
    fun preparar(
        contaLocal: String,
        offline: List<ItemFilaSincronizacao>,
        confirmacoes: List<ItemFilaConfirmacaoPersistente>,
        item: ItemFilaConfirmacaoPersistente
    ): Resultado {
        /**
         * Any failing precondition throws IllegalArgumentException before either queue is
         * inspected.
         */
        require(
            contaLocal.isNotBlank() &&
                item.contaLocal == contaLocal &&
                item.viagemId.isNotBlank() &&
                item.idempotencyKey.isNotBlank() &&
                item.versaoBase > 0
        )
        require(offline.all { it.contaLocal == contaLocal && it.viagemId.isNotBlank() })
        require(confirmacoes.all {
            it.contaLocal == contaLocal &&
                it.viagemId.isNotBlank() &&
                it.idempotencyKey.isNotBlank()
        })
        /**
         * This runs before the final filter, so a conflicted offline mutation is never removed
         * from the queue.
         */
        check(offline.none { it.viagemId == item.viagemId && it.emConflito }) {
            "A viagem tem conflito OCC pendente na outbox; não descartar a operação."
        }
        /**
         * Matching on either field catches a key reused for another trip, because the check below
         * then requires both fields to agree.
         */
        val existente = confirmacoes.indexOfFirst {
            it.viagemId == item.viagemId ||
                it.idempotencyKey == item.idempotencyKey
        }
        val novas = confirmacoes.toMutableList()
        if (existente >= 0) {
            val anterior = confirmacoes[existente]
            check(
                anterior.viagemId == item.viagemId &&
                    anterior.idempotencyKey == item.idempotencyKey
            ) {
                "Chave de confirmação vinculada a outra viagem ou operação; filas preservadas."
            }
            // Offline entries for the trip block only a merge. A new item instead has them removed
            // from the returned queue.
            check(offline.none { it.viagemId == item.viagemId }) {
                "Existe outra mutação offline pendente para esta viagem; filas preservadas para conciliação."
            }
            novas[existente] = anterior.copy(
                tentativas = if (anterior.tentativas == Int.MAX_VALUE) {
                    Int.MAX_VALUE
                } else {
                    anterior.tentativas + 1
                },
                ultimoErro = item.ultimoErro ?: anterior.ultimoErro,
                emConflitoFrota = anterior.emConflitoFrota || item.emConflitoFrota
            )
        } else {
            novas += item
        }
        return Resultado(
            offlineRestante = offline.filterNot { it.viagemId == item.viagemId },
            confirmacoes = novas
        )
    }
}
