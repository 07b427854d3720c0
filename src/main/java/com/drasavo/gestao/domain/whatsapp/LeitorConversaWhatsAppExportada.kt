/*
 * Parses the text of an exported WhatsApp chat into MensagemWhatsApp records, one line at a time.
 * A line matching the Android or iOS header pattern closes the pending message and starts a new
 * one, and other lines are added to it as continuation lines. The local flush and parseDataHora
 * functions work on the timestamp, sender and buffer declared in lerMensagens, so flush must run
 * before a new header overwrites them and once more after the loop. The result can then be limited
 * to a window of dates around a reference date.
 */
package com.drasavo.gestao.domain.whatsapp

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

object LeitorConversaWhatsAppExportada {

    /**
     * Matches headers like "31/12/23 14:05 - Name: text", capturing date, time, sender up to the
     * first colon, and the text.
     */
    private val PADRAO_ANDROID = Regex("^(\\d{1,2}/\\d{1,2}/\\d{2,4})\\s+(\\d{1,2}:\\d{2})(?:\\s*-\\s*)([^:]+):\\s*(.*)$")
    /**
     * Matches bracketed headers like "[31/12/2023, 14:05:09] Name: text"; seconds are accepted but
     * not captured.
     */
    private val PADRAO_IOS = Regex("^\\[(\\d{1,2}/\\d{1,2}/\\d{2,4}),\\s*(\\d{1,2}:\\d{2})(?::\\d{2})?\\]\\s*([^:]+):\\s*(.*)$")

    fun lerMensagens(
        conteudoTexto: String,
        filtrarUltimos60Dias: Boolean = true,
        dataReferencia: LocalDate? = null
    ): List<MensagemWhatsApp> {
        val linhas = conteudoTexto.lines()
        val mensagensRaw = mutableListOf<MensagemWhatsApp>()

        // Header state shared with flush; it stays set after a flush until another header parses.
        var dataHoraAtual: LocalDateTime? = null
        var remetenteAtual: String? = null
        var buffer = java.lang.StringBuilder()

        // Fecha a mensagem acumulada no buffer (cabeçalho + linhas de continuação)
        fun flush() {
            val dhData = dataHoraAtual
            val remetenteFinal = remetenteAtual
            // Blank text emits nothing, so a header with an empty body and no continuation lines
            // produces no message.
            if (dhData != null && remetenteFinal != null && buffer.isNotBlank()) {
                val textoFinal = buffer.toString().trim()
                // Any mention of ".opus" counts as audio, and audio messages get a fixed
                // placeholder transcription.
                val ehAudio = textoFinal.contains("<Arquivo de áudio oculto>", ignoreCase = true) ||
                        textoFinal.contains("áudio (arquivo anexado)", ignoreCase = true) ||
                        textoFinal.contains(".opus", ignoreCase = true)

                mensagensRaw.add(
                    MensagemWhatsApp(
                        id = UUID.randomUUID().toString(),
                        dataHora = dhData,
                        remetente = remetenteFinal,
                        texto = textoFinal,
                        ehAudio = ehAudio,
                        transcricaoAudio = if (ehAudio) "Áudio recebido via WhatsApp (metadado preservado)" else null
                    )
                )
                // The buffer is only reset here, after a message has been added.
                buffer = java.lang.StringBuilder()
            }
        }

        fun parseDataHora(dataStr: String, horaStr: String): LocalDateTime? {
            val partesData = dataStr.split("/")
            if (partesData.size != 3) return null
            val dia = partesData[0].toIntOrNull() ?: return null
            val mes = partesData[1].toIntOrNull() ?: return null
            var ano = partesData[2].toIntOrNull() ?: return null
            // Ano com dois dígitos é tratado como 20xx
            if (ano < 100) {
                ano += 2000
            }

            val partesHora = horaStr.split(":")
            if (partesHora.size < 2) return null
            val hora = partesHora[0].toIntOrNull() ?: return null
            val minuto = partesHora[1].toIntOrNull() ?: return null

            // Out-of-range values such as 31/02 or 25:00 make LocalDateTime.of throw, and the
            // header is then ignored.
            return try {
                LocalDateTime.of(ano, mes, dia, hora, minuto)
            } catch (e: Throwable) {
                null
            }
        }

        for (linhaRaw in linhas) {
            val linha = linhaRaw.trim()
            if (linha.isEmpty()) continue
            // These notices are skipped wherever they appear, including inside a continuation
            // line.
            if (linha.contains("criptografia de ponta a ponta", ignoreCase = true) ||
                linha.contains("mensagens temporárias", ignoreCase = true) ||
                linha.contains("mudou o número", ignoreCase = true)
            ) continue

            val matchAndroid = PADRAO_ANDROID.matchEntire(linha)
            // If both patterns match, the Android match is used.
            val matchIos = PADRAO_IOS.matchEntire(linha)

            if (matchAndroid != null || matchIos != null) {
                flush()
                val mch = matchAndroid ?: matchIos!!
                val dataPura = mch.groupValues[1]
                val horaPura = mch.groupValues[2]
                val nomePura = mch.groupValues[3].trim()
                val textoPura = mch.groupValues[4].trim()

                val dataHoraParsed = parseDataHora(dataPura, horaPura)
                // If parsing fails, the previous timestamp and sender stay current, so later
                // continuation lines form a new message under them.
                if (dataHoraParsed != null) {
                    dataHoraAtual = dataHoraParsed
                    remetenteAtual = nomePura
                    buffer.append(textoPura)
                }
            } else {
                // Lines before the first valid header have no message to join and are dropped.
                val dhOk = dataHoraAtual
                if (dhOk != null) {
                    if (buffer.isNotEmpty()) {
                        buffer.append("\n")
                    }
                    buffer.append(linha)
                }
            }
        }

        flush()

        // The filter is skipped on an empty list, where maxOf would throw.
        if (filtrarUltimos60Dias && mensagensRaw.isNotEmpty()) {
            // Without dataReferencia, the newest message date is used. Example: a reference of 30
            // June keeps dates from 1 May through 1 July, both inclusive.
            val referencia = dataReferencia ?: mensagensRaw.maxOf { it.dataHora.toLocalDate() }
            val dataLimiteInicio = referencia.minusDays(60)
            val dataLimiteFim = referencia.plusDays(1)

            return mensagensRaw.filter {
                val dataMsg = it.dataHora.toLocalDate()
                !dataMsg.isBefore(dataLimiteInicio) && !dataMsg.isAfter(dataLimiteFim)
            }
        }

        return mensagensRaw
    }
}
