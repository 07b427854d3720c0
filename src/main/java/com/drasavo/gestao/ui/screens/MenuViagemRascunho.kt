/*
 * Composable that fills a dropdown column with draft-trip actions: cancel, or restore when the
 * status is "cancelada" or "cancelado", plus delete when the active profile may edit. Each action
 * is a handler object built over the shared state passed in.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.EdicaoLocalSegura

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.MenuViagemRascunho(
    v: ViagemEntity,
    viagemParaCancelar: MutableState<ViagemEntity?>,
    perfilUsuarioAtivo: String,
    excluirLocal: MutableState<ViagemEntity?>,
    menuAbertoCard: MutableState<Boolean>,
    scope: CoroutineScope,
    gravando: MutableState<Boolean>,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    avisoExclusao: MutableState<String?>,
) {
    // Viagens já canceladas oferecem restauração em vez de cancelamento
    if (!setOf("cancelada", "cancelado").contains(v.situacao)) {
        // Keyed on the state holder and the trip, so the same handler is reused across
        // recompositions until either changes; the restore handler below is rebuilt on each
        // recomposition instead.
        val onClick = remember(viagemParaCancelar, v) {
            CancelarViagem(v, menuAbertoCard, viagemParaCancelar)
        }
        DropdownMenuItem(
            text = MenuViagemRascunhoRotulos.cancelar,
            onClick = onClick,
        )
    } else {
        DropdownMenuItem(
            text = MenuViagemRascunhoRotulos.restaurar,
            onClick = RestaurarViagemCancelada(v, menuAbertoCard, scope, gravando, ctx, db, contaLocal, uid, avisoExclusao),
        )
    }
    // Without edit permission the delete item is simply not added to the menu.
    if (EdicaoLocalSegura.perfilPodeEditar(perfilUsuarioAtivo)) {
        val onClick = remember(excluirLocal, v) {
            ExcluirViagemLocal(v, menuAbertoCard, excluirLocal)
        }
        DropdownMenuItem(
            text = MenuViagemRascunhoRotulos.excluir,
            onClick = onClick,
        )
    }
}
