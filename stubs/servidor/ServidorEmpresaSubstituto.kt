/*
 * Stand-in for the company API server. The app's fixed hosts (https://gestao-api.example,
 * https://api-dev.example, https://updates.example, https://updates-alt.example,
 * https://mobile-dev.workers.example) are pointed at 127.0.0.1 by the JVM hosts file
 * stubs/servidor/hosts, and its self-signed certificate (made by keytool at build time into
 * target/servidor) is in the trust store the tests and the start use (pom.xml, property servidor.jvm).
 *
 * Sign-in: the bearer token is the one the sign-in stand-in issues, "token-<uid>"; the uid must be a
 * user of the data file (stubs/servidor/dados.json), else 403, and an account of the sign-in stand-in's
 * accounts file (stubs/contas-firebase.properties, same uid and e-mail), else 401. State lives in
 * memory (EstadoServidor).
 * The plan it reports is unpaid unless a test calls definirPlano.
 *
 * Start: see README ("Stand-ins"). Settings (system properties): vepc.servidor.porta (443),
 * vepc.servidor.chaves (the PKCS12 key store), vepc.servidor.senha, vepc.servidor.dados.
 */
package com.drasavo.gestao.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ServidorEmpresaSubstituto(
    dados: File = File(System.getProperty("vepc.servidor.dados", "stubs/servidor/dados.json"))
) {
    val estado = EstadoServidor(Json { ignoreUnknownKeys = true }.decodeFromString(DadosServidor.serializer(), dados.readText()))
    private var servidor: HttpsServer? = null
    private val tamanhoPaginaFinanceira = Integer.getInteger("vepc.servidor.pagina_financeira", 50)

    fun iniciar(porta: Int = Integer.getInteger("vepc.servidor.porta", 443)): ServidorEmpresaSubstituto {
        val senha = System.getProperty("vepc.servidor.senha", "vepc-substituto").toCharArray()
        val chaves = KeyStore.getInstance("PKCS12")
        File(System.getProperty("vepc.servidor.chaves", "target/servidor/servidor.p12")).inputStream().use { chaves.load(it, senha) }
        val fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chaves, senha) }
        val tls = SSLContext.getInstance("TLS").apply { init(fabrica.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", porta), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { troca -> atender(troca) }
            start()
        }
        return this
    }

    fun parar() {
        servidor?.stop(0)
        (servidor?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        servidor = null
    }

    /** Chamada de teste: marca o plano da empresa como pago (ou o troca). */
    fun definirPlano(empresaId: String, plano: PlanoServidor) = estado.definirPlano(empresaId, plano)

    private fun atender(troca: HttpExchange) {
        try {
            troca.use {
                val metodo = troca.requestMethod
                val caminho = troca.requestURI.rawPath
                val query = consulta(troca.requestURI.rawQuery)
                val corpo = troca.requestBody.readBytes().toString(Charsets.UTF_8)
                try {
                    if (metodo == "GET" && caminho.startsWith("/atualizacoes/")) {
                        return atualizacao(troca, caminho.removePrefix("/atualizacoes/"))
                    }
                    val u = estado.usuarioDoToken(troca.requestHeaders.getFirst("Authorization"))
                    val chave = troca.requestHeaders.getFirst("Idempotency-Key")
                    val partes = caminho.removePrefix("/api/").split("/")
                    val resposta: Pair<Int, JsonObject> = when {
                        metodo == "GET" && caminho == "/api/me" -> 200 to estado.identidade(u)
                        metodo == "GET" && caminho == "/api/viagens" -> 200 to estado.paginaViagens(
                            u, inteiro(query["offset"] ?: "0"), inteiro(query["limit"] ?: "10"), query["data"]
                        )
                        metodo == "POST" && caminho == "/api/viagens" -> 201 to estado.criarViagem(u, corpo)
                        metodo == "PATCH" && partes.size == 2 && partes[0] == "viagens" ->
                            200 to estado.atualizarViagem(u, partes[1], corpo)
                        metodo == "POST" && partes.size == 3 && partes[0] == "viagens" && partes[2] == "confirmar" ->
                            200 to estado.confirmarViagem(u, partes[1], chave, corpo)
                        metodo == "GET" && caminho == "/api/financeiro/lancamentos" -> 200 to estado.paginaFinanceira(
                            u, longo(query["cursor"] ?: "0"), query["snapshot"]?.let(::longo), tamanhoPaginaFinanceira
                        )
                        metodo == "POST" && partes.size == 3 && partes[0] == "financeiro" && partes[1] == "lancamentos" ->
                            200 to estado.gravarLancamento(u, partes[2], chave, corpo)
                        metodo == "GET" && caminho == "/api/financeiro/resumo" -> 200 to estado.resumoFinanceiro(u, query["periodo"])
                        metodo == "POST" && caminho == "/api/suporte/chamados" -> 200 to estado.criarChamado(u, chave, corpo)
                        metodo == "GET" && caminho == "/api/suporte/chamados" -> 200 to estado.listarChamados(u)
                        metodo == "POST" && caminho == "/api/whatsapp/preparacao" -> 200 to estado.salvarPreparacao(u, corpo)
                        metodo == "GET" && caminho == "/api/whatsapp/rascunhos" -> 200 to estado.estadoWhatsApp(u)
                        metodo == "POST" && partes.size == 4 && partes[0] == "whatsapp" && partes[1] == "rascunhos" ->
                            200 to estado.acaoRascunho(u, partes[2], partes[3])
                        metodo == "GET" && caminho == "/api/whatsapp/leitura" -> 200 to estado.leituraWhatsApp(u)
                        metodo == "POST" && caminho == "/api/whatsapp/oauth/iniciar" -> 200 to estado.iniciarConexao(u, corpo)
                        metodo == "POST" && caminho == "/api/whatsapp/modo" -> 200 to estado.alterarModo(u, corpo)
                        metodo == "POST" && caminho == "/api/whatsapp/desconectar" -> 200 to estado.desconectar(u)
                        metodo == "POST" && caminho == "/api/whatsapp/reconectar" -> 200 to estado.reconectar(u)
                        metodo == "POST" && caminho == "/api/onboarding/convites/primeiro-acesso" ->
                            200 to estado.primeiroAcesso(u, corpo)
                        else -> throw ErroHttp(404, "Rota não encontrada.")
                    }
                    responder(troca, resposta.first, resposta.second)
                } catch (e: ErroHttp) {
                    responder(troca, e.status, e.corpo)
                }
            }
        } catch (e: Exception) {
            System.err.println("servidor substituto: ${troca.requestMethod} ${troca.requestURI}: $e")
        }
    }

    private fun atualizacao(troca: HttpExchange, nome: String) {
        val host = troca.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "updates.example"
        if (nome == "manifesto-comercial.json") return responder(troca, 200, estado.manifesto(host))
        val pacote = estado.pacote(nome) ?: return responder(troca, 404, ErroHttp(404, "Pacote não encontrado.").corpo)
        troca.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        troca.sendResponseHeaders(200, pacote.size.toLong())
        troca.responseBody.write(pacote)
    }

    private fun responder(troca: HttpExchange, status: Int, corpo: JsonObject) {
        val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
        troca.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        troca.responseHeaders.set("Cache-Control", "no-store")
        troca.sendResponseHeaders(status, bytes.size.toLong())
        troca.responseBody.write(bytes)
    }

    private fun consulta(q: String?): Map<String, String> = q.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun inteiro(v: String) = v.toIntOrNull() ?: throw ErroHttp(400, "Parâmetro inválido.")
    private fun longo(v: String) = v.toLongOrNull() ?: throw ErroHttp(400, "Parâmetro inválido.")

    companion object {
        /** Inicia o servidor e o mantém no ar até o processo terminar. */
        @JvmStatic
        fun main(args: Array<String>) {
            val servidor = ServidorEmpresaSubstituto().iniciar()
            println("Servidor substituto da API da empresa no ar em https://127.0.0.1:" +
                Integer.getInteger("vepc.servidor.porta", 443) + " (Ctrl+C para parar).")
            Runtime.getRuntime().addShutdownHook(Thread { servidor.parar() })
            Thread.currentThread().join()
        }
    }
}
