package com.drasavo.gestao.ui.screens

// ── Alvo de local: origem, destino ou parada ──────────────────────────────────

enum class AlvoLocal(val rotulo: String) {
    /**
     * Declaration order fixes each constant's ordinal and its position in entries.
     */
    ORIGEM("Origem"),
    DESTINO("Destino"),
    PARADA("Parada"),
}
