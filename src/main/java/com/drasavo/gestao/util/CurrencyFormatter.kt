/*
 * Turns a centavo amount into Brazilian real currency text, with a fixed message when no amount is
 * given.
 */
package com.drasavo.gestao.util

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

object CurrencyFormatter {
    fun formatarCentavos(centavos: Long?): String {
        if (centavos == null) return "Valor não informado"
        // Scale 2 makes 12345 exactly 123.45, avoiding floating-point rounding.
        val valor = BigDecimal.valueOf(centavos, 2)
        return NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(valor)
    }
}
