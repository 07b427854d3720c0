/*
 * Validates a backup import batch given as pairs of trip id and company id. The company and the
 * list must be non-empty, trip ids must be unique and non-blank, and every pair's company must
 * equal empresaEsperada.
 */
package com.drasavo.gestao.data.local

object ValidacaoLoteImportacaoBackup {
    fun validar(empresaEsperada: String, viagensNoSnapshot: List<Pair<String, String>>) {
        require(empresaEsperada.isNotBlank()) { "Empresa do lote ausente." }
        require(viagensNoSnapshot.isNotEmpty()) { "Lote de importacao vazio ou ilegivel." }
        require(viagensNoSnapshot.map { it.first }.distinct().size == viagensNoSnapshot.size) {
            "Viagens duplicadas dentro do lote."
        }
        require(viagensNoSnapshot.all { it.first.isNotBlank() && it.second == empresaEsperada }) {
            "Snapshot de lote contem viagem de outra empresa ou id invalido."
        }
    }
}
