/*
 * Buffers dictation for one voice session and passes the final text to inserirTexto at most once.
 * iniciar opens the session and clears earlier state. receberParcial keeps only the latest
 * partial. confirmarTrecho merges each confirmed chunk into the accumulated text. enviar folds in
 * the pending partial and concludes. Once concluir or cancelar closes the session, every later
 * call is ignored.
 */
package com.drasavo.gestao.ui.screens

/** Controle de entrega do reconhecimento de voz — evita duplicar transcrição. */
class EntregaDitadoInline(
    private val inserirTexto: (String) -> Unit,
) {
    /**
     * Starts closed, so nothing is accepted until iniciar runs.
     */
    private var encerrada = true
    private val ciclosConfirmados = mutableSetOf<Int>()
    private val trechos = mutableListOf<String>()
    var ultimoParcial: String = ""
        private set

    val previa: String get() = trechos.reduceOrNull { a, b ->
        VozInlineLogica.fundirTrechos(a, b)
    }.orEmpty().let { acumulado ->
        VozInlineLogica.fundirTrechos(acumulado, ultimoParcial)
    }

    fun iniciar() {
        encerrada = false
        ultimoParcial = ""
        trechos.clear()
        ciclosConfirmados.clear()
    }

    fun receberParcial(texto: String) {
        if (encerrada || texto.isBlank()) return
        ultimoParcial = texto.trim().take(TEXTO_MAX)
    }

    fun concluir(texto: String?) {
        if (encerrada) return
        encerrada = true
        val limpo = texto?.trim().orEmpty()
        if (limpo.isNotBlank()) {
            inserirTexto(limpo)
        }
    }

    fun confirmarTrecho(ciclo: Int, texto: String?) {
        // Each cycle is recorded even when its text turns out blank, so a repeated cycle number is
        // ignored.
        if (encerrada || !ciclosConfirmados.add(ciclo)) return
        val limpo = texto?.trim().orEmpty()
        if (limpo.isBlank()) return
        val acumulado = trechos.reduceOrNull { acc, parte ->
            VozInlineLogica.fundirTrechos(acc, parte)
        }.orEmpty()
        trechos.clear()
        // Leaves at most one merged entry in trechos.
        trechos.add(VozInlineLogica.fundirTrechos(acumulado, limpo))
        ultimoParcial = ""
    }

    /** Uma única finalização por sessão — transcrição fundida + último parcial (sem duplicar). */
    fun enviar(ciclo: Int) {
        // If this cycle was already confirmed, the leftover partial is dropped rather than merged
        // twice.
        confirmarTrecho(ciclo, ultimoParcial)
        val textoFinal = trechos.reduceOrNull { a, b -> VozInlineLogica.fundirTrechos(a, b) }.orEmpty()
        concluir(textoFinal)
    }

    fun cancelar() {
        encerrada = true
    }

    companion object {
        private const val TEXTO_MAX = 500
    }
}
