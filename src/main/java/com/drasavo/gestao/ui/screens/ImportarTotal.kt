/*
 * Imports the CSV text for contaLocal through the viagem DAO, passing only the preview's novas,
 * and returns the DAO's Int.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.domain.PreviaImportacao

internal suspend fun importarTotal(db: AppDatabase, contaLocal: String, texto: String, previa: PreviaImportacao): Int = db.viagemDao().importarCsv(contaLocal, texto, previa.novas)
