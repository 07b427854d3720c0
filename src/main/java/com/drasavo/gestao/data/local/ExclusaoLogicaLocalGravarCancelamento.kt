/*
 * Records a local cancellation of one trip and hands the outcome back through two shared Ref
 * holders. invokeSuspend checks that no pending record is left and finds the trip within the
 * account. It then either reports an earlier cancellation or writes two things: the cancelled
 * trip, and a pending record holding a serialized IntencaoCadastro for it.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.ViagemEntity
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * jaCancelada and momentoOperacao are written here and read by the caller after invokeSuspend
 * returns; they are the only results it gives.
 */
internal class ExclusaoLogicaLocalGravarCancelamento(
    val db: AppDatabase,
    val conta: String,
    val jaCancelada: Ref.BooleanRef,
    val momentoOperacao: Ref.LongRef,
    val uid: String,
    val viagem: ViagemEntity
) {
    suspend fun invokeSuspend() {
        // Cancelling is refused while any earlier pending record remains unrecovered.
        check(db.viagemDao().listarCadastrosPendentes(conta).isEmpty()) { "Outra operação incompleta precisa ser recuperada antes do cancelamento." }
        val local = db.viagemDao().listarViagensPorEmpresa(conta)
            .firstOrNull { it.id == viagem.id }
        // A trip missing from the account's list fails with IllegalArgumentException before
        // anything is written.
        require(local != null && local.empresaId == conta) { "Viagem não encontrada para cancelamento." }
        // An already cancelled trip is reported through jaCancelada with its stored timestamp, and
        // nothing is written.
        if (local.situacao == "cancelada") {
            jaCancelada.element = true
            momentoOperacao.element = local.atualizadoEm
            return
        }

        // The timestamp always moves forward. With atualizadoEm 5000 and a clock of 4990, it
        // becomes 5001.
        momentoOperacao.element = max(System.currentTimeMillis(), local.atualizadoEm + 1L)
        val cancelada = local.copy(
            situacao = "cancelada",
            atualizadoEm = momentoOperacao.element
        )
        val operacao = IntencaoCadastro(
            id = UUID.randomUUID().toString(),
            viagem = cancelada,
            pontos = emptyList(),
            fichaAntes = null,
            fichaDepois = "",
            observacoesAntes = null,
            observacoesDepois = "",
            somenteViagem = true,
            acaoExclusao = "cancelar_viagem",
            uidExclusao = uid,
            emExclusao = momentoOperacao.element
        )
        // Validation runs before either write, so a rejected intent leaves the database unchanged.
        RecuperacaoCadastro.validarEdicaoViagem(operacao)
        // The trip row is saved first and the pending record second; the record's id is the
        // intent's random UUID.
        db.viagemDao().salvarViagensNoEscopo(conta, listOf(cancelada))
        db.viagemDao().inserirCadastroPendente(
            CadastroPendenteEntity(
                id = operacao.id,
                empresaId = conta,
                payload = ExclusaoLogicaLocal.json.encodeToString(IntencaoCadastro.serializer(), operacao)
            )
        )

    }
}
