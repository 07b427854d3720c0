/*
 * Imports remote financial entries for one account into the local database. Rejected rows go into
 * the caller's falhas list, and each accepted id is returned with a hash of its body.
 */
package com.drasavo.gestao.data.local

class ImportacaoFinanceiraLote(
    private val db: AppDatabase,
    private val conta: String,
    private val rows: List<RegistroFinanceiroRemoto>,
    private val falhas: MutableList<String>,
) {
    suspend fun executar(): List<Pair<String, String>> {
        val locais = db.viagemDao().listarLancamentosDaEmpresa(conta).toMutableList()
        val prontos = mutableListOf<Pair<String, String>>()
        // false sorts before true, so rows with estornoDe are handled after the others.
        rows.sortedBy { it.estornoDe != null }.forEach { remoto ->
            if (db.viagemDao().existeViagemEmpresa(conta, remoto.viagemId) != 1) {
                falhas += "${remoto.id}: viagem ausente neste aparelho"; return@forEach
            }
            val local = ContratoFinanceiro.local(remoto, conta)
            val atual = locais.find { it.id == remoto.id }
            // The stored entry is compared with its last field reset to 0
            if (atual != null && atual.copy(criadoEm = 0L) != local) { falhas += "${remoto.id}: conflito imutavel"; return@forEach }
            if (atual == null) {
                db.viagemDao().inserirLancamentoNoEscopo(conta, local)
                locais += local
            }
            // Entries that were already stored and match are returned too, not only new inserts.
            prontos += remoto.id to ContratoFinanceiro.hash(remoto.id, ContratoFinanceiro.corpo(local, locais))
        }
        return prontos.toList()
    }
}
