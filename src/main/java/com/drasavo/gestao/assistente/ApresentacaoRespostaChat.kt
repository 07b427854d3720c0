/*
 * Formats assistant chat replies and checks whether a trip matches a user's question. The text
 * helpers split replies into paragraphs, render a trip as fixed labeled lines and pick a company
 * identity line by precedence. The matcher normalizes the question with
 * AssistenteLocal.normalizar, filters by vehicle type, then compares extracted client, destination
 * and origin terms. No state is shared between calls.
 */
package com.drasavo.gestao.assistente

/**
 * Regras de apresentação das respostas do chat.
 */
object ApresentacaoRespostaChat {

    /**
     * CRLF is converted first so that Windows blank lines also split; "a\r\n\r\nb" gives ["a",
     * "b"], and whitespace-only paragraphs are dropped.
     */
    fun paragrafos(texto: String): List<String> = texto
        .replace("\r\n", "\n")
        .split(Regex("\n\\s*\n"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    fun viagem(
        numero: Int,
        cliente: String,
        origem: String,
        destino: String,
        saida: String,
        retorno: String,
        veiculo: String,
        situacao: String = ""
    ): String {
        fun informado(texto: String): String =
            texto.trim().ifBlank { "não informado" }

        // A blank client omits the " • " separator, and a blank vehicle or situation omits its
        // whole line.
        val titulo = if (cliente.isBlank()) "" else " • $cliente"
        val tipo = if (veiculo.isBlank()) "" else "\nVeículo: $veiculo"
        return "Viagem $numero$titulo\n" +
            "Embarque: não informado nesta consulta\n" +
            "Origem: ${informado(origem)}\n" +
            "Destino: ${informado(destino)}\n" +
            "Saída: ${informado(saida)}\n" +
            "Retorno: ${informado(retorno)}$tipo" +
            "${if (situacao.isBlank()) "" else "\nSituação: $situacao"}"
    }

    /**
     * The demonstration flag wins over any name, and the server name wins over the local one.
     */
    fun identidadeEmpresa(nomeServidor: String?, nomeLocal: String?, demonstracao: Boolean): String = when {
        demonstracao -> "Demonstração • dados fictícios"
        !nomeServidor.isNullOrBlank() -> "Empresa autenticada: $nomeServidor"
        !nomeLocal.isNullOrBlank() -> "Empresa local: $nomeLocal • identidade no servidor ainda não confirmada"
        else -> "Identidade da empresa ainda não confirmada. Confira sua sessão."
    }

    /** Verifica se a viagem atende aos critérios explícitos da pergunta (tipo de veículo, cliente, destino e origem). */
    fun corresponde(
        pergunta: String,
        cliente: String,
        origem: String,
        destino: String,
        veiculo: String
    ): Boolean {
        val consulta = AssistenteLocal.normalizar(pergunta)
        val veiculoNormalizado = AssistenteLocal.normalizar(veiculo)
        val tipo = when {
            Regex("\\b(van|vans)\\b").containsMatchIn(consulta) -> "van"
            Regex("\\b(micro|microonibus|micro-onibus)\\b").containsMatchIn(consulta) -> "micro"
            Regex("\\bonibus\\b").containsMatchIn(consulta) -> "onibus"
            else -> null
        }
        // "microonibus" contains "onibus", so a plain bus query must also reject vehicles
        // containing "micro".
        if (tipo == "onibus") {
            if (!veiculoNormalizado.contains("onibus") || veiculoNormalizado.contains("micro")) return false
        } else if (tipo != null && !veiculoNormalizado.contains(tipo)) {
            return false
        }
        fun criterio(rotulo: String): String? {
            // The lazy capture stops at a connector word, punctuation or the end, so "para
            // campinas em maio" yields "campinas".
            val texto = Regex("\\b(?:$rotulo)\\s+(.+?)(?=\\s+(?:em|dia|para|com|no|na|as)\\b|[?,;]|$)")
                .find(consulta)
                ?.groupValues
                ?.get(1)
                ?.trim()
                ?: return null
            // Captures such as "amanha" or "da empresa" are discarded, leaving that criterion
            // unfiltered.
            return texto.takeIf {
                it.isNotBlank() &&
                    !Regex("^(do|da|dos|das)\\b.*").matches(it) &&
                    !Regex("^(hoje|amanha|depois|ontem|\\d).*").matches(it)
            }
        }
        val cliPesq = criterio("cliente")
        val destPesq = criterio("destino|para")
        val origPesq = criterio("origem")
        // A null criterion always passes; otherwise the normalized field must contain the term.
        return (cliPesq == null || AssistenteLocal.normalizar(cliente).contains(cliPesq)) &&
            (destPesq == null || AssistenteLocal.normalizar(destino).contains(destPesq)) &&
            (origPesq == null || AssistenteLocal.normalizar(origem).contains(origPesq))
    }
}
