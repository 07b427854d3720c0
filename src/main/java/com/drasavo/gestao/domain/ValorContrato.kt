/*
 * Converts Brazilian-style money text to whole centavos and formats centavos back as pt-BR
 * currency; parsing throws on malformed input, while previaFormatada turns failures into null.
 */
package com.drasavo.gestao.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

object ValorContrato {
    fun centavosOuNulo(texto: String): Long? {
        val normalizado = texto.trim()
            .removePrefix("R$")
            .removePrefix("r$")
            .replace("\u00A0", " ")
            .trim()
        if (normalizado.isBlank()) return null
        // Accepts plain digits or dot-grouped thousands, with up to two decimals after a comma,
        // e.g. 1.500,50.
        require(Regex("""(?:\d+|\d{1,3}(?:\.\d{3})+)(?:,\d{1,2})?""").matches(normalizado)) {
            "Valor inválido. Exemplos: 100, 1000 ou 1.500,50."
        }
        return try {
            // Dots are dropped and the comma becomes the decimal point, so "1.500,50" gives
            // 1500.50, which becomes 150050 centavos; values beyond Long throw
            // ArithmeticException.
            BigDecimal(normalizado.replace(".", "").replace(",", "."))
                .movePointRight(2)
                .setScale(0, RoundingMode.UNNECESSARY)
                .longValueExact()
                .also { require(it >= 0L) { "Valor não pode ser negativo." } }
        } catch (_: ArithmeticException) {
            throw IllegalArgumentException("Valor fora do limite permitido.")
        }
    }

    fun formatarMoedaBr(centavos: Long): String =
        NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
            .format(centavos / 100.0)
            .replace("\u00A0", " ")

    fun previaFormatada(texto: String): String? = if (texto.isBlank()) {
        null
    } else {
        // Blank input and parse errors both yield null.
        runCatching { centavosOuNulo(texto)?.let(::formatarMoedaBr) }.getOrElse { null }
    }

    fun formatarCampoReaisSemSimbolo(centavos: Long): String =
        formatarMoedaBr(centavos).removePrefix("R$").trim()
}
