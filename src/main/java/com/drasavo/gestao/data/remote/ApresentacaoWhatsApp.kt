/*
 * Turns the server's WhatsApp status JSON into a state, a user message and a webhook flag, and
 * turns request failures into user messages. interpretar parses the reply and demands the
 * confirmation flag. It then reads fields through texto and sim, which turn missing or mistyped
 * values into empty text or false. Its branches are tried in order, so CONECTADO is granted only
 * when the estado, the webhook check and an active channel all agree. autorizacaoOficial
 * separately vets an authorization URL.
 */
package com.drasavo.gestao.data.remote

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object ApresentacaoWhatsApp {

    /**
     * Throws on malformed JSON, a non-object root or a missing confirmation; otherwise returns
     * estado CONECTADO, REQUER_ATENCAO, AGUARDANDO_AUTORIZACAO or NAO_CONECTADO.
     */
    fun interpretar(resposta: String): EstadoWhatsAppConsulta {

        val json = Json.parseToJsonElement(resposta).jsonObject

        // An absent, non-boolean or false flag makes require throw IllegalArgumentException, so no
        // state is built from an unconfirmed reply.
        require(sim(json, "confirmado_pelo_servidor")) {
            "Estado não confirmado pelo servidor"
        }

        // A canal that is missing or not an object becomes null, which makes canalAtivo false.
        val canal = json["canal"] as? JsonObject

        val estado =
            texto(json, "estado_conexao")

        val webhookVerificado =
            sim(json, "webhook_funcional_verificado")

        // Example: status "ativo" with phone_number_id "" does not count as active.
        val canalAtivo =
            canal != null &&
                    texto(canal, "status") == "ativo" &&
                    texto(canal, "phone_number_id").isNotBlank()

        return when {

            // The first matching branch wins; for example, CONECTADO without a verified webhook
            // drops to the next branch.
            estado == "CONECTADO" &&
                    webhookVerificado &&
                    canalAtivo ->

                EstadoWhatsAppConsulta(
                    estado = "CONECTADO",
                    mensagem =
                        "WhatsApp conectado e verificado pelo servidor.",
                    webhook = true
                )

            // Also catches an active channel while estado says NAO_CONECTADO, so that case shows
            // REQUER_ATENCAO rather than not connected.
            estado == "CONECTADO" ||
                    canalAtivo ->

                EstadoWhatsAppConsulta(
                    estado = "REQUER_ATENCAO",
                    mensagem =
                        "A conexão ainda precisa ser verificada. Tente novamente mais tarde.",
                    webhook = false
                )

            // canal?.let yields null when canal is absent, and null never equals the string.
            estado == "AGUARDANDO_AUTORIZACAO" ||
                    canal?.let { texto(it, "status") } ==
                    "pendente_verificacao" ->

                EstadoWhatsAppConsulta(
                    estado = "AGUARDANDO_AUTORIZACAO",
                    mensagem =
                        "Autorize a conexão na página oficial da Meta.",
                    webhook = false
                )

            // Shows the server's mensagem_usuario when it is not blank, else a fixed text.
            estado == "REQUER_ATENCAO" ->

                EstadoWhatsAppConsulta(
                    estado = "REQUER_ATENCAO",
                    mensagem =
                        texto(
                            json,
                            "mensagem_usuario"
                        ).ifBlank {
                            "A conexão requer atenção. Tente consultar novamente."
                        },
                    webhook = false
                )

            // The empty string covers an estado that is missing, null or not a primitive, since
            // texto returns "" in those cases.
            estado in setOf(
                "NAO_CONECTADO",
                ""
            ) ->

                EstadoWhatsAppConsulta(
                    estado = "NAO_CONECTADO",
                    mensagem = PENDENTE,
                    webhook = false
                )

            else ->

                EstadoWhatsAppConsulta(
                    estado = "REQUER_ATENCAO",
                    mensagem =
                        "O servidor retornou um estado não reconhecido. Tente novamente mais tarde.",
                    webhook = false
                )
        }
    }

    /**
     * Returns "" for a missing key, JSON null, or an object or array value; numbers and booleans
     * come back as their text.
     */
    private fun texto(
        objeto: JsonObject,
        nome: String
    ): String =
        (objeto[nome] as? JsonPrimitive)
            ?.contentOrNull
            .orEmpty()

    /**
     * True only when the value is a primitive whose content reads as true; missing, null or any
     * other value gives false.
     */
    private fun sim(
        objeto: JsonObject,
        nome: String
    ): Boolean =
        (objeto[nome] as? JsonPrimitive)
            ?.booleanOrNull == true

    /**
     * Looks only at the error itself and its direct cause; deeper causes are not inspected.
     */
    fun falha(erro: Throwable): String {

        val ssl =
            erro.cause is SSLException ||
                    erro is SSLException

        val host =
            erro.cause is UnknownHostException ||
                    erro is UnknownHostException

        val tempo =
            erro.cause is SocketTimeoutException ||
                    erro is SocketTimeoutException

        return when {

            // Status checks run before the network checks, so a 401 wrapping a timeout still
            // reports an expired session.
            erro is ErroServidor &&
                    erro.httpStatus == 401 ->

                "Sua sessão expirou. Entre novamente para consultar o WhatsApp."

            erro is ErroServidor &&
                    erro.httpStatus == 403 ->

                "Esta conta não tem permissão para conectar o WhatsApp da empresa."

            erro is ErroServidor &&
                    erro.httpStatus == 405 ->

                "A operação de configuração não está disponível no servidor (HTTP 405). Isso não indica falta de internet."

            // A 404 shows the same pending-configuration text as an unconnected state.
            erro is ErroServidor &&
                    erro.httpStatus == 404 ->

                PENDENTE

            // A 503 with a cause skips this branch and is judged by its cause below.
            erro is ErroServidor &&
                    erro.httpStatus == 503 &&
                    erro.cause == null ->

                "Não foi possível validar o acesso ao serviço agora. Tente novamente."

            ssl ->

                "Não foi possível estabelecer uma conexão segura com o serviço."

            host ->

                "Não foi possível localizar o servidor. Confira a rede e tente novamente."

            tempo ->

                "O serviço demorou para responder. Tente novamente."

            // Example: a 500 without a cause lands here, while a 502 wrapping an IOException
            // reaches the next branch.
            erro is ErroServidor &&
                    erro.httpStatus >= 500 &&
                    erro.cause == null ->

                "O serviço do WhatsApp está indisponível no momento. Tente novamente mais tarde."

            // ErroServidor is not an IOException, so it matches here only through its cause.
            erro is IOException ||
                    erro.cause is IOException ->

                "Não foi possível comunicar com o serviço. Confira a rede e tente novamente."

            else ->

                "Não foi possível confirmar a resposta do serviço. Tente novamente mais tarde."
        }
    }

    /** Aceita só URLs https dos hosts do Facebook, sem credenciais e na porta padrão. */
    fun autorizacaoOficial(
        url: String,
        nonce: String
    ): Boolean =
        try {

            // A malformed URL makes the constructor throw, and the catch turns that into false.
            val uri = URI(url)

            // The host must match exactly, so m.facebook.com fails. Port -1 means no port was
            // written. The nonce is only checked for being non-blank.
            nonce.isNotBlank() &&
                    uri.scheme == "https" &&
                    uri.host in setOf(
                        "facebook.com",
                        "www.facebook.com",
                        "business.facebook.com"
                    ) &&
                    uri.userInfo == null &&
                    uri.port in setOf(
                        443,
                        -1
                    )

        } catch (_: Throwable) {

            false
        }

    /**
     * Shared by interpretar's not-connected branch and falha's 404 case.
     */
    const val PENDENTE =
        "WhatsApp não conectado — configuração pendente"
}
