package com.drasavo.gestao.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.domain.PreviaImportacao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    importandoLote.value = true
    scope.launch {
        try {
            val texto = withContext(Dispatchers.IO) { lerTextoBaseOficial(ctx) }
            val previa = withContext(Dispatchers.IO) { previaBaseOficial(texto, contaLocal, db) }
            csvImportadoTexto.value = texto
            previaImportacao.value = previa
            telaMais.value = false
            telaAgenda.value = true
            historico.value = false
            erro.value = null
            mensagemSucesso.value = null
        } catch (e: Exception) {
            erro.value = "Não foi possível ler a base oficial. Nada foi importado."
        } finally {
            importandoLote.value = false
        }
    }
}
