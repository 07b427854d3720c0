/*
 * Click handler that closes the card menu, then hands its trip, along with the captured scope,
 * saving flag, context, database, account ids and warning state, to restaurarViagemCancelada.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.ViagemEntity

import kotlinx.coroutines.CoroutineScope

internal class RestaurarViagemCancelada(
    private val v: ViagemEntity,
    private val menuAbertoCard: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val gravando: MutableState<Boolean>,
    private val ctx: Context,
    private val db: AppDatabase,
    private val contaLocal: String,
    private val uid: String,
    private val avisoExclusao: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Closing first means the menu is already shut whatever the restore call then does.
        menuAbertoCard.value = false
        restaurarViagemCancelada(scope, gravando, ctx, db, contaLocal, uid, avisoExclusao, v)
    }
}
