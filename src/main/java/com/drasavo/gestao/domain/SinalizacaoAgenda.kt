package com.drasavo.gestao.domain

object SinalizacaoAgenda {
    fun analisar(viagens: List<ResumoViagem>): Map<String, SinalizacaoViagem> = emptyMap()
}
