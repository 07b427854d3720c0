/*
 * Tests reading an exported WhatsApp chat into a negotiation through the public calls only.
 * LeitorConversaWhatsAppExportada turns raw "dd/MM/yyyy HH:mm - Sender: text" lines into messages,
 * with a reference date given by the test. ProcessadorHistoricoWhatsApp then groups them for one
 * company into negotiations that carry the client, date, time, route, vehicle and amounts in
 * cents. The cases cover a plain chat, an accented price word with the payment date before its
 * value, and two nearby dates that must not double the amounts.
 */
package com.drasavo.gestao.domain.whatsapp

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Leitura de uma conversa exportada do WhatsApp até a negociação, pelas chamadas públicas. */
class ConversaWhatsAppExportadaTest {
    /**
     * Only the company's own reply ("Você") names the van, and the client name must still come
     * from the other sender.
     */
    private val exportada = """
        25/01/2027 09:12 - João Pereira: Bom dia! Dia 06/02/2027 quero uma viagem de Porto Alegre para Gramado, saída 7h30. Meu celular 99999-1234
        25/01/2027 09:20 - Você: Bom dia, João! Para 15 pessoas vai de van.
        25/01/2027 09:40 - João Pereira: Paguei o sinal de 20% pix feito R$ 270,00
        25/01/2027 10:05 - João Pereira: Fechado, fica em R$ 1.350,00 o total. Vou buscar o grupo na praça e embarcamos na van.
    """.trimIndent()

    @Test
    fun conversaExportadaViraNegociacaoComClienteDataEValores() {
        val mensagens = LeitorConversaWhatsAppExportada.lerMensagens(exportada, dataReferencia = LocalDate.of(2027, 1, 26))
        val negociacao = ProcessadorHistoricoWhatsApp.processarConversas(mensagens, "emp-aurora").single()

        assertEquals("João Pereira", negociacao.clienteNome)
        assertEquals("2027-02-06", negociacao.dataServico)
        assertEquals("07:30", negociacao.horaSaida)
        assertEquals("Porto Alegre", negociacao.origem)
        assertEquals("Gramado", negociacao.destino)
        assertEquals("van", negociacao.veiculo)
        // "1.350,00" in Brazilian notation is 135000 cents and the 270,00 deposit is 27000, so the
        // balance is 135000 − 27000 = 108000.
        assertEquals(135000L, negociacao.valorTotalContratoCentavos)
        assertEquals(27000L, negociacao.valorTotalRecebidoCentavos)
        assertEquals(108000L, negociacao.saldoAReceberCentavos)
    }

    /** Preço escrito com acento e pagamento com a data antes do valor. */
    @Test
    fun precoAcentuadoEPagamentoDepoisDaDataDaoOsValores() {
        // "preço 900" has no currency sign or decimals yet must read as 90000 cents, and the "dia
        // 01/02" written before "R$ 300,00" must not be taken as the amount paid.
        val exportada = """
            01/02/2027 08:00 - Ana Lima: Paguei dia 01/02 o pix de R$ 300,00 da viagem de Canela para Torres
            01/02/2027 08:30 - Ana Lima: Combinado, preço 900 no total
        """.trimIndent()
        val mensagens = LeitorConversaWhatsAppExportada.lerMensagens(exportada, dataReferencia = LocalDate.of(2027, 2, 2))
        val negociacao = ProcessadorHistoricoWhatsApp.processarConversas(mensagens, "emp-aurora").single()

        assertEquals(90000L, negociacao.valorTotalContratoCentavos)
        assertEquals(30000L, negociacao.valorTotalRecebidoCentavos)
    }

    /** Ida e volta citadas em dias próximos: o valor e o pagamento contam uma vez só. */
    @Test
    fun duasDatasProximasNaoDuplicamValores() {
        val exportada = """
            01/03/2027 09:00 - Carla Souza: Quero uma viagem de Esteio para Gramado, ida dia 10/03/2027
            01/03/2027 09:05 - Carla Souza: e a volta dia 12/03/2027
            01/03/2027 09:30 - Carla Souza: Paguei o sinal pix feito R$ 500,00
            01/03/2027 10:00 - Carla Souza: Fechado, fica em R$ 2.000,00 o total.
        """.trimIndent()
        val mensagens = LeitorConversaWhatsAppExportada.lerMensagens(exportada, dataReferencia = LocalDate.of(2027, 3, 2))
        val negociacoes = ProcessadorHistoricoWhatsApp.processarConversas(mensagens, "emp-aurora")

        // Summing over every negotiation lets the processor return one or more negotiations, as
        // long as 2.000,00 and 500,00 are each counted only once.
        assertEquals(200000L, negociacoes.sumOf { it.valorTotalContratoCentavos ?: 0L })
        assertEquals(50000L, negociacoes.sumOf { it.valorTotalRecebidoCentavos })
    }
}
