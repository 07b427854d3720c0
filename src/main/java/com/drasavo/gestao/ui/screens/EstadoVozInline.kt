package com.drasavo.gestao.ui.screens

// Etapas da captura de voz inline.
enum class EstadoVozInline {
    /**
     * Declaration order sets each entry's ordinal and compareTo result, so reordering changes
     * both.
     */
    INATIVO,
    PREPARANDO,
    OUVINDO,
    TRANSCREVENDO
}
