/*
 * Decides whether a voice-edit history event should be appended to an existing list of
 * ItemObservacaoInteligente. validar first checks that the event belongs to the given company and
 * trip and is complete. deveAcrescentar then checks the scope and id uniqueness of the existing
 * entries. Any inconsistency throws IllegalArgumentException, and the list itself is never
 * modified.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.domain.ItemObservacaoInteligente

object HistoricoEdicaoVoz {
    fun deveAcrescentar(
        existentes: List<ItemObservacaoInteligente>,
        evento: ItemObservacaoInteligente,
        empresaId: String,
        viagemId: String
    ): Boolean {
        validar(viagemId, empresaId, evento)
        // A single entry from another scope, or one with a blank id, rejects the whole history.
        val escoposInvalidos = existentes.any {
            it.empresaId != empresaId || it.viagemId != viagemId || it.id.isBlank()
        }
        if (escoposInvalidos) {
            throw IllegalArgumentException("Historico existente de outra empresa ou viagem; preservado para revisao.")
        }
        val ids = existentes.map(ItemObservacaoInteligente::id)
        if (ids.distinct().size != ids.size) {
            throw IllegalArgumentException("Historico com IDs duplicados; preservado para revisao.")
        }
        val existente = existentes.firstOrNull { it.id == evento.id }
        // An equal event already present returns false, so repeating the call with the same event
        // does not append it twice.
        if (existente != null && existente != evento) {
            throw IllegalArgumentException("Colisao de ID de auditoria com dados divergentes; historico preservado.")
        }
        return existente == null
    }

    fun validar(viagemId: String, empresaId: String, evento: ItemObservacaoInteligente) {
        val valido = viagemId.isNotBlank() && empresaId.isNotBlank() &&
            evento.id.isNotBlank() && evento.viagemId == viagemId &&
            evento.empresaId == empresaId &&
            evento.origemRegistro == "HISTORICO_ALTERACAO" &&
            evento.texto.isNotBlank() && evento.criadoEmIso.isNotBlank() &&
            evento.autorUid?.isNotBlank() != false

        if (!valido) {
            throw IllegalArgumentException("Evento de edicao por voz fora do escopo ou incompleto; intencao preservada.")
        }
    }
}
