/*
 * Turns a chosen CSV into an import preview shown in the agenda. seletorCsvImportacao binds a
 * reader for the picked uri and a preview builder for the account and database, then delegates to
 * abrirPreviaImportacao with its own failure message. On success that function publishes text and
 * preview together and switches the open views; on any exception it sets only the error. The
 * importandoLote flag is cleared in every outcome.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When contaLocal is null, orEmpty passes an empty account string to the preview builder.
 */
internal suspend fun seletorCsvImportacao(
    ctx: android.content.Context,
    uri: android.net.Uri,
    contaLocal: String?,
    db: com.drasavo.gestao.data.local.AppDatabase,
    csvImportadoTexto: MutableState<String?>,
    previaImportacao: MutableState<com.drasavo.gestao.domain.PreviaImportacao?>,
    telaMais: MutableState<Boolean>,
    telaAgenda: MutableState<Boolean>,
    historico: MutableState<Boolean>,
    erro: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    importandoLote: MutableState<Boolean>
) = abrirPreviaImportacao(
    { lerTextoSeletorCsv(ctx, uri) },
    { texto -> previaSeletorCsv(texto = texto, contaLocal = contaLocal.orEmpty(), db = db) },
    "Não foi possível ler o CSV. Use um arquivo UTF-8 de até 2 MB. Nada foi importado.",
    csvImportadoTexto, previaImportacao, telaMais, telaAgenda, historico, erro, mensagemSucesso, importandoLote
)

/**
 * Lê o texto e monta a prévia fora da thread principal e abre a prévia na agenda; serve ao arquivo
 * escolhido no seletor e à base oficial dos assets.
 */
internal suspend fun abrirPreviaImportacao(
    lerTexto: () -> String,
    montarPrevia: suspend (String) -> com.drasavo.gestao.domain.PreviaImportacao,
    mensagemFalha: String,
    csvImportadoTexto: MutableState<String?>,
    previaImportacao: MutableState<com.drasavo.gestao.domain.PreviaImportacao?>,
    telaMais: MutableState<Boolean>,
    telaAgenda: MutableState<Boolean>,
    historico: MutableState<Boolean>,
    erro: MutableState<String?>,
    mensagemSucesso: MutableState<String?>,
    importandoLote: MutableState<Boolean>
) {
    try {
        // Both steps run on Dispatchers.IO, off the caller's thread; the preview needs the text,
        // so they run in order.
        val texto = withContext(Dispatchers.IO) { lerTexto() }
        val previa = withContext(Dispatchers.IO) { montarPrevia(texto) }
        // State is written only after both steps succeed, so a failed read or preview leaves the
        // earlier text and preview untouched.
        csvImportadoTexto.value = texto
        previaImportacao.value = previa
        // Sets telaMais and historico to false and telaAgenda to true; erro and mensagemSucesso
        // are then cleared so no old message shows over the preview.
        telaMais.value = false
        telaAgenda.value = true
        historico.value = false
        erro.value = null
        mensagemSucesso.value = null
    } catch (e: Exception) {
        // An exception from either step ends here; only the fixed mensagemFalha is shown, and the
        // exception itself is not kept.
        erro.value = mensagemFalha
    } finally {
        // finally clears importandoLote on success and failure alike, so the busy flag never stays
        // set after this call returns.
        importandoLote.value = false
    }
}
