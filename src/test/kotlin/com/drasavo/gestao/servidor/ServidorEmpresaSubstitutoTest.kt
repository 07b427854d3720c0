package com.drasavo.gestao.servidor

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** The API server's stand-in, reached as the app reaches it: https on its host name (hosts file and trust store from pom.xml). */
class ServidorEmpresaSubstitutoTest {
    companion object {
        private lateinit var servidor: ServidorEmpresaSubstituto

        @BeforeClass @JvmStatic fun iniciar() { servidor = ServidorEmpresaSubstituto().iniciar() }
        @AfterClass @JvmStatic fun parar() = servidor.parar()
    }

    private val cliente = HttpClient.newHttpClient()

    private fun chamar(metodo: String, recurso: String, corpo: String? = null, chave: String? = null): Pair<Int, JsonObject> {
        val pedido = HttpRequest.newBuilder(URI("https://gestao-api.example$recurso"))
            .header("Authorization", "Bearer token-uid-dono-aurora")
            .apply { chave?.let { header("Idempotency-Key", it) } }
            .method(metodo, corpo?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val resposta = cliente.send(pedido, HttpResponse.BodyHandlers.ofString())
        return resposta.statusCode() to Json.parseToJsonElement(resposta.body()).jsonObject
    }

    @Test
    fun alteracaoComVersaoAntigaDa409ComAVersaoAtual() {
        val corpo = { versao: Int ->
            """{"id":"srv-aurora-004","cliente_nome":"Colégio Bom Pastor","origem":"Novo Hamburgo","destino":"Canela",""" +
                """"data_saida":"2027-01-11","veiculo":"van","tipo_operacao":"propria","situacao":"confirmada","versao":$versao}"""
        }
        assertEquals(200, chamar("PATCH", "/api/viagens/srv-aurora-004", corpo(2)).first)
        val (status, conflito) = chamar("PATCH", "/api/viagens/srv-aurora-004", corpo(2))
        assertEquals(409, status)
        assertEquals("3", conflito["versaoAtual"]!!.jsonPrimitive.content)
        val lista = chamar("GET", "/api/viagens?offset=0&data=2027-01-11").second["viagens"]!!.jsonArray
        assertEquals("3", lista.single().jsonObject["versao"]!!.jsonPrimitive.content)
    }

    @Test
    fun lancamentoRepetidoDevolveOMesmoHashDoAppEOutroConteudoDa409() {
        val corpo = """{"viagem_id":"V1","tipo":"recebimento","valor_centavos":500,"data_lancamento":"2024-01-01","descricao":"Sinal","estorno_de":null}"""
        val esperado = MessageDigest.getInstance("SHA-256")
            .digest("""["L1","V1","recebimento",500,"2024-01-01","Sinal",null]""".toByteArray())
            .joinToString("") { "%02x".format(it) }
        repeat(2) {
            val (status, resposta) = chamar("POST", "/api/financeiro/lancamentos/L1", corpo, "fin-L1")
            assertEquals(200, status)
            assertEquals(esperado, resposta["conteudo_sha256"]!!.jsonPrimitive.content)
        }
        assertEquals(409, chamar("POST", "/api/financeiro/lancamentos/L1", corpo.replace("500", "600"), "fin-L1").first)
    }
}
