package com.drasavo.gestao.data.local

/**
 * Index entry of EscolaRepository; keeps an EscolaItem beside its texto, nome and cidade strings.
 */
internal class ItemIndexado(
    val item: EscolaItem,
    val texto: String,
    val nome: String,
    val cidade: String,
)
