/*
 * Builds a catalogue of schools and places by joining an official list, read once from a bundled
 * JSON asset and cached, with custom entries stored per local account as JSON in
 * SharedPreferences. Searching and counting always combine both sources. A custom entry hides any
 * official one with the same cleaned name and city, and custom entries come first in search
 * results. Official entries are matched against a lazily built index whose cache is cleared
 * whenever the base is reloaded. Municipality listing groups spelling variants and puts the
 * priority cities first.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import java.text.Normalizer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Base oficial de escolas e locais, carregada de assets/escolas_rs.json,
 * somada aos locais personalizados de cada conta local.
 */
object EscolaRepository {

    /**
     * Unknown keys are ignored, so extra fields in the JSON file do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Keeps this default until carregarDeJson replaces it with the source, version and extraction
     * text read from the file.
     */
    var infoFonte: String = "INEP/Censo Escolar 2025 e OpenStreetMap (ODbL)"
        private set

    /**
     * Stays null until a load succeeds, so a failed load is retried on the next call.
     */
    private var cacheBaseOficial: List<EscolaItem>? = null

    /**
     * Built from the cached official list on first search and reset to null by carregarDeJson, so
     * a reloaded base gets a fresh index.
     */
    private var cacheIndice: List<ItemIndexado>? = null

    // Abreviações e suas formas completas, usadas na busca.
    private val canonico = mapOf(
        "" to "escola", "col" to "colegio", "" to "estadual", "estad" to "estadual",
        "" to "municipal", "munic" to "municipal", "" to "ensino", "fund" to "fundamental",
        "" to "medio", "" to "doutor", "" to "doutora", "prof" to "professor",
        "profa" to "professora", "profe" to "professor", "" to "padre", "" to "senhora",
        "" to "senhor", "" to "santa", "" to "santo", "" to "avenida",
        "" to "igreja", "" to "paroquia", "cap" to "capela", "sant" to "santuario",
        "inst" to "instituto", "cent" to "centro", "ctr" to "centro", "educ" to "educacao",
        "infantil" to "infantil", "" to "infantil", "" to "nossa"
    )

    /**
     * The order of this list sets the order of the priority cities in municipiosDe.
     */
    val MUNICIPIOS_PRIORITARIOS: List<String> = listOf(
        "Esteio", "Sapucaia do Sul", "São Leopoldo", "Canoas", "Porto Alegre", "Cachoeirinha",
        "Gravataí", "Alvorada", "Viamão", "Novo Hamburgo", "Portão", "Campo Bom",
        "Estância Velha", "Nova Santa Rita", "", "Eldorado do Sul"
    )

    // Nome normalizado -> grafia oficial dos municípios prioritários.
    private val mapaCanonicoMunicipios: Map<String, String> =
        MUNICIPIOS_PRIORITARIOS.associateBy { normalizar(it) }

