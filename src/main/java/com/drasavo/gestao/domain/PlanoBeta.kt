/*
 * Beta plans with their monthly fee in centavos, so 1990 means 19.90.
 */
package com.drasavo.gestao.domain

enum class PlanoBeta(val mensalidadeCentavos: Int, val nomeExibicao: String) {
    BASICO(1990, "Plano Básico"),
    PERSONALIZADO(2990, "Plano Personalizado"),
    COMPLETO(3990, "Plano Completo")
}
