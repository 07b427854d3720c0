package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.ExclusaoLogicaLocal
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Exclui ([excluir]) ou recupera a viagem na agenda local por [ExclusaoLogicaLocal.alterar]. */
internal fun alterarExclusaoLocal(
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    idsExcluidos: MutableState<Set<String>>,
    detalhes: MutableState<ViagemEntity?>,
    avisoExclusao: MutableState<String?>,
    excluirLocal: MutableState<ViagemEntity?>,
    alvo: ViagemEntity,
    excluir: Boolean,
) {
    gravando.value = true
    scope.launch {
        try {
            ExclusaoLogicaLocal.alterar(ctx, db, contaLocal, uid, identidadeOficial.value?.empresa?.id.orEmpty(), alvo, excluir)
            idsExcluidos.value = ExclusaoLogicaLocal.ids(ctx, contaLocal)
            excluirLocal.value = null
            if (excluir) detalhes.value = null
            avisoExclusao.value = if (excluir) "Viagem excluída da agenda local." else "Viagem recuperada."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            avisoExclusao.value = e.message ?: "Não foi possível alterar a exclusão. Dados preservados."
        } finally {
            gravando.value = false
        }
    }
}

/** Restaura a viagem cancelada por [ExclusaoLogicaLocal.restaurarViagemCancelada]. */
internal fun restaurarViagemCancelada(
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    avisoExclusao: MutableState<String?>,
    viagem: ViagemEntity,
) {
    gravando.value = true
    scope.launch {
        try {
            ExclusaoLogicaLocal.restaurarViagemCancelada(ctx, db, contaLocal, uid, viagem)
            avisoExclusao.value = "Viagem restaurada."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            avisoExclusao.value = e.message ?: "Não foi possível restaurar a viagem. Dados preservados."
        } finally {
            gravando.value = false
        }
    }
}
