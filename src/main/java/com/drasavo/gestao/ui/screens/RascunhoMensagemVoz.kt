package com.drasavo.gestao.ui.screens

/** Controla o ditado pontual sem permitir que uma prévia obsoleta sobrescreva o texto. */
class RascunhoMensagemVoz {
    private var base = ""
    private var finalizado = true

    fun iniciar(texto: String) {
        base = texto.trim()
        finalizado = false
    }

    /**
     * Blank parts are skipped and the joined text is cut to 500 characters.
     */
    fun previa(ditado: String): String =
        listOf(base, ditado.trim())
            .filter(String::isNotBlank)
            .joinToString(" ")
            .take(500)

    /**
     * Only the first call after iniciar yields text; later calls return null.
     */
    fun concluir(ditado: String): String? {
        if (finalizado) return null
        finalizado = true
        return previa(ditado)
    }
}
