/*
 * Decides staged-rollout eligibility by hashing the trimmed, lowercased identifier plus version
 * code into a fixed 0–99 bucket and admitting buckets below the percentage.
 */
package com.drasavo.gestao.atualizacao

object AdministracaoVersoesHelper {

    fun calcularElegibilidadeRollout(
        identificador: String,
        versionCode: Int,
        percentual: Int
    ): Boolean {
        if (percentual >= 100) return true
        if (percentual <= 0) return false

        val base = "${identificador.trim().lowercase()}_$versionCode"
        val faixa = (base.hashCode() and Int.MAX_VALUE) % 100

        return faixa < percentual
    }

}
