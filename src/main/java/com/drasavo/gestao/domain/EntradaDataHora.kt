package com.drasavo.gestao.domain

// ── Motor único de máscara controlada para DATA e HORA ──
// A digitação chega aqui e é normalizada para um formato COMPLETO.
// Função PURA: sem Android, testável direto.

object EntradaDataHora {

    /** DATA: aceita DIGITAÇÃO BRUTA ("25112026"), parcial ("2511"),
     *  formatada ("25/11/2026") ou ISO ("2026-11-25") e normaliza de
     *  volta para o ISO `yyyy-MM-dd`.
     *
     *  Completa e válida de calendário (STRICT):
     *    "25112026" / "25/11/2026" / "2026-11-25" → "2026-11-25"
     *  Parcial ou que NÃO existe no calendário ("31/02/2026")
     *  → mantida só com dígitos + barras (ISO inválida fica como veio). */
    fun data(texto: String): String {
        val t = texto.trim()
        if (t.isEmpty()) return ""
        // ISO input stays ISO: a real date comes back normalized, and one that is not on the
        // calendar (e.g. "2026-02-31") is returned unchanged.
        if (t.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return runCatching {
                // STRICT needs "uuuu": with "yyyy" (year-of-era) and no era field, strict
                // resolution rejects every date.
                java.time.LocalDate.parse(
                    t,
                    java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd")
                        .withResolverStyle(java.time.format.ResolverStyle.STRICT)
                ).toString()
            }.getOrDefault(t)
        }
        if (t.contains("/")) {
            // Keeps digits and slashes, capped at 10 characters. Only the full "dd/MM/uuuu" shape
            // becomes ISO; anything else is returned as typed so far.
            val dig = t.filter { it.isDigit() || it == '/' }.take(10)
            if (dig.matches(Regex("\\d{2}/\\d{2}/\\d{4}"))) {
                return runCatching {
                    java.time.LocalDate.parse(
                        dig,
                        java.time.format.DateTimeFormatter.ofPattern("dd/MM/uuuu")
                            .withResolverStyle(java.time.format.ResolverStyle.STRICT)
                    ).toString()
                }.getOrDefault(dig)
            }
            return dig
        }
        // Raw digits are capped at 8 and get slashes inserted as they grow: "2511" → "25/11",
        // "251120" → "25/11/20".
        val digRaw = t.filter { it.isDigit() }.take(8)
        val display = when {
            digRaw.length <= 2 -> digRaw
            digRaw.length <= 4 -> "${digRaw.substring(0, 2)}/${digRaw.substring(2)}"
            else -> "${digRaw.substring(0, 2)}/${digRaw.substring(2, 4)}/${digRaw.substring(4)}"
        }
        // Only 8 digits try to parse. "31022026" fails STRICT and stays as "31/02/2026".
        if (digRaw.length == 8) {
           return runCatching {
                java.time.LocalDate.parse(
                    display,
                    java.time.format.DateTimeFormatter.ofPattern("dd/MM/uuuu")
                        .withResolverStyle(java.time.format.ResolverStyle.STRICT)
                ).toString()
            }.getOrDefault(display)
        }
        return display
    }

    /** HORA: aceita "145" ou "1450" e formata para "HH:mm".
     *  Parcial (< 4 dígitos) recebe ':' após os dois primeiros dígitos. */
    fun hora(texto: String): String {
        val t = texto.trim()
        if (t.isEmpty()) return ""
        if (t.contains(":")) {
            val dig = t.filter { it.isDigit() || it == ':' }.take(5)
            return if (dig.matches(Regex("\\d{1,2}:\\d{2}"))) {
                // Pads one-digit hours, since LocalTime.parse needs "HH:mm": "8:30" → "08:30". An
                // impossible time like "25:00" is returned as typed.
                val h = dig.padStart(5, '0')
                runCatching { java.time.LocalTime.parse(h); h }.getOrDefault(dig)
            } else dig
        }
        val dig = t.filter { it.isDigit() }.take(4)
        // "145" → "14:5", "1450" → "14:50".
        val display = when {
            dig.length <= 2 -> dig
            else -> "${dig.substring(0, 2)}:${dig.substring(2)}"
        }
        if (dig.length == 4) {
            return runCatching {
                java.time.LocalTime.parse(display)
                display
            }.getOrDefault(display)
        }
        return display
    }

    // ── Validação compartilhada DATA/HORA (uso como erro) ──
    // As `validarMensagem*` expõem o problema narrado só quando houver.

    /** Mensagem de erro para um campo de DATA, ou null se estiver vazio
     *  (vazio só erra quando `obrigatoria = true`) ou completo e válido. */
    fun validarMensagemData(valor: String, obrigatoria: Boolean = false): String? {
        val t = valor.trim()
        if (t.isEmpty()) {
            return if (obrigatoria) "Informe a data ou toque em 'Escolher data'." else null
        }
        if (t.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            return runCatching {
                java.time.LocalDate.parse(t, java.time.format.DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(java.time.format.ResolverStyle.STRICT))
            }.fold({ null }, { "Data inexistente no calendário. Confira o dia e o mês." })
        }
        // Only full ISO or "dd/MM/uuuu" can pass. Partial input such as "25/11" gets the "complete
        // the date" message.
        if (t.matches(Regex("\\d{2}/\\d{2}/\\d{4}"))) {
            return runCatching {
                java.time.LocalDate.parse(t, java.time.format.DateTimeFormatter.ofPattern("dd/MM/uuuu")
                        .withResolverStyle(java.time.format.ResolverStyle.STRICT))
            }.fold({ null }, { "Atenção: a data $t não existe no calendário. Confira o dia e o mês." })
        }
        return "Complete a data com dia, mês e ano (ex: 25/11/2026) ou toque em 'Escolher data'."
    }

    /** Mensagem de erro para um campo de HORA, ou null se vazio (vazio só
     *  erra quando `obrigatoria = true`) ou completo e válido (00:00..23:59). */
    fun validarMensagemHora(valor: String, obrigatoria: Boolean = false): String? {
        val t = valor.trim()
        if (t.isEmpty()) {
            return if (obrigatoria) "Informe o horário ou toque em 'Escolher horário'." else null
        }
        // Requires exactly two hour digits, so "8:30" gets the "complete" message, not null.
        if (t.matches(Regex("\\d{2}:\\d{2}"))) {
            return runCatching { java.time.LocalTime.parse(t) }
                .fold({ null }, {
                    "Atenção: o horário $t é inválido (use de 00:00 até 23:59)."
                })
        }
        return "Complete o horário com 4 números (ex: 08:30) ou toque em 'Escolher horário'."
    }
}
