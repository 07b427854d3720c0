package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.ViagemEntity

// Confere se a viagem com o mesmo id ficou gravada no banco exatamente como a nova versão.
internal suspend fun verificarViagemGravada(
    db: AppDatabase,
    empresaId: String,
    novaViagem: ViagemEntity
): Boolean {
    val dao = db.viagemDao()
    // Compares with equals, so any stored difference counts as not saved. A missing id also gives
    // false.
    return dao.listarViagensPorEmpresa(empresaId).firstOrNull { it.id == novaViagem.id } == novaViagem
}
