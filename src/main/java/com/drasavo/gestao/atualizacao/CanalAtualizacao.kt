package com.drasavo.gestao.atualizacao

/**
 * Canais de distribuição aceitos no manifesto; o código é comparado sem diferenciar maiúsculas.
 */
enum class CanalAtualizacao(val codigo: String) {
    COMERCIAL("comercial");

    companion object {
        fun porCodigo(codigo: String): CanalAtualizacao? =
            values().firstOrNull { it.codigo.equals(codigo.trim(), ignoreCase = true) }
    }
}
