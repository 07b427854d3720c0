/*
 * Lists the add-ons a custom plan can carry, each with its display label.
 */
package com.drasavo.gestao.domain

/**
 * Adicional contratado no Plano Personalizado; BASICO e COMPLETO usam NENHUM.
 */
enum class AdicionalBeta(val nomeExibicao: String) {
    NENHUM("Sem adicional"),
    FINANCEIRO("Adicional Financeiro"),
    CHAT("Adicional Chat")
}
