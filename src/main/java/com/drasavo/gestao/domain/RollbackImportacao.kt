/*
 * Allows rolling back an import only when pontos and lancamentos are zero and every inserted trip
 * still belongs to the given company.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.model.ViagemEntity

object RollbackImportacao {

    fun permitido(
        empresaId: String,
        inseridas: List<ViagemEntity>,
        atuais: List<ViagemEntity>,
        pontos: Int,
        lancamentos: Int
    ): Boolean {
        if (empresaId.isBlank() || inseridas.isEmpty() || pontos != 0 || lancamentos != 0) return false
        // Repeated ids reject the rollback: ids [a, a] give one distinct id against two entries.
        if (inseridas.map { it.id }.distinct().size != inseridas.size) return false
        // Each inserted trip must still exist exactly once, unchanged, in the current data.
        return inseridas.all { inserida ->
            inserida.empresaId == empresaId &&
                atuais.singleOrNull { it.id == inserida.id && it.empresaId == empresaId } == inserida
        }
    }
}
