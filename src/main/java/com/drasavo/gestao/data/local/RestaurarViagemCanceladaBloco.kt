/*
 * Returns a cancelled trip of one account to draft and records the step as a pending registration
 * intent. Results go back to the caller through the two Ref holders: jaRascunho reports that the
 * trip was already a draft, and momentoOperacao carries the timestamp used.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.ViagemEntity
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.serialization.encodeToString

class RestaurarViagemCanceladaBloco(
    private val db: AppDatabase,
    private val conta: String,
    private val jaRascunho: Ref.BooleanRef,
    private val momentoOperacao: Ref.LongRef,
    private val uid: String,
    private val viagem: ViagemEntity
) {
    suspend operator fun invoke() {
        // Refuses to start while the account has any pending registration.
        check(db.viagemDao().listarCadastrosPendentes(conta).isEmpty()) {
            "Outra operação incompleta precisa ser recuperada antes da restauração."
        }
        val atual = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == viagem.id }
        require(atual != null && atual.empresaId == conta) { "Viagem não encontrada para restauração." }
        // An existing draft writes nothing and reports its stored atualizadoEm as the operation
        // time.
        if (atual.situacao == "rascunho") {
            jaRascunho.element = true
            momentoOperacao.element = atual.atualizadoEm
            return
        }
        // The new timestamp is always later than the stored one. For example, stored 5000 with a
        // clock of 4000 gives 5001.
        momentoOperacao.element = maxOf(System.currentTimeMillis(), atual.atualizadoEm + 1L)
        val restaurada = atual.copy(situacao = "rascunho", atualizadoEm = momentoOperacao.element)
        val requestId = UUID.randomUUID().toString()
        val intencao = IntencaoCadastro(
            requestId,
            restaurada,
            emptyList(),
            null,
            "",
            null,
            "",
            true,
            acaoExclusao = "restaurar_viagem_cancelada",
            uidExclusao = uid,
            emExclusao = momentoOperacao.element
        )
        // Validation happens before any write, so if it throws, neither the trip nor the pending
        // record is saved.
        RecuperacaoCadastro.validarEdicaoViagem(intencao)
        // The restored trip is saved first, then the pending record is inserted.
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(restaurada))
        val json = ExclusaoLogicaLocal.json.encodeToString(intencao)
        db.viagemDao().inserirCadastroPendente(CadastroPendenteEntity(intencao.id, conta, json))
    }
}
