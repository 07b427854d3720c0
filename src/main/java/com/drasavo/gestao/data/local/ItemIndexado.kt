package com.drasavo.gestao.data.local

/**
 * Visible only in this file; keeps an EscolaItem beside its texto, nome and cidade strings.
 */
private class ItemIndexado(
    val item: EscolaItem,
    val texto: String,
    val nome: String,
    val cidade: String,
)
