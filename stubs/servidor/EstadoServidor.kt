/*
 * Stand-in for the company API server: its state in memory (loaded from stubs/servidor/dados.json)
 * and the rules each endpoint answers by. Every answer is computed from this state. Not the real
 * server; see README.
 */
package com.drasavo.gestao.servidor

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import java.time.LocalDate
import java.time.YearMonth
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Falha com o status HTTP e o corpo JSON que o servidor devolve. */
class ErroHttp(val status: Int, val corpo: JsonObject) : Exception(corpo.toString()) {
    constructor(status: Int, erro: String, codigo: String? = null) : this(status, buildJsonObject {
        put("sucesso", false)
        put("erro", erro)
        codigo?.let { put("codigo", it) }
    })
}

class EstadoServidor(dados: DadosServidor) {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }

    private val empresas = dados.empresas.associateBy { it.id }
    private val usuarios = dados.usuarios.associateBy { it.uid }.toMutableMap()
    private val viagens = dados.viagens.associateBy { it.id }.toMutableMap()
    private val lancamentos = mutableListOf<LancamentoServidor>()
    private val chamados = dados.chamados.toMutableList()
    private val whatsapp = dados.whatsapp.associateBy { it.empresaId }.toMutableMap()
    private val convites = dados.convites.associateBy { it.token }.toMutableMap()
    private val planos = mutableMapOf<String, PlanoServidor>()
    private val confirmacoes = mutableMapOf<String, Pair<String, JsonObject>>()
    private val acoesWhatsApp = mutableMapOf<String, String>()
    private var versao = dados.atualizacao
    private var auditoria = 0L

    init {
        dados.lancamentos.forEach { inserirLancamento(it) }
    }

    // ---- Conta e identidade ------------------------------------------------------------------

    /** O token que o stand-in do login emite é "token-<uid>"; devolve a conta dele ou falha com 401/403. */
    @Synchronized
    fun usuarioDoToken(autorizacao: String?): UsuarioServidor {
        val token = autorizacao?.removePrefix("Bearer ")?.trim().orEmpty()
        // Any bearer string of the form "token-<uid>" passes once its uid and e-mail match the
        // properties file; a real Firebase Auth ID token is a signed JWT whose signature and
        // expiry are checked before its uid is trusted, and no such check happens here.
        if (!token.startsWith("token-")) throw ErroHttp(401, "Token ausente ou inválido.")
        val uid = token.removePrefix("token-")
        val usuario = usuarios[uid]
            ?: throw ErroHttp(403, "Conta sem vínculo com empresa.", "ERR_USUARIO_NAO_AUTORIZADO")
        // O token só vale para uma conta do stand-in do login com o mesmo uid e e-mail.
        if (!contasLogin()[uid].equals(usuario.email, ignoreCase = true)) throw ErroHttp(401, "Token ausente ou inválido.")
        if (!usuario.ativo) throw ErroHttp(403, "Conta desativada.", "ERR_CONTA_DESATIVADA")
        return usuario
    }

    /** uid → e-mail das contas do stand-in do login (stubs/contas-firebase.properties, linhas "e-mail = senha;uid"). */
    private fun contasLogin(): Map<String, String> {
        val arquivo = File(System.getProperty("firebase.contas", "stubs/contas-firebase.properties"))
        val p = Properties().apply { if (arquivo.isFile) arquivo.reader().use { load(it) } }
        return p.stringPropertyNames().associateBy { p.getProperty(it).substringAfter(';').trim() }
    }

    private fun exigirPerfilOperacional(u: UsuarioServidor) {
        if (u.perfil !in setOf("proprietario", "operador", "superadmin_vepc")) {
            throw ErroHttp(403, "Perfil sem permissão para esta operação.", "ERR_PERMISSAO_INSUFICIENTE")
        }
    }

    @Synchronized
    fun definirPlano(empresaId: String, plano: PlanoServidor) {
        planos[empresaId] = plano
    }

    @Synchronized
    fun identidade(u: UsuarioServidor): JsonObject {
        val empresa = empresas.getValue(u.empresaId)
        val plano = planos[u.empresaId] ?: PlanoServidor()
        return buildJsonObject {
            put("empresa", buildJsonObject { put("id", empresa.id); put("nome", empresa.nome) })
            put("usuario", buildJsonObject {
                put("id", u.uid)
                put("perfil", u.perfil)
                put("nome", u.nome)
                put("email", u.email)
                put("status_credencial", u.statusCredencial)
                put("troca_senha_obrigatoria", u.statusCredencial == "provisoria")
            })
            put("plano_comercial", buildJsonObject {
                put("empresa_id", empresa.id)
                put("plano", plano.plano)
                put("adicional", plano.adicional)
                put("ativo", plano.pago)
                put("confirmado_pelo_servidor", true)
                put("status_mensalidade", if (plano.pago) "PAGO" else "AGUARDANDO_PAGAMENTO")
                put("vencimento_iso", plano.vencimentoIso)
                put("data_servidor_iso", LocalDate.now().toString())
                put("pagamento_confirmado_servidor", plano.pago)
                put("id_confirmacao_pagamento", plano.idConfirmacaoPagamento)
                put("cliente_informou_pagamento", false)
                put("valor_mensal_centavos", plano.valorMensalCentavos)
            })
        }
    }

    // ---- Viagens ----------------------------------------------------------------------------

    private val idValido = Regex("^[A-Za-z0-9._:-]{1,128}$")

    private fun normalizar(v: String) =
        Normalizer.normalize(v.trim().lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

    private fun veiculo(v: String) = normalizar(v).takeIf { it in setOf("onibus", "van", "ambos") } ?: "indefinido"

    private fun tipoOperacao(v: String) = normalizar(v)
        .takeIf { it in setOf("propria", "recebida_parceiro", "repassada_parceiro") } ?: "a_conferir"

    private fun chave(v: ViagemServidor) = listOf(
        v.dataSaida, v.horaSaida.orEmpty(), normalizar(v.origem), normalizar(v.destino), normalizar(v.clienteNome), v.veiculo
    ).joinToString("_")

    private fun viagemDe(r: RequisicaoViagem, id: String, empresaId: String, situacao: String, versao: Int) =
        ViagemServidor(
            id = id, empresaId = empresaId, clienteNome = r.clienteNome.trim(), origem = r.origem.trim(),
            destino = r.destino.trim(), dataSaida = r.dataSaida, horaSaida = r.horaSaida, dataRetorno = r.dataRetorno,
            horaRetorno = r.horaRetorno, dataFimServico = r.dataFimServico, horaFimServico = r.horaFimServico,
            veiculo = veiculo(r.veiculo), tipoOperacao = tipoOperacao(r.tipoOperacao), valorCentavos = r.valorCentavos,
            situacao = situacao, versao = versao, veiculoId = r.veiculoId
        )

    private fun lerViagem(corpo: String): RequisicaoViagem = try {
        json.decodeFromString(RequisicaoViagem.serializer(), corpo).also {
            require(it.clienteNome.isNotBlank() && it.origem.isNotBlank() && it.destino.isNotBlank())
            LocalDate.parse(it.dataSaida)
        }
    } catch (e: Exception) {
        throw ErroHttp(400, "Viagem incompleta ou inválida.")
    }

    private fun conflito(erro: String, versaoAtual: Int?, existente: String?) = ErroHttp(409, buildJsonObject {
        put("sucesso", false)
        put("erro", erro)
        put("versaoAtual", versaoAtual)
        put("viagemExistenteId", existente)
    })

    /** Página das viagens da empresa por data de saída; `data` filtra um dia, `limite` vai de 1 a 100. */
    @Synchronized
    fun paginaViagens(u: UsuarioServidor, offset: Int, limite: Int, data: String?): JsonObject {
        if (offset !in 0..10_000) throw ErroHttp(400, "Offset inválido.")
        val todas = viagens.values.filter { it.empresaId == u.empresaId && (data == null || it.dataSaida == data) }
            .sortedWith(compareBy({ it.dataSaida }, { it.horaSaida.orEmpty() }, { it.id }))
        val pagina = todas.drop(offset).take(limite.coerceIn(1, 100))
        val proximo = offset + pagina.size
        return buildJsonObject {
            put("viagens", JsonArray(pagina.map { json.encodeToJsonElement(it) }))
            put("proximo_offset", if (proximo < todas.size) proximo else null)
        }
    }

    @Synchronized
    fun criarViagem(u: UsuarioServidor, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val r = lerViagem(corpo)
        val id = r.id?.takeIf { idValido.matches(it) } ?: throw ErroHttp(400, "Identificador de viagem inválido.")
        val nova = viagemDe(r, id, u.empresaId, r.situacao, 1)
        viagens[id]?.let { existente ->
            if (existente.empresaId != u.empresaId) throw conflito("Identificador já usado.", null, null)
            // Reenvio do mesmo conteúdo: responde como o primeiro envio, sem nova versão.
            if (existente.copy(versao = 1) == nova) {
                return resultadoCriacao(existente, idempotente = true)
            }
            throw conflito("Viagem já existe com outro conteúdo.", existente.versao, existente.id)
        }
        viagens.values.firstOrNull { it.empresaId == u.empresaId && it.situacao != "cancelada" && chave(it) == chave(nova) }
            ?.let { throw conflito("Viagem duplicada: já existe uma com os mesmos dados.", it.versao, it.id) }
        viagens[id] = nova
        return resultadoCriacao(nova, idempotente = false)
    }

    private fun resultadoCriacao(v: ViagemServidor, idempotente: Boolean) = buildJsonObject {
        put("sucesso", true)
        put("id", v.id)
        put("versao", v.versao)
        put("idempotente", idempotente)
        if (idempotente) put("viagemExistenteId", v.id)
    }

    /** Alteração com controle de versão: a versão enviada precisa ser a atual, senão 409 com a atual. */
    @Synchronized
    fun atualizarViagem(u: UsuarioServidor, id: String, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val r = lerViagem(corpo)
        val base = r.versao?.takeIf { it >= 1 } ?: throw ErroHttp(400, "Versão obrigatória para atualização.")
        val atual = viagens[id]?.takeIf { it.empresaId == u.empresaId }
            ?: throw ErroHttp(404, "Viagem não encontrada.")
        if (base != atual.versao) {
            throw conflito("A viagem foi alterada no servidor (versão ${atual.versao}). Atualize antes de salvar.", atual.versao, null)
        }
        val nova = viagemDe(r, id, u.empresaId, r.situacao, atual.versao + 1)
        viagens[id] = nova
        return buildJsonObject { put("sucesso", true); put("novaVersao", nova.versao) }
    }

    /** Confirmação com Idempotency-Key: a mesma chave com o mesmo corpo devolve a mesma resposta. */
    @Synchronized
    fun confirmarViagem(u: UsuarioServidor, id: String, chave: String?, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val chaveLimpa = chave?.trim().orEmpty()
        if (chaveLimpa.isEmpty()) throw ErroHttp(400, "Chave de idempotência obrigatória.")
        if (!idValido.matches(id)) throw ErroHttp(400, "Identificador de viagem inválido.")
        val registrada = "${u.empresaId}|$chaveLimpa"
        confirmacoes[registrada]?.let { (corpoAnterior, resposta) ->
            if (corpoAnterior == "$id|$corpo") return resposta
            throw ErroHttp(409, "Chave de idempotência já usada com outro conteúdo.", "ERR_IDEMPOTENCIA")
        }
        val r = lerViagem(corpo)
        val atual = viagens[id]
        if (atual != null && atual.empresaId != u.empresaId) throw ErroHttp(409, "Identificador já usado.")
        if (atual != null && r.versao != null && r.versao != atual.versao) {
            throw conflito("A viagem foi alterada no servidor (versão ${atual.versao}).", atual.versao, null)
        }
        val nova = viagemDe(r, id, u.empresaId, "confirmada", (atual?.versao ?: 0) + 1)
        viagens[id] = nova
        val resposta = buildJsonObject {
            put("sucesso", true)
            put("confirmado_pelo_servidor", true)
            put("viagem_id", id)
            put("empresa_id", u.empresaId)
            put("situacao", nova.situacao)
            put("status", "CONFIRMADA")
            put("versao", nova.versao)
            put("auditoria_id", "aud-${++auditoria}")
        }
        confirmacoes[registrada] = "$id|$corpo" to resposta
        return resposta
    }

    /** Mudança feita por outra pessoa no servidor (para testes): grava e sobe a versão. */
    @Synchronized
    fun alterarViagemNoServidor(id: String, mudanca: (ViagemServidor) -> ViagemServidor): ViagemServidor {
        val atual = viagens.getValue(id)
        return mudanca(atual).copy(id = atual.id, empresaId = atual.empresaId, versao = atual.versao + 1)
            .also { viagens[id] = it }
    }

    // ---- Financeiro -------------------------------------------------------------------------

    private fun inserirLancamento(l: LancamentoServidor): LancamentoServidor {
        val seq = (lancamentos.filter { it.empresaId == l.empresaId }.maxOfOrNull { it.seq } ?: 0L) + 1
        return l.copy(seq = seq).also { lancamentos += it }
    }

    /** O mesmo SHA-256 que o app confere: do array [id, viagem_id, tipo, valor, data, descrição, estorno_de]. */
    fun hashConteudo(l: LancamentoServidor): String {
        val canonico = JsonArray(listOf(
            JsonPrimitive(l.id), JsonPrimitive(l.viagemId), JsonPrimitive(l.tipo), JsonPrimitive(l.valorCentavos),
            JsonPrimitive(l.dataLancamento), JsonPrimitive(l.descricao), l.estornoDe?.let(::JsonPrimitive) ?: JsonNull
        )).toString()
        return MessageDigest.getInstance("SHA-256").digest(canonico.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * O livro só cresce, então o snapshot é o último `seq` da empresa: as páginas de um mesmo snapshot
     * mostram só o que existia nele, e o cursor é o `seq` do último item entregue.
     */
    @Synchronized
    fun paginaFinanceira(u: UsuarioServidor, cursor: Long, snapshot: Long?, tamanho: Int): JsonObject {
        val daEmpresa = lancamentos.filter { it.empresaId == u.empresaId }
        val atual = daEmpresa.maxOfOrNull { it.seq } ?: 0L
        val s = snapshot ?: atual
        if (cursor < 0 || s < 0 || s > atual) throw ErroHttp(400, "Cursor ou snapshot inválido.")
        val visiveis = daEmpresa.filter { it.seq in (cursor + 1)..s }.sortedBy { it.seq }
        val pagina = visiveis.take(tamanho)
        return buildJsonObject {
            put("empresa_id", u.empresaId)
            put("snapshot", s)
            put("lancamentos", JsonArray(pagina.map { l ->
                buildJsonObject {
                    put("id", l.id); put("empresa_id", l.empresaId); put("viagem_id", l.viagemId)
                    put("tipo", l.tipo); put("valor_centavos", l.valorCentavos)
                    put("data_lancamento", l.dataLancamento); put("descricao", l.descricao)
                    put("estorno_de", l.estornoDe)
                }
            }))
            put("proximo_cursor", if (visiveis.size > pagina.size) pagina.last().seq else null)
        }
    }

    /** Gravação idempotente: o mesmo conteúdo devolve o mesmo hash; outro conteúdo no mesmo id é 409. */
    @Synchronized
    fun gravarLancamento(u: UsuarioServidor, id: String, chave: String?, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        if (!idValido.matches(id) || chave.isNullOrBlank()) throw ErroHttp(400, "Identificador ou chave inválidos.")
        val novo = try {
            val o = json.parseToJsonElement(corpo).jsonObject
            fun texto(k: String) = o[k]?.jsonPrimitive?.takeIf { it.isString }?.content
            LancamentoServidor(
                id = id, empresaId = u.empresaId, viagemId = texto("viagem_id")!!, tipo = texto("tipo")!!,
                valorCentavos = o["valor_centavos"]!!.jsonPrimitive.longOrNull!!,
                dataLancamento = texto("data_lancamento")!!, descricao = texto("descricao")!!,
                estornoDe = (o["estorno_de"] as? JsonPrimitive)?.contentOrNull
            ).also {
                LocalDate.parse(it.dataLancamento)
                require(it.valorCentavos in 1 until 9_007_199_254_740_992L)
                require(it.tipo in setOf("recebimento", "despesa", "estorno_recebimento", "estorno_despesa"))
                require(it.tipo.startsWith("estorno_") == (it.estornoDe != null))
            }
        } catch (e: Exception) {
            throw ErroHttp(400, "Lançamento inválido.")
        }
        lancamentos.firstOrNull { it.id == id }?.let { existente ->
            if (existente.copy(seq = 0) != novo) throw ErroHttp(409, "Lançamento já registrado com outro conteúdo.")
            return confirmacaoLancamento(existente)
        }
        novo.estornoDe?.let { origem ->
            val original = lancamentos.firstOrNull { it.id == origem && it.empresaId == u.empresaId }
            if (original == null || novo.tipo != "estorno_${original.tipo}" || original.viagemId != novo.viagemId) {
                throw ErroHttp(400, "Estorno sem lançamento original correspondente.")
            }
        }
        return confirmacaoLancamento(inserirLancamento(novo))
    }

    private fun confirmacaoLancamento(l: LancamentoServidor) = buildJsonObject {
        put("sucesso", true)
        put("confirmado_pelo_servidor", true)
        put("conteudo_sha256", hashConteudo(l))
    }

    /** Resumo do mês (AAAA-MM) pelas mesmas rubricas do resumo local do app. */
    @Synchronized
    fun resumoFinanceiro(u: UsuarioServidor, periodo: String?): JsonObject {
        val mes = runCatching { YearMonth.parse(periodo) }.getOrNull() ?: throw ErroHttp(400, "Período inválido.")
        fun noMes(d: String?) = d != null && runCatching { YearMonth.from(LocalDate.parse(d)) == mes }.getOrDefault(false)
        val doLivro = lancamentos.filter { it.empresaId == u.empresaId }
        val liquidoPorViagem = doLivro.groupBy { it.viagemId }.mapValues { (_, ls) ->
            ls.sumOf { if (it.tipo == "recebimento") it.valorCentavos else if (it.tipo == "estorno_recebimento") -it.valorCentavos else 0L }
        }
        var contratado = 0L; var pendente = 0L; var confirmadas = 0; var semValor = 0; var rascunhos = 0
        viagens.values.filter { it.empresaId == u.empresaId && noMes(it.dataSaida) }.forEach { v ->
            when (v.situacao.lowercase()) {
                "rascunho", "a_conferir" -> rascunhos++
                "confirmada", "concluida" -> {
                    confirmadas++
                    val valor = v.valorCentavos
                    if (valor == null) semValor++ else {
                        contratado += valor
                        pendente += (valor - (liquidoPorViagem[v.id] ?: 0L).coerceAtLeast(0L)).coerceAtLeast(0L)
                    }
                }
            }
        }
        val doMes = doLivro.filter { noMes(it.dataLancamento) }
        fun soma(tipo: String) = doMes.filter { it.tipo == tipo }.sumOf { it.valorCentavos }
        val recebimentos = soma("recebimento")
        val estornos = soma("estorno_recebimento")
        val despesas = soma("despesa") - soma("estorno_despesa")
        return buildJsonObject {
            put("empresa_id", u.empresaId)
            put("resumo", buildJsonObject {
                put("valor_contratado_centavos", contratado)
                put("sinais_centavos", 0L)
                put("recebimentos_centavos", recebimentos)
                put("valor_recebido_bruto_centavos", recebimentos)
                put("estornos_centavos", estornos)
                put("valor_recebido_liquido_centavos", recebimentos - estornos)
                put("despesas_centavos", despesas)
                put("saldo_pendente_centavos", pendente)
                put("resultado_caixa_centavos", recebimentos - estornos - despesas)
            })
            put("auditoria_periodo", buildJsonObject {
                put("viagens_confirmadas_periodo_count", confirmadas)
                put("viagens_sem_valor_contratado_count", semValor)
                put("rascunhos_excluidos_count", rascunhos)
                put("lancamentos_periodo_count", doMes.size)
                put("lancamentos_sem_data_count", 0)
            })
            put("nivel_confiabilidade", if (semValor > 0) "INCOMPLETO_FALTA_DATA_OU_VALOR" else "CONFIRMADO_SINCRONIZADO")
        }
    }

    // ---- Suporte ----------------------------------------------------------------------------

    @Synchronized
    fun criarChamado(u: UsuarioServidor, chave: String?, corpo: String): JsonObject {
        val chaveLimpa = chave?.trim().orEmpty()
        val o = runCatching { json.parseToJsonElement(corpo).jsonObject }.getOrNull()
            ?: throw ErroHttp(400, "Chamado inválido.")
        fun texto(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val id = texto("id")
        if (chaveLimpa.isEmpty() || id.isEmpty() || texto("assunto").isEmpty() || texto("descricao").isEmpty()) {
            throw ErroHttp(400, "Chamado incompleto.")
        }
        val empresaInformada = texto("empresa_id")
        if (empresaInformada.isNotEmpty() && empresaInformada != u.empresaId) {
            throw ErroHttp(403, "Chamado de outra empresa.", "ERR_PERMISSAO_NEGADA")
        }
        val existente = chamados.firstOrNull { it.empresaId == u.empresaId && it.idempotencyKey == chaveLimpa }
            ?: chamados.firstOrNull { it.id == id }
        val chamado = if (existente != null) {
            if (existente.id != id || existente.idempotencyKey != chaveLimpa || existente.empresaId != u.empresaId) {
                throw ErroHttp(409, "Chave ou identificador de chamado já usados em outro chamado.")
            }
            existente
        } else {
            ChamadoServidor(
                id = id, empresaId = u.empresaId, idempotencyKey = chaveLimpa,
                protocolo = "VEPC-%s-%04d".format(LocalDate.now().toString().replace("-", ""), chamados.size + 1),
                tipo = texto("tipo"), categoria = texto("categoria"), assunto = texto("assunto"),
                descricao = texto("descricao"), uidUsuario = u.uid,
                criadoEmMs = (o["criado_em_ms"] as? JsonPrimitive)?.longOrNull ?: System.currentTimeMillis()
            ).also { chamados += it }
        }
        return buildJsonObject {
            put("sucesso", true)
            put("confirmado_pelo_servidor", true)
            put("empresa_id", chamado.empresaId)
            put("id", chamado.id)
            put("idempotency_key", chamado.idempotencyKey)
            put("protocolo", chamado.protocolo)
            put("status", chamado.status)
        }
    }

    @Synchronized
    fun listarChamados(u: UsuarioServidor): JsonObject = buildJsonObject {
        put("sucesso", true)
        put("confirmado_pelo_servidor", true)
        put("empresa_id", u.empresaId)
        put("chamados", JsonArray(chamados.filter { it.empresaId == u.empresaId }.map { c ->
            buildJsonObject {
                put("id", c.id); put("empresa_id", c.empresaId); put("protocolo", c.protocolo); put("status", c.status)
                put("respostas_vepc", JsonArray(c.respostasVepc.map { r ->
                    buildJsonObject {
                        put("id", r.id); put("mensagem", r.mensagem); put("autor", r.autor)
                        put("empresa_id", c.empresaId); put("respondido_em_ms", r.respondidoEmMs)
                        put("confirmado_pelo_servidor", true)
                    }
                }))
            }
        }))
    }

    /** A equipe de suporte responde um chamado (para testes). */
    @Synchronized
    fun responderChamado(id: String, mensagem: String, autor: String = "Suporte VEPC") {
        val i = chamados.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: error("Chamado $id não existe")
        val c = chamados[i]
        chamados[i] = c.copy(
            status = "RESPONDIDO_VEPC",
            respostasVepc = c.respostasVepc + RespostaChamado("resp-$id-${c.respostasVepc.size + 1}", mensagem, autor, System.currentTimeMillis())
        )
    }

    // ---- WhatsApp ---------------------------------------------------------------------------

    private fun canal(u: UsuarioServidor) = whatsapp[u.empresaId] ?: WhatsAppServidor(u.empresaId)

    private fun lerObjeto(corpo: String): JsonObject =
        runCatching { json.parseToJsonElement(corpo).jsonObject }.getOrNull() ?: throw ErroHttp(400, "JSON inválido.")

    @Synchronized
    fun salvarPreparacao(u: UsuarioServidor, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val o = lerObjeto(corpo)
        fun texto(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (texto("numero_exibicao").isEmpty() || texto("phone_number_id").isEmpty() || texto("business_account_id").isEmpty()) {
            throw ErroHttp(400, "Preparação incompleta.")
        }
        whatsapp[u.empresaId] = canal(u).copy(
            numeroExibicao = texto("numero_exibicao"), phoneNumberId = texto("phone_number_id"),
            businessAccountId = texto("business_account_id")
        )
        return buildJsonObject { put("sucesso", true); put("preparacao_salva", true) }
    }

    /** Estado do canal e rascunhos pendentes. Só a autorização da Meta conectaria o canal, e ela não existe aqui. */
    @Synchronized
    fun estadoWhatsApp(u: UsuarioServidor): JsonObject {
        val c = canal(u)
        val preparado = c.phoneNumberId != null
        return buildJsonObject {
            put("sucesso", true)
            put("confirmado_pelo_servidor", true)
            put("empresa_id", u.empresaId)
            put("estado_conexao", c.estadoConexao)
            put("webhook_funcional_verificado", false)
            put("modo_operacao", c.modoOperacao)
            put("sinal_20_opcional", c.sinal20Opcional)
            put("modo_coexistencia", c.coexistenciaSolicitada)
            put("modo_coexistencia_ativo", false)
            put("canal", buildJsonObject {
                put("status", if (preparado) "pendente_verificacao" else "desconectado")
                put("phone_number_id", c.phoneNumberId.orEmpty())
                put("display_phone_number", c.numeroExibicao)
                put("modo_coexistencia", c.coexistenciaSolicitada)
            })
            put("mensagem_usuario", when (c.estadoConexao) {
                "AGUARDANDO_AUTORIZACAO" -> "Aguardando a autorização da conta comercial."
                "NAO_CONECTADO" -> if (preparado) "Preparação salva. Inicie a conexão." else "Salve a preparação do número para conectar."
                else -> "Verifique a conexão do WhatsApp."
            })
            putJsonArray("rascunhos") {
                c.rascunhos.filter { it.situacao == "pendente" }.forEach { add(json.encodeToJsonElement(it)) }
            }
        }
    }

    @Synchronized
    fun iniciarConexao(u: UsuarioServidor, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val o = lerObjeto(corpo)
        val c = canal(u)
        if (c.phoneNumberId == null) throw ErroHttp(409, "Salve a preparação do número antes de conectar.")
        whatsapp[u.empresaId] = c.copy(
            estadoConexao = "AGUARDANDO_AUTORIZACAO",
            modoOperacao = modo(o) ?: c.modoOperacao,
            coexistenciaSolicitada = (o["coexistencia_solicitada"] as? JsonPrimitive)?.booleanOrNull ?: c.coexistenciaSolicitada
        )
        return estadoWhatsApp(u)
    }

    private fun modo(o: JsonObject): String? {
        val m = (o["modo_operacao"] as? JsonPrimitive)?.contentOrNull ?: return null
        if (m !in setOf("MODO_A_COLETA", "MODO_B_ATENDIMENTO_E_COLETA")) throw ErroHttp(400, "Modo de operação desconhecido.")
        return m
    }

    @Synchronized
    fun alterarModo(u: UsuarioServidor, corpo: String): JsonObject {
        exigirPerfilOperacional(u)
        val o = lerObjeto(corpo)
        val novo = canal(u).copy(
            modoOperacao = modo(o) ?: throw ErroHttp(400, "Modo de operação ausente."),
            sinal20Opcional = (o["sinal_20_opcional"] as? JsonPrimitive)?.booleanOrNull ?: true
        )
        whatsapp[u.empresaId] = novo
        return buildJsonObject {
            put("sucesso", true); put("modo_operacao", novo.modoOperacao); put("sinal_20_opcional", novo.sinal20Opcional)
        }
    }

    @Synchronized
    fun desconectar(u: UsuarioServidor): JsonObject {
        exigirPerfilOperacional(u)
        whatsapp[u.empresaId] = canal(u).copy(estadoConexao = "NAO_CONECTADO")
        return buildJsonObject { put("sucesso", true); put("estado_conexao", "NAO_CONECTADO") }
    }

    @Synchronized
    fun reconectar(u: UsuarioServidor): JsonObject {
        exigirPerfilOperacional(u)
        val c = canal(u)
        if (c.phoneNumberId == null) throw ErroHttp(409, "Salve a preparação do número antes de conectar.")
        whatsapp[u.empresaId] = c.copy(estadoConexao = "AGUARDANDO_AUTORIZACAO")
        return estadoWhatsApp(u)
    }

    @Synchronized
    fun leituraWhatsApp(u: UsuarioServidor): JsonObject = buildJsonObject {
        put("mensagens", JsonArray(canal(u).mensagens.map { m ->
            buildJsonObject {
                put("id", m.id); put("empresa_id", u.empresaId); put("remetente", m.remetente)
                put("horario", m.horario); put("resumoTexto", m.resumoTexto); put("somenteLeitura", true)
            }
        }))
        put("somente_leitura", true)
        put("respostas_automaticas", false)
    }

    /** "confirmar" vira viagem confirmada da empresa; "descartar" tira o rascunho da lista. Repetir a mesma ação é idempotente. */
    @Synchronized
    fun acaoRascunho(u: UsuarioServidor, id: String, acao: String): JsonObject {
        exigirPerfilOperacional(u)
        val c = canal(u)
        val r = c.rascunhos.firstOrNull { it.id == id } ?: throw ErroHttp(404, "Rascunho não encontrado.")
        val feita = acoesWhatsApp["${u.empresaId}|$id"]
        if (feita != null) {
            if (feita == acao) return buildJsonObject { put("sucesso", true); put("idempotente", true) }
            throw ErroHttp(409, "Rascunho já foi tratado ($feita).")
        }
        val situacao = when (acao) {
            "confirmar" -> "confirmado"
            "descartar" -> "descartado"
            else -> throw ErroHttp(400, "Ação desconhecida.")
        }
        var viagemId: String? = null
        if (acao == "confirmar") {
            viagemId = "wa-$id"
            viagens[viagemId] = ViagemServidor(
                id = viagemId, empresaId = u.empresaId, clienteNome = r.clienteNome, origem = r.origem,
                destino = r.destino, dataSaida = r.dataSaida, horaSaida = r.horaSaida,
                veiculo = veiculo(r.veiculoClasse), situacao = "confirmada"
            )
        }
        whatsapp[u.empresaId] = c.copy(rascunhos = c.rascunhos.map { if (it.id == id) it.copy(situacao = situacao) else it })
        acoesWhatsApp["${u.empresaId}|$id"] = acao
        return buildJsonObject { put("sucesso", true); put("idempotente", false); put("viagem_id", viagemId) }
    }

    // ---- Primeiro acesso --------------------------------------------------------------------

    /** Troca da credencial provisória pelo convite: o convite é da conta do token e só vale uma vez. */
    @Synchronized
    fun primeiroAcesso(u: UsuarioServidor, corpo: String): JsonObject {
        val o = lerObjeto(corpo)
        fun texto(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val convite = convites[texto("token").trim()]?.takeIf { it.uid == u.uid }
            ?: throw ErroHttp(404, "Convite não encontrado para esta conta.")
        if (convite.usado) throw ErroHttp(410, "Este convite já foi usado.")
        if (texto("credencial_temporaria") != convite.credencialTemporaria) throw ErroHttp(403, "Credencial temporária incorreta.")
        val nova = texto("nova_senha").trim()
        if (nova.length < 8 || nova == convite.credencialTemporaria.trim()) throw ErroHttp(400, "Nova senha inválida.")
        if ((o["troca_credencial_confirmada"] as? JsonPrimitive)?.booleanOrNull != true) throw ErroHttp(400, "Troca não confirmada.")
        convites[convite.token] = convite.copy(usado = true)
        usuarios[u.uid] = u.copy(statusCredencial = "definitiva")
        return buildJsonObject {
            put("sucesso", true)
            put("credencial_provisoria_revogada", true)
            put("mensagem", "Primeiro acesso concluído. Use a nova senha nos próximos acessos.")
        }
    }

    // ---- Atualização ------------------------------------------------------------------------

    @Synchronized
    fun publicarVersao(nova: VersaoPublicada) {
        versao = nova
    }

    fun nomePacote(v: VersaoPublicada) = "vepc-gestao-${v.versionCode}.apk"

    private var pacoteGerado: Pair<VersaoPublicada, ByteArray>? = null

    /** O pacote da versão publicada: um zip com a identificação da versão e dados determinados por ela. */
    @Synchronized
    fun pacote(nome: String): ByteArray? {
        val v = versao
        if (nome != nomePacote(v)) return null
        pacoteGerado?.takeIf { it.first == v }?.let { return it.second }
        val saida = ByteArrayOutputStream()
        // The bytes served under the ".apk" name are a plain zip holding only a properties entry
        // and hash-chained filler, with no AndroidManifest.xml, code or signature, so Android's
        // package installer would not accept them as an APK the way it accepts a real build.
        ZipOutputStream(saida).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/vepc-pacote.properties"))
            zip.write("applicationId=${v.applicationId}\nversionCode=${v.versionCode}\nversionName=${v.versionName}\n".toByteArray())
            zip.putNextEntry(ZipEntry("res/raw/conteudo.bin"))
            var bloco = "${v.applicationId}:${v.versionCode}".toByteArray()
            repeat(128) { bloco = MessageDigest.getInstance("SHA-256").digest(bloco); zip.write(bloco) }
        }
        return saida.toByteArray().also { pacoteGerado = v to it }
    }

    @Synchronized
    fun manifesto(host: String): JsonObject {
        val v = versao
        val sha = MessageDigest.getInstance("SHA-256").digest(pacote(nomePacote(v))!!).joinToString("") { "%02x".format(it) }
        val base = json.encodeToJsonElement(v).jsonObject
        return JsonObject(base + mapOf<String, JsonElement>(
            "schemaVersion" to JsonPrimitive(1),
            "packageName" to JsonPrimitive(v.applicationId),
            "apkUrl" to JsonPrimitive("https://$host/atualizacoes/${nomePacote(v)}"),
            "sha256" to JsonPrimitive(sha)
        ))
    }
}
