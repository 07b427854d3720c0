package com.drasavo.gestao.domain

/** Dados estruturados extraídos do texto de uma observação. */
data class ExtracaoEstruturadaObservacao(
    val contatoExtraido: String? = null,
    val passageirosExtraidos: Int? = null,
    val quantidadeVeiculosExtraida: Int? = null,
    val mencionaParceiro: Boolean = false,
    val responsavelExtraido: String? = null,
    val enderecoExtraido: String? = null
)
