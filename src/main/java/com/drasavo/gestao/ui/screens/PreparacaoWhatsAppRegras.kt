/*
 * Checks a WhatsApp company configuration and turns an optional HTTP status into guidance for the
 * user. Both functions are stateless.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.local.ConfiguracaoWhatsAppEmpresa

object PreparacaoWhatsAppRegras {

    /** Validação leve do número e dos identificadores; retorna a mensagem de erro ou null. */
    fun validar(c: ConfiguracaoWhatsAppEmpresa): String? =
        when {
            // Allows an optional plus, a nonzero first digit and 8 to 15 digits in all;
            // +5551999999999 has 13 digits and passes.
            !Regex("^\\+?[1-9][0-9]{7,14}$").matches(c.numeroWhatsAppExibicao) ->
                "Informe o número com DDI e DDD. Exemplo: +5551999999999."
            // Blank identifiers pass. A filled one must be 5 to 30 digits. The number check runs
            // first, so its message wins when both fail.
            listOf(c.phoneNumberId, c.businessAccountId).any { it.isNotBlank() && !Regex("^[0-9]{5,30}$").matches(it) } ->
                "Os identificadores da Meta devem conter somente números."
            else -> null
        }

    /** Traduz o status HTTP para uma orientação ao usuário. */
    fun mensagemErro(status: Int?): String =
        when (status) {
            // Null and any status not listed get the generic message.
            404, 405 -> "A conexão com o WhatsApp ainda não foi publicada neste servidor. Seus dados continuam salvos neste aparelho."
            401 -> "Entre novamente para validar sua sessão. Os dados locais foram preservados."
            403 -> "Somente o proprietário pode configurar esta conexão no servidor."
            else -> "Não foi possível consultar o servidor agora. Os dados locais foram preservados; a conexão não foi ativada."
        }
}
