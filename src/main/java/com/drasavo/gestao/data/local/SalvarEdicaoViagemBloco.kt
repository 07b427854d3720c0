/*
 * Saves a voice edit of a trip on Dispatchers.IO. It checks the trip's scope, then in one Room
 * transaction confirms the stored trip is unchanged, writes the altered trip and stores a pending
 * intent, with CadastroDuravel.recuperarProtegido called before and after.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun salvarEdicaoViagemBloco(
    context: Context,
    conta: String,
    db: AppDatabase,
    original: ViagemEntity,
    alterada: ViagemEntity,
    historicoVoz: com.drasavo.gestao.domain.ItemObservacaoInteligente
) = withContext(Dispatchers.IO) {
    CadastroDuravel.recuperarProtegido(context, conta, db)
    // Both trips must share a nonblank id and belong to conta.
    require(conta.isNotBlank() && original.id.isNotBlank() && original.id == alterada.id && original.empresaId == conta && alterada.empresaId == conta) { "Edicao por voz fora do escopo da empresa." }
    SincronizacaoAgendaManager.validarArmazenamentoFilas(context, conta)
    db.withTransaction {
        // Errors thrown inside withTransaction roll it back, so nothing is written.
        if (db.viagemDao().listarCadastrosPendentes(conta).isNotEmpty()) error("Outra alteracao incompleta deve ser recuperada antes da voz.")
        val atual = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == original.id }
        // Whole-entity equality: any concurrent change, or a missing trip (null), aborts.
        if (atual != original) error("A viagem mudou durante a edicao por voz; reabra os detalhes.")
        val intencao = IntencaoCadastro(UUID.randomUUID().toString(), alterada, emptyList(), null, "", null, "", true, historicoVoz)
        RecuperacaoCadastro.validarEdicaoViagem(intencao)
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(alterada))
        // The trip and its JSON intent commit together or not at all.
        db.viagemDao().inserirCadastroPendente(CadastroPendenteEntity(intencao.id, conta, CadastroDuravel.json.encodeToString(IntencaoCadastro.serializer(), intencao)))
    }
    CadastroDuravel.recuperarProtegido(context, conta, db)
}
