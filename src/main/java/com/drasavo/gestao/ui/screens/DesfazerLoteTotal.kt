package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity

/**
 * Undoes the whole batch by its id within contaLocal; the DAO does all the work.
 */
suspend fun desfazerLoteTotal(
    db: AppDatabase,
    contaLocal: String,
    lote: LoteImportacaoEntity
) = db
    .viagemDao()
    .desfazerLoteSeguro(
        contaLocal,
        lote.id
    )
