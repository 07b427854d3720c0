/*
 * Note categories with Portuguese labels: boarding, address, contacts, luggage and special needs,
 * the 20% deposit, partner vehicles, last-minute changes, operating instructions and general
 * notes.
 */
package com.drasavo.gestao.domain

enum class CategoriaObservacao(val rotulo: String) {
    EMBARQUE("Embarque / Parada"),
    ENDERECO("Endereço / Localização"),
    CONTATO("Contato / Passageiros"),
    BAGAGEM_ACESSIBILIDADE("Bagagem / Necessidades especiais"),
    FINANCEIRO_SINAL("Financeiro / Sinal 20%"),
    PARCEIRO_FROTA("Veículo / Parceiro"),
    ALTERACAO_ULTIMA_HORA("Alteração de última hora"),
    INSTRUCAO_OPERACIONAL("Instrução operacional / Responsável"),
    GERAL("Observação geral")
}
