/*
 * Checks the id lists of five snapshot tables before a restore. Each list must have no blank id
 * and no repeated id, otherwise require throws IllegalArgumentException naming the first failing
 * table in call order.
 */
package com.drasavo.gestao.data.local

object ValidacaoChavesBackup {
    fun validar(
        viagens: List<String>,
        pontos: List<String>,
        lancamentos: List<String>,
        lotes: List<String>,
        cadastros: List<String>
    ) {
        validarTabela("viagens", viagens)
        validarTabela("pontos_itinerario", pontos)
        validarTabela("lancamentos_financeiros", lancamentos)
        validarTabela("lotes_importacao", lotes)
        validarTabela("cadastros_pendentes", cadastros)
    }

    private fun validarTabela(nome: String, ids: List<String>) {
        require(ids.all { it.isNotBlank() }) {
            "Snapshot contém identificador ausente em $nome; restauração bloqueada."
        }
        // A set smaller than the list means a repeat, e.g. [a, b, a] gives a set of size 2 against
        // a list of size 3.
        require(ids.toSet().size == ids.size) {
            "Snapshot contém identificadores duplicados em $nome; restauração bloqueada."
        }
    }
}
