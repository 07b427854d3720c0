package com.drasavo.gestao.data.local

interface DiarioOperacaoSuporte {
    /** Lê o diário atual. */
    fun ler(): EstadoOperacaoSuporte?

    fun gravar(estado: EstadoOperacaoSuporte)

    /**
     * Aplica [transformar] ao estado lido e persiste APENAS se o resultado
     * difere do lido por igualdade estrutural.
     *
     * Thread-safe dentro do processo via uma trava de monitor.
     */
    fun atualizar(transformar: (EstadoOperacaoSuporte?) -> EstadoOperacaoSuporte?): EstadoOperacaoSuporte? {
        // Locks on this instance so concurrent atualizar calls on it cannot interleave their read
        // and write. Direct gravar calls do not take this lock.
        synchronized(this) {
            val atual = ler()
            val novo = transformar(atual)
            // regravar apenas em mudança real
            if (novo != null && novo != atual) {
                gravar(novo)
            }
            return novo
        }
    }
}
