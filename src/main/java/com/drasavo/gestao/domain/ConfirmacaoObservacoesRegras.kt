/*
 * Holds the rules for trip observations and for confirming bookings. It pulls origin and
 * destination out of free text and splits observation text into categorised items. Those items are
 * stored as a JSON list in SharedPreferences, one key per company and trip, with an edit history.
 * It also decides whether a message may confirm a reservation and copies structured fields from an
 * observation into a complementary record. obterPreferencesObservacoes supplies the prefs
 * (migrating older data first), and listarObservacoes, adicionarObservacaoAuditavel and
 * editarObservacaoPreservandoHistorico then read, change and rewrite the same key. The
 * confirmation check relies on AgendaRegras for the agenda alert and the vehicle-availability
 * conflicts.
 */
package com.drasavo.gestao.domain

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.local.FichaComplementarViagem
import java.time.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object ConfirmacaoObservacoesRegras {

    /**
     * Runs the two regexes independently and keeps the first match of each; the lazy capture stops
     * at the first keyword in the lookahead. Example: "saindo de Campinas para Santos dia 10"
     * gives origem "Campinas" (it stops before " para") and destino "Santos" (it stops before "
     * dia").
     */
    fun extrairOrigemEDestinoCanonica(textoBruto: String): Pair<String?, String?> {
        // "de" ends the destination unless a capitalised word follows it, as in "Rio de Janeiro".
        val destinoRegex = Regex("(?:com\\s+destino\\s+a|destino\\s+a|em\\s+dire[cç][aã]o\\s+a|para|pra|at[eé])\\s+([A-Za-zÀ-ÿ0-9\\s.,-]+?)(?=\\s+(?:saindo|sa[ií]da|de(?!\\s+(?-i:\\p{Lu}))|partindo|embarque|dia|data|as|às|com|cliente|veiculo|onibus|van|r\\$|[;,.\n?]|\$))", RegexOption.IGNORE_CASE)
        // The capture can start or end with a comma because the character class allows commas, so
        // it is trimmed, stripped of the edge commas and trimmed again.
        var destino = destinoRegex.find(textoBruto)?.groupValues?.getOrNull(1)?.trim()?.removePrefix(",")?.removeSuffix(",")?.trim()
        // A capture of two characters or fewer is discarded, so a bare "SP" or a stray connector
        // never counts as a destination.
        if (destino != null && destino.length <= 2) destino = null

        // Also accepts a bare "de" and "origem:" forms; the lookahead stops at destination
        // keywords, so in "de X para Y" the capture is X.
        val origemRegex = Regex("(?:saindo\\s+de|sa[ií]da\\s+de|partindo\\s+de|embarque\\s+em|origem\\s+em|origem\\s*:?\\s*|de)\\s+([A-Za-zÀ-ÿ0-9\\s.,-]+?)(?=\\s+(?:para|pra|at[eé]|destino|com\\s+destino|dia|data|as|às|com|cliente|veiculo|onibus|van|r\\$|[;,.\n?]|\$))", RegexOption.IGNORE_CASE)
        var origem = origemRegex.find(textoBruto)?.groupValues?.getOrNull(1)?.trim()?.removePrefix(",")?.removeSuffix(",")?.trim()
        if (origem != null && origem.length <= 2) origem = null

        // If origin and destination are the same place, ignoring case, the reading is treated as
        // unreliable and both are returned as null.
        if (origem != null && destino != null && origem.equals(destino, ignoreCase = true)) {
            return Pair(null, null)
        }
        return Pair(origem, destino)
    }
    /**
     * ignoreUnknownKeys lets stored payloads that carry extra fields still decode instead of
     * failing into an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }
    
    const val PREFS_OBSERVACOES_LEGADA = "mel_tur_observacoes_viagens"
    const val PREFS_OBSERVACOES_NOVA = "vepc_observacoes_viagens"

    /**
     * The suffix replaces every character outside [a-zA-Z0-9_] with "_", so an id of "loja 1"
     * opens "vepc_observacoes_viagens_loja_1". A blank id opens the shared file itself, and then
     * migration can only draw from the legacy file. Migration runs only while the target is empty,
     * and it leaves the source untouched.
     */
    fun obterPreferencesObservacoes(context: Context, empresaId: String? = null): SharedPreferences {
        val suffix = if (!empresaId.isNullOrBlank()) {
            "_" + empresaId.trim().replace("[^a-zA-Z0-9_]".toRegex(), "_")
        } else {
            ""
        }
        val nomePrefs = PREFS_OBSERVACOES_NOVA + suffix
        val novaPrefs = context.getSharedPreferences(nomePrefs, Context.MODE_PRIVATE)
        
        // Migra as observações da preferência compartilhada (ou da legada) quando a da empresa ainda está vazia
        if (novaPrefs.all.isEmpty()) {
            val prefsPropria = context.getSharedPreferences(PREFS_OBSERVACOES_NOVA, Context.MODE_PRIVATE)
            val prefsLegada = context.getSharedPreferences(PREFS_OBSERVACOES_LEGADA, Context.MODE_PRIVATE)
            // The shared new-name file takes priority; the legacy file is used only when the
            // shared one has no entries.
            val origem = if (prefsPropria.all.isNotEmpty()) prefsPropria else prefsLegada
            if (origem.all.isNotEmpty()) {
                val editor = novaPrefs.edit()
                val mapa = origem.all
                // The filter uses the raw empresaId, matching the keys chavePrefs writes, not the
                // sanitised suffix; with a company id, only that company's observation keys are
                // copied.
                val isoId = if (!empresaId.isNullOrBlank()) "obs_hist_${empresaId}_" else null
                for ((key, value) in mapa) {
                    // Only String values are copied, because listarObservacoes reads the JSON
                    // payloads with getString.
                    if (value is String) {
                        if (isoId == null || key.startsWith(isoId)) {
                            editor.putString(key, value)
                        }
                    }
                }
                // apply writes to disk asynchronously, but the copied keys are already visible
                // through the returned novaPrefs.
                editor.apply()
            }
        }
        return novaPrefs
    }

    /**
     * The single key format shared by listing, adding and editing; all items of one trip live
     * under one JSON array.
     */
    private fun chavePrefs(empresaId: String, viagemId: String) = "obs_hist_${empresaId}_$viagemId"

    /**
     * Each line becomes one item with a category, the original line text and an optional address
     * warning. Ids are viagemId, the hash of the timestamp and the line index, so they are
     * distinct within one call. Two calls given the same timestampIso produce the same ids.
     */
    fun extrairObservacoesInteligentes(
        viagemId: String,
        empresaId: String,
        textoBruto: String,
        origemRegistro: String = "MANUAL",
        timestampIso: String = Instant.now().toString()
    ): List<ItemObservacaoInteligente> {
        // Line breaks and semicolons both separate items, so "mala extra; portaria 2" yields two
        // items; empty pieces are dropped.
        val linhas = textoBruto.split(Regex("[\\r\\n;]+")).map { it.trim() }.filter { it.isNotEmpty() }
        val resultado = mutableListOf<ItemObservacaoInteligente>()

        linhas.forEachIndexed { index, linha ->
            val normalizada = normalizar(linha)
            // The first matching group wins, and matching is by substring, not by whole word. So
            // "mala na rua central" is BAGAGEM_ACESSIBILIDADE, not ENDERECO, because the luggage
            // test comes first.
            val categoria = when {
                normalizada.contains("ultima hora") || normalizada.contains("mudou") || normalizada.contains("altera") || normalizada.contains("roteiro") || normalizada.contains("adiou") -> CategoriaObservacao.ALTERACAO_ULTIMA_HORA
                normalizada.contains("bagagem") || normalizada.contains("mala") || normalizada.contains("cadeirante") || normalizada.contains("especial") || normalizada.contains("acessibilidade") -> CategoriaObservacao.BAGAGEM_ACESSIBILIDADE
                normalizada.contains("sinal") || normalizada.contains("pix") || normalizada.contains("20%") || normalizada.contains("pagamento") || normalizada.contains("restante") -> CategoriaObservacao.FINANCEIRO_SINAL
                normalizada.contains("parceiro") || normalizada.contains("subloc") || normalizada.contains("repass") || normalizada.contains("motorista") -> CategoriaObservacao.PARCEIRO_FROTA
                normalizada.contains("rua ") || normalizada.contains("av ") || normalizada.contains("avenida") || normalizada.contains("bairro") || normalizada.contains("numero") || normalizada.contains("nº") -> CategoriaObservacao.ENDERECO
                normalizada.contains("embarque") || normalizada.contains("parada") || normalizada.contains("saida") || normalizada.contains("portaria") -> CategoriaObservacao.EMBARQUE
                normalizada.contains("tel") || normalizada.contains("whatsapp") || normalizada.contains("passageiro") || normalizada.contains("lista") || normalizada.contains("contato") -> CategoriaObservacao.CONTATO
                normalizada.contains("responsavel") || normalizada.contains("instrucao") || normalizada.contains("guia") -> CategoriaObservacao.INSTRUCAO_OPERACIONAL
                else -> CategoriaObservacao.GERAL
            }

            // The warning is computed for every line, not only ENDERECO ones, since
            // verificarEnderecoIncompleto also looks for street words itself.
            val avisoEndereco = verificarEnderecoIncompleto(linha, categoria)
            resultado.add(ItemObservacaoInteligente(
                id = "${viagemId}_${timestampIso.hashCode()}_$index",
                viagemId = viagemId,
                empresaId = empresaId,
                categoria = categoria.rotulo,
                texto = linha,
                origemRegistro = origemRegistro,
                criadoEmIso = timestampIso,
                alertaEnderecoIncompleto = avisoEndereco
            ))
        }
        return resultado
    }

    /**
     * Treats text as an address when the category is ENDERECO or the normalised text mentions a
     * street or avenue. Such text passes only if it has a standalone run of one to five digits,
     * "s/n" or "sem numero". "Rua das Flores 120" passes, while "Rua das Flores, centro" gets the
     * warning.
     */
    fun verificarEnderecoIncompleto(texto: String, categoria: CategoriaObservacao = CategoriaObservacao.ENDERECO): String? {
        val s = normalizar(texto)
        val indicaEndereco = categoria == CategoriaObservacao.ENDERECO || 
                             s.contains("rua ") || 
                             s.contains("avenida ") || 
                             s.contains("av. ")

        if (indicaEndereco) {
            // A CEP written as eight digits in a row is not counted, but "01310-100" is, because
            // "01310" and "100" are separate runs of five and three digits.
            val temNumero = Regex("\\b\\d{1,5}\\b").containsMatchIn(s) || 
                            s.contains("s/n") || 
                            s.contains("sem numero")
            if (!temNumero) {
                return "Endereço possivelmente incompleto: confira número, bairro e cidade do local."
            }
        }
        return null
    }

    /**
     * Returns an empty list when the key is absent or the payload fails to decode. A corrupt
     * payload is therefore replaced by whatever the next add or edit writes. Items whose ids do
     * not match the requested company and trip are filtered out.
     */
    fun listarObservacoes(
        prefs: SharedPreferences,
        empresaId: String,
        viagemId: String
    ): List<ItemObservacaoInteligente> {
        val payload = prefs.getString(chavePrefs(empresaId, viagemId), null) ?: return emptyList()
        return runCatching {
            json.decodeFromString<List<ItemObservacaoInteligente>>(payload)
                .filter { it.empresaId == empresaId && it.viagemId == viagemId }
        }.getOrElse { emptyList() }
    }

    /**
     * Reads the current list, appends the new items and rewrites the whole array. Text that yields
     * no lines returns the current list without writing anything.
     */
    fun adicionarObservacaoAuditavel(
        prefs: SharedPreferences,
        empresaId: String,
        viagemId: String,
        textoBruto: String,
        origemRegistro: String = "MANUAL"
    ): List<ItemObservacaoInteligente> {
        val atuais = listarObservacoes(prefs, empresaId, viagemId)
        val novos = extrairObservacoesInteligentes(viagemId, empresaId, textoBruto, origemRegistro)
        if (novos.isEmpty()) return atuais
        
        val atualizados = atuais + novos
        prefs.edit().putString(chavePrefs(empresaId, viagemId), json.encodeToString<List<ItemObservacaoInteligente>>(atualizados)).apply()
        return atualizados
    }

    /**
     * Leaves the list unchanged and writes nothing when the id is unknown or the trimmed text is
     * empty or identical. Otherwise it replaces the item in place, keeping its id, and appends a
     * history entry holding the previous text.
     */
    fun editarObservacaoPreservandoHistorico(
        prefs: SharedPreferences,
        empresaId: String,
        viagemId: String,
        observacaoId: String,
        novoTexto: String
    ): List<ItemObservacaoInteligente> {
        val atuais = listarObservacoes(prefs, empresaId, viagemId)
        val originalIndex = atuais.indexOfFirst { it.id == observacaoId }
        if (originalIndex == -1) return atuais
        val original = atuais[originalIndex]
        
        val textoSaneado = novoTexto.trim()
        if (textoSaneado.isEmpty() || textoSaneado == original.texto) return atuais

        val agora = Instant.now().toString()
        // The history entry gets its own id from the edit time's hash and the fixed origin
        // "HISTORICO_ALTERACAO", so it can be told apart from user-entered items.
        val logHistorico = ItemObservacaoInteligente(
            id = "${viagemId}_hist_${agora.hashCode()}",
            viagemId = viagemId,
            empresaId = empresaId,
            categoria = "Histórico de alteração",
            texto = "Observação editada (anterior: \"${original.texto}\")",
            origemRegistro = "HISTORICO_ALTERACAO",
            criadoEmIso = agora
        )

        // Only the first line of the new text is kept, reclassified with origin "MANUAL" and the
        // edit time. Text such as "; ;" yields no lines, so the fallback on the next line keeps
        // the original item with the raw text.
        val reclassificado = extrairObservacoesInteligentes(viagemId, empresaId, textoSaneado, "MANUAL", agora).firstOrNull()
        val substituto = reclassificado?.copy(id = original.id) ?: original.copy(texto = textoSaneado)

        // The history entry is always appended at the end, after the replaced item, which keeps
        // its original position.
        val atualizados = atuais.map { if (it.id == observacaoId) substituto else it } + logHistorico
        prefs.edit().putString(chavePrefs(empresaId, viagemId), json.encodeToString<List<ItemObservacaoInteligente>>(atualizados)).apply()
        return atualizados
    }

    /**
     * Trims, lowercases, splits accented letters apart with NFD and drops the combining marks, so
     * "  Saída " becomes "saida". Every keyword comparison in this object goes through it.
     */
    fun normalizar(s: String): String {
        val out = java.text.Normalizer.normalize(s.trim().lowercase(), java.text.Normalizer.Form.NFD)
        return out.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    // ─── CONFIRMAÇÃO SEMÂNTICA ──────────────────────────────────────────────
    
    private val expressoesConfirmacaoProprietario = listOf(
        "confirmado pode agendar",
        "reserva confirmada",
        "viagem confirmada",
        "fechado confirmado",
        "confirmar viagem",
        "sinal pago confirmado",
        "proprietario confirmou",
        "confirmada pelo proprietario"
    )

    /**
     * Accented and plain spellings both appear, but the phrases are normalised before comparison,
     * so either form matches. Short entries such as "ainda nao" already cover the longer ones.
     */
    private val expressoesNegacaoOuCondicional = listOf(
        "ainda nao ta fechado",
        "ainda não tá fechado",
        "ainda nao esta fechado",
        "ainda não está fechado",
        "ainda nao",
        "ainda não",
        "não tá fechado",
        "nao ta fechado",
        "depende",
        "caso aprove",
        "se aprovar",
        "aguardando aprovação",
        "aguardando aprovacao",
        "aguardo confirmação",
        "aguardo confirmacao",
        "vou confirmar",
        "a confirmar",
        "não confirmado",
        "nao confirmado",
        "não confirmada",
        "nao confirmada"
    )

    private val expressoesDuvidaOuContradicao = listOf(
        "orçamento",
        "orcamento",
        "cotação",
        "cotacao",
        "quanto fica",
        "qual o valor",
        "vou ver",
        "talvez",
        "sem certeza",
        "aguardando",
        "cancelar",
        "cancelado",
        "desistiu",
        "desistir",
        "mas falta",
        "porem falta",
        "porém falta"
    )

    /**
     * Builds the list of missing data and conflicts first, then applies the gates in order:
     * author, doubt, explicit confirmation, missing data. Example: the owner sends "reserva
     * confirmada" for a complete trip with no conflicts, so the result is "confirmada". The same
     * text from another author gives "rascunho".
     */
    fun avaliarConfirmacaoSemantica(
        textoMensagem: String,
        autorEhProprietario: Boolean,
        viagem: ResumoViagem,
        existentes: List<ResumoViagem>,
        clienteNome: String,
        origem: String,
        destino: String
    ): AvaliacaoConfirmacaoSemantica {
        val normalizado = normalizar(textoMensagem)
        val faltantes = mutableListOf<String>()

        if (clienteNome.isBlank()) faltantes.add("Nome do cliente ausente")
        if (origem.isBlank()) faltantes.add("Local de origem/embarque ausente")
        if (destino.isBlank()) faltantes.add("Destino ausente")
        if (viagem.dataSaida.isBlank()) faltantes.add("Data de saída ausente")
        if (viagem.horaSaida.isNullOrBlank()) faltantes.add("Hora de saída ausente")
        // The vehicle must be one of these exact lowercase values; "Van" or an empty string counts
        // as undefined.
        if (viagem.veiculo !in setOf("van", "onibus", "ambos")) faltantes.add("Veículo indefinido")
        
        // Trips passed on to a partner are exempt from needing the real end date and time of
        // service.
        if (viagem.tipoOperacao != "repassada_parceiro") {
            if (viagem.dataFimServico.isNullOrBlank() || viagem.horaFimServico.isNullOrBlank()) {
                faltantes.add("Data e hora reais de fim do serviço não confirmadas")
            }
        }

        // A non-null return is a message, and it is added to the missing list as it stands.
        val alertaAgenda = AgendaRegras.validar(viagem)
        if (alertaAgenda != null) faltantes.add(alertaAgenda)
        // Availability is checked as the trip would stand once confirmed: a clash or an unverifiable
        // overlap with the existing trips blocks the confirmation.
        AgendaRegras.verificarDisponibilidade(viagem.copy(situacao = "confirmada"), existentes).let { d ->
            d.conflitosConfirmados.forEach { faltantes.add("Conflito de veículo com a viagem $it") }
            d.pendenciasDeConferencia.forEach { faltantes.add("Disponibilidade a conferir com a viagem $it") }
        }

        // The missing list is still returned to non-owners, so the screen can show the gaps even
        // though confirmation is refused.
        if (!autorEhProprietario) {
            return AvaliacaoConfirmacaoSemantica(
                autorizadoConfirmarReserva = false,
                podeRegistrarAutomaticamente = false,
                situacaoRecomendada = "rascunho",
                motivo = "Bloqueado: a confirmação semântica de reservas é exclusiva do proprietário.",
                dadosFaltantesOuPendencias = faltantes
            )
        }

        // A question mark anywhere in the raw text counts as doubt, even inside an otherwise
        // confirming sentence.
        val temDuvidaOuContradicao = expressoesNegacaoOuCondicional.any { normalizado.contains(normalizar(it)) } ||
                expressoesDuvidaOuContradicao.any { normalizado.contains(normalizar(it)) } ||
                textoMensagem.contains("?")

        val temConfirmacaoExpressa = expressoesConfirmacaoProprietario.any { normalizado.contains(normalizar(it)) }

        // Doubt outranks an explicit confirmation: "viagem confirmada?" contains a confirming
        // phrase but also "?", so it ends as "a_conferir" with ehMensagemContraditoriaOuDuvida set.
        if (temDuvidaOuContradicao || !temConfirmacaoExpressa) {
            // "rascunho" results only when there is no doubt, no confirmation phrase and no
            // missing data; any gap raises the result to "a_conferir".
            val statusFinal = if (temDuvidaOuContradicao || faltantes.isNotEmpty()) "a_conferir" else "rascunho"
            val motivo = if (temDuvidaOuContradicao) {
                "Mensagem contém dúvida, cotação ou informação contraditória. Mantida para conferência."
            } else {
                "Ausência de confirmação semântica explícita do proprietário."
            }
            return AvaliacaoConfirmacaoSemantica(
                autorizadoConfirmarReserva = false,
                podeRegistrarAutomaticamente = false,
                situacaoRecomendada = statusFinal,
                motivo = motivo,
                dadosFaltantesOuPendencias = faltantes,
                ehMensagemContraditoriaOuDuvida = temDuvidaOuContradicao
            )
        }

        // Reaching here means an owner-authored, doubt-free, explicit confirmation; any missing
        // field, including an AgendaRegras alert or an availability clash, still blocks persistence.
        if (faltantes.isNotEmpty()) {
            return AvaliacaoConfirmacaoSemantica(
                autorizadoConfirmarReserva = false,
                podeRegistrarAutomaticamente = false,
                situacaoRecomendada = "a_conferir",
                motivo = "Proprietário indicou confirmação, mas há dados faltantes.",
                dadosFaltantesOuPendencias = faltantes
            )
        }

        // This is the only path that authorises confirmation and automatic registration; it also
        // returns an empty missing list.
        return AvaliacaoConfirmacaoSemantica(
            autorizadoConfirmarReserva = true,
            podeRegistrarAutomaticamente = true,
            situacaoRecomendada = "confirmada",
            motivo = "Reserva validada: confirmação do proprietário, dados completos e disponibilidade comprovada.",
            dadosFaltantesOuPendencias = emptyList()
        )
    }

    // ─── EXTRAÇÃO DE OBSERVAÇÃO LIVRE ──────────────────────────────────────
    fun extrairCamposEstruturadosDeObservacao(textoBruto: String): ExtracaoEstruturadaObservacao {
        // Each field takes the first regex match or null. The contact, responsible and address
        // fields search the raw text; passengers and vehicles search the normalised text, so "2
        // ônibus" still counts as 2.
        val s = normalizar(textoBruto)
        // An optional area code, an optional leading 9, then four and four digits. "(11)
        // 98765-4321" is captured whole.
        val contato = Regex("(?:\\(?\\d{2}\\)?\\s*)?(?:9?\\d{4}[-\\s]?\\d{4})").find(textoBruto)?.value?.trim()
        // One to three digits before a group word: "40 passageiros" gives 40, and "1000 pessoas"
        // gives 000, which becomes 0.
        val passageiros = Regex("(\\d{1,3})\\s*(?:passageiros|passageiro|pessoas|lugares|alunos|clientes)").find(s)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val veiculos = Regex("(\\d{1,2})\\s*(?:veiculos|onibus|vans|carros)").find(s)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val mencionaParceiro = s.contains("parceiro") || s.contains("subloc") || s.contains("terceiro")
        // The capture runs to the next semicolon or line break, so everything after "guia:" on
        // that line becomes the responsible person.
        val responsavel = Regex("(?:responsavel|responsável|guia)\\s*[:=-]?\\s*([^;\\n]+)", RegexOption.IGNORE_CASE).find(textoBruto)?.groupValues?.getOrNull(1)?.trim()
        val endereco = Regex("((?:rua|avenida|av\\.|praca|rodovia)\\s+[^;\\n]+)", RegexOption.IGNORE_CASE).find(textoBruto)?.value?.trim()
        return ExtracaoEstruturadaObservacao(contato, passageiros, veiculos, mencionaParceiro, responsavel, endereco)
    }

    /**
     * Fills only empty fields, so nothing already in the record is overwritten. The partner flag
     * can be switched on but never off.
     */
    fun aplicarExtracaoSemSobrescrever(
        fichaAtual: FichaComplementarViagem,
        extracao: ExtracaoEstruturadaObservacao
    ): FichaComplementarViagem {
        var r = fichaAtual
        if (r.contatoCliente.isBlank() && !extracao.contatoExtraido.isNullOrBlank()) r = r.copy(contatoCliente = extracao.contatoExtraido)
        // Zero passengers from the extraction is ignored, so the field stays null rather than
        // being set to 0.
        if (r.quantidadePassageiros == null && extracao.passageirosExtraidos != null && extracao.passageirosExtraidos > 0) r = r.copy(quantidadePassageiros = extracao.passageirosExtraidos)
        // A value of 1 is treated as the default: a record with 1 and an extraction of 3 becomes
        // 3, while a record with 2 keeps 2.
        if (r.quantidadeVeiculos == 1 && extracao.quantidadeVeiculosExtraida != null && extracao.quantidadeVeiculosExtraida > 1) r = r.copy(quantidadeVeiculos = extracao.quantidadeVeiculosExtraida)
        if (!r.usaVeiculoParceiro && extracao.mencionaParceiro) r = r.copy(usaVeiculoParceiro = true)
        if (r.responsavelGrupo.isBlank() && !extracao.responsavelExtraido.isNullOrBlank()) r = r.copy(responsavelGrupo = extracao.responsavelExtraido)
        return r
    }

}
