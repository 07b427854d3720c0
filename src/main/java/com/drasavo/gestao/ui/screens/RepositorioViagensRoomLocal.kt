/*
 * Defines a suspend repository that reads trips, financial entries and sync status for a company,
 * with a Room implementation. The implementation queries by the account given at construction,
 * attaches server versions from SincronizacaoAgendaManager to trips, and maps rows to domain
 * objects.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.SincronizacaoAgendaManager
import com.drasavo.gestao.domain.LancamentoFinanceiroOperacional
import com.drasavo.gestao.domain.ViagemOperacional
import java.time.LocalDate

interface RepositorioViagensRoomLocal {
    suspend fun listarViagensPorEmpresa(empresaId: String): List<ViagemOperacional>

    /**
     * Implementations that do not override this report no entries.
     */
    suspend fun listarLancamentosFinanceirosPorEmpresa(
        empresaId: String
    ): List<LancamentoFinanceiroOperacional> = emptyList()
    suspend fun sincronizacaoLocalConcluida(empresaId: String): Boolean
}

/**
 * As viagens e os lançamentos da agenda deste aparelho (Room, na conta local), lidos na empresa
 * pedida; a agenda conta como sincronizada quando a fila offline está vazia.
 */
internal class RepositorioViagensRoomApp(
    private val ctx: Context,
    private val contaLocal: String,
    private val db: AppDatabase
) : RepositorioViagensRoomLocal {
    override suspend fun listarViagensPorEmpresa(empresaId: String): List<ViagemOperacional> {
        val versoes = SincronizacaoAgendaManager.obterMapaVersoesServidor(ctx, contaLocal)
        // The version map is read once per call and looked up by trip id. Rows for which
        // operacional returns null are left out.
        return db.viagemDao().listarViagensPorEmpresa(contaLocal).mapNotNull { operacional(it, empresaId, versoes[it.id]) }
    }

    /**
     * The DAO is filtered by contaLocal; empresaId is only copied into each result.
     */
    override suspend fun listarLancamentosFinanceirosPorEmpresa(empresaId: String): List<LancamentoFinanceiroOperacional> =
        db.viagemDao().listarLancamentosDaEmpresa(contaLocal).map {
            // A dataLancamento that LocalDate.parse rejects becomes a null date instead of failing
            // the whole list.
            LancamentoFinanceiroOperacional(
                it.id, it.viagemId, empresaId, it.tipo, it.valorCentavos, it.descricao,
                runCatching { LocalDate.parse(it.dataLancamento) }.getOrNull()
            )
        }

    override suspend fun sincronizacaoLocalConcluida(empresaId: String): Boolean =
        SincronizacaoAgendaManager.obterFilaOffline(ctx, contaLocal).isEmpty()
}
