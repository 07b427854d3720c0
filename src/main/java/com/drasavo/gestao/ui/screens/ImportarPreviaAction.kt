/*
 * Wires the import-preview action to the bundled official base. onImportarPrevia only forwards its
 * arguments to prepararPreviaBaseOficial25Viagens, which raises importandoLote synchronously and
 * then launches a coroutine. That coroutine calls abrirPreviaImportacao with three things: a
 * reader for the asset text, a preview builder bound to contaLocal and db, and a fixed failure
 * message. The preview, screen flags, error and success states are passed along as well.
 * importandoLote goes with them, and this file never clears it.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.domain.PreviaImportacao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Lê a base oficial dos assets e abre a sua prévia na agenda, como o seletor de CSV faz com o
 * arquivo escolhido; uma falha deixa a prévia anterior intacta.
 */
internal fun prepararPreviaBaseOficial25Viagens(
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
) {
    // The flag is set before launch, so the busy state shows at once rather than after the
    // coroutine is dispatched.
    importandoLote.value = true
    scope.launch {
        // Reading and preview building are passed as lambdas and are not evaluated here.
        abrirPreviaImportacao(
            { lerTextoBaseOficial(ctx) }, { texto -> previaBaseOficial(texto, contaLocal, db) },
            "Não foi possível ler a base oficial. Nada foi importado.",
            csvImportadoTexto, previaImportacao, telaMais, telaAgenda, historico, erro, mensagemSucesso, importandoLote
        )
    }
}