    /**
     * NFD splits accented letters into a base letter plus combining marks, the regex drops the
     * marks, then the text is trimmed and lowercased, e.g. "São Leopoldo" becomes "sao leopoldo".
     */
    fun normalizar(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .trim().lowercase()

    internal fun limpar(texto: String): String =
        normalizar(texto).replace("".toRegex(), "").replace("".toRegex(), " ").split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Replaces each token that is a key in canonico with its full form and leaves other tokens as
     * they are.
     */
    internal fun canonizar(texto: String): String =
        limpar(texto).split(*charArrayOf()).joinToString(" ") { canonico[it] ?: it }

    /**
     * Shares the object's monitor with carregarDeJson and indice. Any exception, such as a missing
     * asset or malformed JSON, returns an empty list without caching it.
     */
    @Synchronized
    fun carregarBaseOficial(context: Context): List<EscolaItem> {
        cacheBaseOficial?.let { return it }
        return try {
            val raw = context.assets.open("escolas_rs.json").bufferedReader().use { it.readText() }
            carregarDeJson(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Carrega a base a partir de um conteúdo JSON. */
    @Synchronized
    internal fun carregarDeJson(raw: String): List<EscolaItem> {
        // Throws on malformed content, which carregarBaseOficial catches.
        val parsed = json.decodeFromString<BaseEscolasJson>(raw)
        infoFonte = "${parsed.fonte} • Versão ${parsed.versao} (${parsed.dataExtracao})"
        cacheBaseOficial = parsed.escolas
        // The index was built from the previous list, so it is dropped here to be rebuilt on
        // demand.
        cacheIndice = null
        return parsed.escolas
    }

    @Synchronized
    private fun indice(oficiais: List<EscolaItem>): List<ItemIndexado> {
        // Once built, the cached index is returned whatever list is passed, until carregarDeJson
        // clears it.
        cacheIndice?.let { return it }
        val montado = oficiais.map { indexar(it) }
        cacheIndice = montado
        return montado
    }

    /**
     * Puts the cleaned name, the canonized name, the city, the neighbourhood and the INEP code
     * into one text, so a single substring test can match any of them. The cleaned name and city
     * are also kept on their own for ranking, city filtering and duplicate signatures.
     */
    private fun indexar(escola: EscolaItem): ItemIndexado {
        val nomeN = limpar(escola.nome)
        val cidadeN = limpar(escola.cidade)
        val bairroN = limpar(escola.bairro)
        return ItemIndexado(
            item = escola,
            texto = buildString {
                append(nomeN).append(' ')
                append(canonizar(escola.nome)).append(' ')
                append(cidadeN).append(' ')
                append(bairroN).append(' ')
                append(escola.codigoInep)
            },
            nome = nomeN,
            cidade = cidadeN
        )
    }

    // ---- Locais personalizados (individuais por conta) ----

    private fun prefsPersonalizadas(context: Context, contaLocal: String): SharedPreferences =
        context.getSharedPreferences("vepc_escolas_personalizadas_$contaLocal", Context.MODE_PRIVATE)

    /**
     * Passes the key's presence, the raw value and a decoding lambda to
     * PersistenciaCatalogoLocalSegura.ler, which produces the list.
     */
    fun listarPersonalizadas(context: Context, contaLocal: String): List<EscolaItem> {
        val prefs = prefsPersonalizadas(context, contaLocal)
        val raw = prefs.getString("lista_json", null)
        return PersistenciaCatalogoLocalSegura.ler(prefs.contains("lista_json"), raw) { conteudo ->
            json.decodeFromString(ListSerializer(EscolaItem.serializer()), conteudo)
        }
    }

    @Synchronized
    fun salvarPersonalizada(context: Context, contaLocal: String, escola: EscolaItem) {
        // A blank account fails loudly, while a blank name is ignored silently.
        if (contaLocal.isBlank()) throw IllegalArgumentException("Conta local não identificada.")
        if (escola.nome.isBlank()) return
        // Keeps an entry only if its id differs and its normalized name or city differs. A saved
        // "escola a"/"canoas" therefore replaces "Escola A"/"Canoas" even when the ids differ.
        val atual = listarPersonalizadas(context, contaLocal)
            .filter { it.id != escola.id && (normalizar(it.nome) != normalizar(escola.nome) || normalizar(it.cidade) != normalizar(escola.cidade)) }
            .toMutableList()
        // The newest entry goes to the front, so the 500-entry cap below drops the oldest.
        atual.add(0, escola.copy(personalizada = true))
        // commit writes synchronously and reports success, so a failed write becomes an exception
        // instead of being lost.
        val gravou = prefsPersonalizadas(context, contaLocal).edit()
            .putString("lista_json", json.encodeToString(atual.take(500)))
            .commit()
        if (!gravou) throw IllegalStateException("Não foi possível confirmar a gravação dos locais personalizados.")
    }

    // ---- Municípios, totais e busca ----

    /** Municípios da base, prioritários primeiro. */
    fun listarMunicipios(context: Context, contaLocal: String): List<String> =
        municipiosDe(carregarBaseOficial(context) + listarPersonalizadas(context, contaLocal))

    /**
     * Municípios distintos dos itens, agrupando variações da mesma cidade
     * (acentos/caixa); os prioritários vêm primeiro.
     */
    internal fun municipiosDe(itens: List<EscolaItem>): List<String> {
        // Groups cities by normalized form and picks the official spelling if one exists,
        // otherwise the longest variant. For example, "canoas" and "Canoas" collapse to "Canoas".
        val agrupados = itens.map { it.cidade.trim() }
            .filter { it.isNotBlank() }
            .groupBy { normalizar(it) }
            .map { (chave, variantes) ->
                mapaCanonicoMunicipios[chave] ?: variantes.maxByOrNull { it.length } ?: chave
            }
        val normPrioritarios = MUNICIPIOS_PRIORITARIOS.map { normalizar(it) }.toSet()
        // Priority cities follow their position in MUNICIPIOS_PRIORITARIOS, and the others are
        // sorted alphabetically by normalized form.
        val prioritarios = agrupados.filter { normalizar(it) in normPrioritarios }
            .sortedBy { cidade -> MUNICIPIOS_PRIORITARIOS.indexOfFirst { normalizar(it) == normalizar(cidade) } }
        val outros = agrupados.filter { normalizar(it) !in normPrioritarios }
            .sortedBy { normalizar(it) }
        return prioritarios + outros
    }

    fun contarTotaisPorCategoria(context: Context, contaLocal: String, municipio: String? = null): Map<String, Int> {
        return contarTotais(carregarBaseOficial(context), listarPersonalizadas(context, contaLocal), municipio)
    }

    internal fun contarTotais(
        oficiais: List<EscolaItem>,
        personalizadas: List<EscolaItem>,
        municipio: String? = null
    ): Map<String, Int> {
        // A null or blank municipality means no city filter.
        val cidadeFiltro = municipio?.takeIf { it.isNotBlank() }?.let { limpar(it) }
        // Official items with the same cleaned name|city signature as a custom one are left out,
        // so each place is counted once.
        val assinaturasPersonalizadas = personalizadas
            .map { limpar(it.nome) + "|" + limpar(it.cidade) }
            .toSet()
        val oficiaisSemRepetido = oficiais.filter {
            limpar(it.nome) + "|" + limpar(it.cidade) !in assinaturasPersonalizadas
        }
        var itens = personalizadas + oficiaisSemRepetido
        if (cidadeFiltro != null) itens = itens.filter { limpar(it.cidade) == cidadeFiltro }
        // Categories are compared ignoring case. "todas" counts every item, including other
        // categories, so it can exceed the sum of the other three.
        return mapOf(
            "todas" to itens.size,
            "escola" to itens.count { it.categoria.equals("escola", true) },
            "turismo" to itens.count { it.categoria.equals("turismo", true) },
            "igreja" to itens.count { it.categoria.equals("igreja", true) }
        )
    }

    /** Busca preditiva/tolerante por nome, cidade, bairro ou código. Sem filtro de cidade, exige 2 letras. */
    fun buscarLocais(
        context: Context,
        contaLocal: String,
        consulta: String,
        categoriaFiltro: String? = null,
        limite: Int = 10,
        municipio: String? = null
    ): List<EscolaItem> {
        return buscar(carregarBaseOficial(context), listarPersonalizadas(context, contaLocal), consulta, categoriaFiltro, limite, municipio)
    }

    internal fun buscar(
        oficiais: List<EscolaItem>,
        personalizadas: List<EscolaItem>,
        consulta: String,
        categoriaFiltro: String? = null,
        limite: Int = 10,
        municipio: String? = null
    ): List<EscolaItem> {
        val termo = limpar(consulta)
        val cidadeFiltro = municipio?.takeIf { it.isNotBlank() }?.let { limpar(it) }

        // Sem município escolhido, pede ao menos 2 letras. Com município escolhido,
        // o filtro de cidade já restringe o universo e o termo é opcional (lista todos).
        if (termo.length < 2 && cidadeFiltro == null) return emptyList()

        val tokens = if (termo.isEmpty()) emptyList() else termo.split(*charArrayOf()).filter { it.isNotEmpty() }
        // Null or "todas" disables the category filter.
        val filtroCat = if (categoriaFiltro != null && categoriaFiltro != "todas") categoriaFiltro else null

        // Every token must appear in the indexed text, either as written or as its canonico
        // expansion. For example, token "prof" passes when only "professor" is present.
        fun passa(item: ItemIndexado): Boolean {
            if (filtroCat != null && !item.item.categoria.equals(filtroCat, true)) return false
            if (cidadeFiltro != null && item.cidade != cidadeFiltro) return false
            for (token in tokens) {
                val sinonimo = canonico[token]
                if (token !in item.texto && (sinonimo == null || sinonimo !in item.texto)) return false
            }
            return true
        }

        // Personalizadas ficam sempre primeiro.
        val personalizadasFiltradas = personalizadas.map { indexar(it) }.filter { passa(it) }
        // Official matches carrying one of these signatures are dropped below, so a custom entry
        // shadows its official copy.
        val assinaturasLocais = personalizadasFiltradas.map { it.nome + "|" + it.cidade }.toSet()

        val filtradas = indice(oficiais)
            .filter { passa(it) && (it.nome + "|" + it.cidade) !in assinaturasLocais }
            .sortedWith(compareBy({ buscarPontuacao(termo, it) }, { it.nome }))

        // Keyed by id text, so insertion order is kept and repeated ids are added only once.
        val resultado = linkedMapOf<String, EscolaItem>()
        // Custom matches are added without checking the limit. If there are more than limite, the
        // final take keeps only the first limite of them.
        for (item in personalizadasFiltradas) resultado.putIfAbsent(item.item.id.toString(), item.item)
        for (item in filtradas) {
            if (resultado.size >= limite) break
            resultado.putIfAbsent(item.item.id.toString(), item.item)
        }
        return resultado.values.take(limite)
    }

    /**
     * Scores 0 when the name starts with the term and 1 when it contains it. Scores 2 when the
     * match came only from other fields. An empty term scores 3 for every item, leaving the order
     * to the name.
     */
    private fun buscarPontuacao(termo: String, item: ItemIndexado): Int = when {
        termo.isEmpty() -> 3
        item.nome.startsWith(termo) -> 0
        " $termo" in item.nome || termo in item.nome -> 1
        else -> 2
    }

    /**
     * Uses Int.MAX_VALUE as the limit so every match is counted. The two-letter minimum without a
     * municipality still applies and gives 0.
     */
    fun contarResultados(
        context: Context,
        contaLocal: String,
        consulta: String,
        categoriaFiltro: String? = null,
        municipio: String? = null
    ): Int =
        buscar(carregarBaseOficial(context), listarPersonalizadas(context, contaLocal), consulta, categoriaFiltro, Int.MAX_VALUE, municipio).size

    /** Atalho para buscarLocais sem filtro de categoria nem município. */
    fun buscarEscolas(context: Context, contaLocal: String, consulta: String, limite: Int = 10): List<EscolaItem> =
        buscarLocais(context, contaLocal, consulta, null, limite)
}
