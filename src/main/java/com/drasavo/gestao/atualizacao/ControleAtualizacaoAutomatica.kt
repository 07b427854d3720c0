package com.drasavo.gestao.atualizacao

/** Permite uma única consulta por abertura e não repete o aviso de versões já dispensadas. */
class ControleAtualizacaoAutomatica {
    private var consultou = false
    private val avisadas = mutableSetOf<Int>()

    /**
     * Only the first call per opening returns true, until encerrarAbertura resets it.
     */
    @Synchronized
    fun iniciarConsulta(): Boolean {
        if (consultou) return false
        consultou = true
        return true
    }

    @Synchronized
    fun deveAvisar(estado: EstadoAtualizacao): Boolean =
        estado is EstadoAtualizacao.AtualizacaoDisponivel && !avisadas.contains(
            estado.manifesto.versionCode
        )

    @Synchronized
    fun dispensar(versao: Int) {
        avisadas += versao
    }

    @Synchronized
    fun encerrarAbertura() {
        // Clearing avisadas lets dismissed versions be announced again on the next opening.
        consultou = false
        avisadas.clear()
    }
}
