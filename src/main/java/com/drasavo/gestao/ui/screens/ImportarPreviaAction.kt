package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.domain.PreviaImportacao

import kotlinx.coroutines.CoroutineScope

/**
 * Each call of the returned lambda starts prepararPreviaBaseOficial25Viagens with these same state
 * holders, passed through unchanged and in the same order.
 */
internal fun onImportarPrevia(
    scope: CoroutineScope,
    erro: MutableState<String?>,
    importandoLote: MutableState<Boolean>,
    gravando: MutableState<Boolean>,
    previaImportacao: MutableState<PreviaImportacao?>,
    csvImportadoTexto: MutableState<String?>,
    ctx: Context,
    contaLocal: String,
    db: AppDatabase,
    telaMais: MutableState<Boolean>,
    telaAgenda: MutableState<Boolean>,
    historico: MutableState<Boolean>,
    mensagemSucesso: MutableState<String?>
): () -> Unit = { prepararPreviaBaseOficial25Viagens(
    scope, erro, importandoLote, gravando, previaImportacao, csvImportadoTexto,
    ctx, contaLocal, db, telaMais, telaAgenda, historico, mensagemSucesso
) }
