package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.domain.ImportacaoAssistidaMelTur
import com.drasavo.gestao.domain.PreviaImportacao

/** Gera a prévia do CSV escolhido comparando com as viagens já gravadas da conta. */
internal suspend fun previaSeletorCsv(
    texto: String,
    contaLocal: String,
    db: AppDatabase
): PreviaImportacao =
    ImportacaoAssistidaMelTur.gerarPrevia(texto, contaLocal, db.viagemDao().listarViagensPorEmpresa(contaLocal))
