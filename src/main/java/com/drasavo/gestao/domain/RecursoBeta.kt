/*
 * Defines three beta features, each with a display name.
 */
package com.drasavo.gestao.domain

enum class RecursoBeta(val nomeExibicao: String) {
    AGENDA("Agenda e Confirmação de Viagens"),
    FINANCEIRO("Gestão Financeira e Estornos"),
    CHAT("Assistente Chat e Voz");

    /**
     * Both summaries return nomeExibicao unchanged, so they give identical text.
     */
    fun resumoRecursoLiberado(): String = nomeExibicao

    fun resumoRecursoBloqueado(): String = nomeExibicao
}
