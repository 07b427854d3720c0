package com.drasavo.gestao.data.local

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex

// Mutexes por conta, criados sob demanda e reutilizados.
internal object TravasOperacaoSuporte {
    /**
     * getOrPut on a ConcurrentMap uses putIfAbsent, so racing callers share one Mutex. Entries are
     * never removed.
     */
    private val operacoes = ConcurrentHashMap<String, Mutex>()
    private val rede = ConcurrentHashMap<String, Mutex>()

    // Trava das operações locais de uma conta.
    fun operacao(conta: String): Mutex = operacoes.getOrPut(conta) { Mutex() }

    // Consultas remotas de uma conta não devem impedir a execução de outra.
    fun rede(conta: String): Mutex = rede.getOrPut(conta) { Mutex() }
}
