package com.drasavo.gestao.domain

object DisponibilidadeSegura {
    fun verificar(nova: ResumoViagem, outras: List<ResumoViagem>): VerificacaoDisponibilidade = VerificacaoDisponibilidade(emptyList(), emptyList())

    private fun ocupaFrota(v: ResumoViagem): Boolean =
        v.tipoOperacao != "repassada_parceiro" &&
            v.situacao !in setOf("cancelada", "cancelado", "cotacao", "orcamento", "rascunho")

    private fun mesmoVeiculo(a: String, b: String): Boolean = !(a == "onibus" && b == "van") && !(a == "van" && b == "onibus") && (a == b || a == "ambos" || b == "ambos")
}
