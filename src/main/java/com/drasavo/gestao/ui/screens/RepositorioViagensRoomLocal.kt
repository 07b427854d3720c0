package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.domain.LancamentoFinanceiroOperacional
import com.drasavo.gestao.domain.ViagemOperacional

interface RepositorioViagensRoomLocal {
    suspend fun listarViagensPorEmpresa(empresaId: String): List<ViagemOperacional>

    /**
     * Defaults to an empty list, so implementations need not provide financial entries.
     */
    suspend fun listarLancamentosFinanceirosPorEmpresa(
        empresaId: String
    ): List<LancamentoFinanceiroOperacional> = emptyList()
    suspend fun sincronizacaoLocalConcluida(empresaId: String): Boolean
}
