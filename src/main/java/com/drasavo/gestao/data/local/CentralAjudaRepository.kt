/*
 * Keeps a per-account support desk for problem reports and suggestions: it validates the form,
 * copies attachments into an account folder with their size and SHA-256, saves and restores a form
 * draft, and stores tickets as one JSON list in SharedPreferences. A ticket is built by
 * prepararChamado and saved locally by registrarPreparado through atualizarChamadoLocal and
 * salvarListaChamados. It is then posted through a TransporteSuporteRemoto under a per-account
 * mutex, and sincronizarChamadosComServidor resends pending tickets before merging the server
 * listing through aplicarRetornoConsultaServidor. Draft and ticket writes first check that the
 * stored JSON still validates, and they throw rather than overwrite it. construirPayloadEnvioJson
 * is both the request body and the fingerprint that blocks two different tickets sharing one id,
 * while mesclarChamado keeps a server confirmation from being replaced by a later unconfirmed
 * copy.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.remote.ErroServidor
import com.drasavo.gestao.data.remote.ServidorMelTur
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Central de Ajuda, Suporte e Sugestões da VEPC.
 *
 * Mantém os chamados isolados por empresa, valida os anexos e preserva o rascunho local do formulário.
 */
object CentralAjudaRepository {

    /**
     * Checked by validarFormulario, so a fourth attachment makes the form invalid.
     */
    const val LIMITE_ANEXOS_POR_CHAMADO: Int = 3
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. Both metadata validation and the copy in
     * gravarAnexoIsolado use this limit, and the copy reads at most one byte past it, so oversized
     * input is detected without loading all of it.
     */
    const val TAMANHO_MAXIMO_ANEXO_BYTES: Long = 5L * 1024L * 1024L

    /**
     * Shared JSON configuration for stored tickets, draft attachments and server replies;
     * ignoreUnknownKeys lets records with extra fields still decode instead of failing the
     * integrity check.
     */
    @OptIn(ExperimentalSerializationApi::class)
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        classDiscriminator = "t"
        allowStructuredMapKeys = true
    }

    /**
     * Both constants hold the same path; only the names tell sending and listing apart.
     */
    const val ENDPOINT_POST_CHAMADOS: String = "/api/suporte/chamados"
    const val ENDPOINT_GET_CHAMADOS: String = "/api/suporte/chamados"

    /**
     * Holds every ticket of the account as one JSON array, so tickets are always read and
     * rewritten as a whole list.
     */
    private const val KEY_CHAMADOS_JSON = "chamados_suporte_json"
    /**
     * Draft keys, written together in a single commit by salvarRascunhoFormulario so the form
     * fields stay consistent with each other.
     */
    private const val KEY_RASCUNHO_ABA = "rascunho_aba"
    private const val KEY_RASCUNHO_ASSUNTO = "rascunho_assunto"
    private const val KEY_RASCUNHO_DESCRICAO = "rascunho_descricao"
    private const val KEY_RASCUNHO_ANEXOS_JSON = "rascunho_anexos_json"
    private const val KEY_RASCUNHO_AUDIO_CAMINHO = "rascunho_audio_caminho"

    /**
     * Opens a preferences file named after the sanitized account, so each account's tickets and
     * draft live in separate files, and wraps it with the app files directory and the trimmed
     * account. Throws IllegalArgumentException through sanitizarEscopo when the account is blank.
     */
    fun obterPreferences(context: Context, contaLocal: String): SharedPreferences {
        val raw = context.getSharedPreferences(
            "vepc_central_ajuda_${sanitizarEscopo(contaLocal)}",
            Context.MODE_PRIVATE
        )
        return PreferenciasSuporteDuraveis(
            raw,
            context.filesDir,
            contaLocal.trim()
        )
    }

    /**
     * Every character other than a letter, digit, underscore or hyphen becomes an underscore: "
     * Loja A/1 " trims to "Loja A/1" and becomes "Loja_A_1". Characters are replaced, not removed,
     * so the result is blank only when the trimmed input is empty, and then require throws
     * IllegalArgumentException. The same value names the preferences file and the attachment
     * folder.
     */
    internal fun sanitizarEscopo(contaLocal: String): String {
        val safe = contaLocal.trim().replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
        require(safe.isNotBlank()) {
            "Identificador de conta local inválido para isolamento multiempresa."
        }
        return safe
    }

    /**
     * The listed types are also covered by the image/ and audio/ prefix checks below, so any image
     * or audio subtype is accepted, not only these.
     */
    private val MIMES_IMAGEM_PERMITIDOS = setOf("image/jpeg", "image/jpg", "image/png", "image/webp")
    private val MIMES_AUDIO_PERMITIDOS = setOf(
        "audio/mpeg",
        "audio/mp3",
        "audio/mp4",
        "audio/m4a",
        "audio/aac",
        "audio/ogg",
        "audio/wav",
        "audio/x-wav",
        "audio/3gpp",
        "audio/amr",
        "audio/webm"
    )

    /**
     * Restored form state; the defaults match what carregarRascunhoFormulario falls back to when a
     * key is absent.
     */
    data class RascunhoFormularioAjuda(
        val abaSelecionada: String = "PROBLEMA",
        val assunto: String = "",
        val descricao: String = "",
        val anexosPendentes: List<AnexoChamadoSuporte> = emptyList(),
        val caminhoAudioGravadoNaoAnexado: String? = null
    )

    /**
     * Returns the first error message in check order, or null when the form is valid. Session and
     * company name come first, then text lengths, then attachments. An audio attachment waives the
     * minimum lengths but not the maximums: the subject "Oi" (2 characters) fails without audio
     * and passes with it, while a 141-character subject fails either way. Lengths are measured
     * after trimming.
     */
    fun validarFormulario(
        identificacao: IdentificacaoEmpresaSuporte,
        assunto: String,
        descricao: String,
        anexos: List<AnexoChamadoSuporte> = emptyList()
    ): String? {
        if (identificacao.contaLocal.isBlank() || identificacao.uidUsuario.isBlank()) {
            return "Sessão da empresa não identificada. Entre novamente antes de abrir um chamado."
        }

        if (identificacao.nomeEmpresa.isBlank()) {
            return "Nome da empresa autenticada não identificado."
        }

        val assuntoLimpo = assunto.trim()
        val descricaoLimpa = descricao.trim()
        val temAudio = anexos.any { it.tipo == TipoAnexoSuporte.AUDIO }

        if (!temAudio && assuntoLimpo.length < 4) {
            return "Informe um assunto claro (mínimo de 4 caracteres)."
        }

        if (assuntoLimpo.length > 140) {
            return "O assunto deve ter no máximo 140 caracteres."
        }

        if (!temAudio && descricaoLimpa.length < 10) {
            return "Descreva o problema ou sugestão com mais detalhes (mínimo de 10 caracteres)."
        }

        if (descricaoLimpa.length > 4000) {
            return "A descrição deve ter no máximo 4000 caracteres."
        }

        if (anexos.size > LIMITE_ANEXOS_POR_CHAMADO) {
            return "É permitido anexar no máximo $LIMITE_ANEXOS_POR_CHAMADO arquivos por chamado."
        }

        // Attachments are checked in list order and the first failing one decides the message;
        // ownership is compared with the untrimmed account string.
        anexos.forEach { anexo ->
            if (anexo.contaLocal != identificacao.contaLocal) {
                return "Anexo bloqueado: pertence a outro escopo de empresa."
            }
            validarMetadadosAnexo(mimeType = anexo.mimeType, tamanhoBytes = anexo.tamanhoBytes)?.let { return it }
        }

        return null
    }

    /**
     * Size checks run before the type check, so an empty or oversized file reports its size even
     * when its type is also wrong. The type is trimmed and lowercased, so " Image/PNG " passes.
     * The limit shown in the message is 5,242,880 / 1,048,576 = 5.
     */
    fun validarMetadadosAnexo(
        mimeType: String,
        tamanhoBytes: Long
    ): String? {
        val mime = mimeType.trim().lowercase()
        if (tamanhoBytes <= 0L) {
            return "O arquivo selecionado está vazio."
        }
        if (tamanhoBytes > TAMANHO_MAXIMO_ANEXO_BYTES) {
            return "O anexo excede o limite máximo de ${TAMANHO_MAXIMO_ANEXO_BYTES / (1024 * 1024)} MB."
        }

        // The prefix test accepts any image/ or audio/ type; an empty type matches neither and
        // gets the format message.
        val eImagem = mime in MIMES_IMAGEM_PERMITIDOS || mime.startsWith("image/")
        val eAudio = mime in MIMES_AUDIO_PERMITIDOS || mime.startsWith("audio/")

        if (!eImagem && !eAudio) {
            return "Formato de anexo não suportado ($mimeType). Selecione apenas imagens (JPG, PNG, WEBP) ou áudios (MP3, M4A, OGG, WAV)."
        }

        return null
    }

    /**
     * Image is tested before audio. Anything else returns null, which gravarAnexoIsolado turns
     * into a failure.
     */
    fun classificarTipoAnexo(mimeType: String): TipoAnexoSuporte? {
        val mime = mimeType.trim().lowercase()
        return when {
            mime in MIMES_IMAGEM_PERMITIDOS || mime.startsWith("image/") -> TipoAnexoSuporte.IMAGEM
            mime in MIMES_AUDIO_PERMITIDOS || mime.startsWith("audio/") -> TipoAnexoSuporte.AUDIO
            else -> null
        }
    }

    /**
     * Runs on the IO dispatcher because it reads through the content resolver and writes a file;
     * errors come back as Result.failure instead of being thrown.
     */
    suspend fun prepararAnexoIsolado(
        context: Context,
        contaLocal: String,
        uri: android.net.Uri,
        tipoEsperado: TipoAnexoSuporte? = null
    ): Result<AnexoChamadoSuporte> = withContext(Dispatchers.IO) {
        montarAnexoIsolado(contaLocal, context, uri, tipoEsperado)
    }

    /**
     * Wraps a recorded file as an attachment on the IO dispatcher. The copy always requires the
     * AUDIO type, so a mime type outside audio/ yields a failure.
     */
    suspend fun prepararAnexoDeArquivoGravado(
        context: Context,
        contaLocal: String,
        arquivoGravado: File,
        mimeType: String = "audio/mp4"
    ): Result<AnexoChamadoSuporte> = withContext(Dispatchers.IO) {
        montarAnexoDeArquivoGravado(
            contaLocal = contaLocal,
            arquivoOrigem = arquivoGravado,
            mimeType = mimeType,
            context = context
        )
    }

    /** Copia o conteudo para `suporte_anexos/<conta>/` com nome proprio, tamanho e SHA-256. */
    private fun gravarAnexoIsolado(
        context: Context,
        contaLocal: String,
        entrada: java.io.InputStream,
        nomeOriginal: String,
        mimeType: String,
        tipoEsperado: TipoAnexoSuporte?
    ): Result<AnexoChamadoSuporte> = runCatching {
        // Passes size 1 so the size checks pass and validarMetadadosAnexo returns its format
        // message for the unsupported type.
        val tipo = classificarTipoAnexo(mimeType)
            ?: throw IllegalArgumentException(validarMetadadosAnexo(mimeType, 1L) ?: "Formato de anexo não suportado.")
        // Rejects a mismatch between the classified type and the type the caller asked for; inside
        // runCatching this becomes Result.failure.
        require(tipoEsperado == null || tipo == tipoEsperado) { "O arquivo escolhido não é do tipo ${tipoEsperado?.rotulo}." }
        // Reads at most limit + 1 = 5,242,881 bytes and closes the stream; a longer source yields
        // exactly 5,242,881 bytes, which the next check rejects as oversized.
        val bytes = entrada.use { it.readNBytes((TAMANHO_MAXIMO_ANEXO_BYTES + 1).toInt()) }
        validarMetadadosAnexo(mimeType, bytes.size.toLong())?.let { throw IllegalArgumentException(it) }
        // Sanitizes the account again so the folder name matches the preferences scope; mkdirs
        // does nothing when the folder already exists.
        val escopo = sanitizarEscopo(contaLocal)
        val pasta = File(context.filesDir, "suporte_anexos/$escopo").apply { mkdirs() }
        // Keeps at most 8 letters and digits of the last dot suffix: "Foto.JPEG" gives "jpeg",
        // "nota.tar.gz" gives "gz", and "audio" gives "", so that file is named by the UUID alone.
        val extensao = nomeOriginal.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(8)
        val id = UUID.randomUUID().toString()
        // A random UUID name means two attachments with the same original name never overwrite
        // each other.
        val destino = File(pasta, if (extensao.isEmpty()) id else "$id.$extensao")
        destino.writeBytes(bytes)
        // The stored account is trimmed, so later ownership checks compare against trimmed scopes.
        // The display name falls back to the stored file name when the source gave none, and
        // sha256 is 64 lowercase hex characters computed over the bytes actually saved.
        AnexoChamadoSuporte(
            id = id,
            contaLocal = contaLocal.trim(),
            nomeArquivo = nomeOriginal.ifBlank { destino.name },
            mimeType = mimeType.trim().lowercase(),
            tipo = tipo,
            tamanhoBytes = bytes.size.toLong(),
            caminhoLocalIsolado = destino.absolutePath,
            sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        )
    }

    private fun montarAnexoIsolado(
        contaLocal: String,
        context: Context,
        uri: android.net.Uri,
        tipoEsperado: TipoAnexoSuporte?
    ): Result<AnexoChamadoSuporte> = runCatching {
        // A missing type becomes "", which fails classification; the display name is whatever
        // follows the last slash of the URI's last segment.
        val mime = context.contentResolver.getType(uri).orEmpty()
        val nome = uri.lastPathSegment.orEmpty().substringAfterLast('/')
        // A null stream throws IllegalStateException, which runCatching turns into Result.failure.
        val entrada = context.contentResolver.openInputStream(uri) ?: error("Não foi possível abrir o arquivo selecionado.")
        gravarAnexoIsolado(context, contaLocal, entrada, nome, mime, tipoEsperado).getOrThrow()
    }

    private fun montarAnexoDeArquivoGravado(
        contaLocal: String,
        arquivoOrigem: File,
        mimeType: String,
        context: Context
    ): Result<AnexoChamadoSuporte> = runCatching {
        // The recorded file's own name becomes the attachment's display name.
        gravarAnexoIsolado(context, contaLocal, arquivoOrigem.inputStream(), arquivoOrigem.name, mimeType, TipoAnexoSuporte.AUDIO).getOrThrow()
    }

    /**
     * Reads the draft with fallbacks and drops saved attachments that belong to another account or
     * whose isolated file no longer exists. Undecodable attachment JSON gives an empty list
     * instead of an error.
     */
    fun carregarRascunhoFormulario(prefs: SharedPreferences, contaLocal: String): RascunhoFormularioAjuda {
        val escopo = contaLocal.trim()
        val aba = prefs.getString(KEY_RASCUNHO_ABA, "PROBLEMA") ?: "PROBLEMA"
        val assunto = prefs.getString(KEY_RASCUNHO_ASSUNTO, "") ?: ""
        val descricao = prefs.getString(KEY_RASCUNHO_DESCRICAO, "") ?: ""
        val anexosJson = prefs.getString(KEY_RASCUNHO_ANEXOS_JSON, null)
        val anexos = if (!anexosJson.isNullOrBlank()) {
            runCatching {
                json.decodeFromString(ListSerializer(AnexoChamadoSuporte.serializer()), anexosJson)
                    .filter { it.contaLocal == escopo }
                    .filter { File(it.caminhoLocalIsolado).exists() }
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        val audioPath = prefs.getString(KEY_RASCUNHO_AUDIO_CAMINHO, null)
        // The recorded-audio path is returned only when it is non-blank and the file still exists;
        // otherwise the draft carries null.
        val audioExiste = !audioPath.isNullOrBlank() && File(audioPath).exists()

        return RascunhoFormularioAjuda(
            abaSelecionada = aba,
            assunto = assunto,
            descricao = descricao,
            anexosPendentes = anexos,
            caminhoAudioGravadoNaoAnexado = if (audioExiste) audioPath else null
        )
    }

    /**
     * True only when both the ticket list and the draft attachment list pass
     * validarRegistroDeLista with their decoders; any exception thrown by the check or by a
     * decoder yields false. Writers call this first so an unreadable record is never overwritten.
     */
    fun armazenamentoSuporteIntegro(prefs: SharedPreferences): Boolean =
        runCatching {
            PersistenciaSuporteLocalSegura.validarRegistroDeLista(
                prefs.contains(KEY_CHAMADOS_JSON),
                prefs.getString(KEY_CHAMADOS_JSON, null)
            ) { json.decodeFromString(ListSerializer(ChamadoSuporteVepc.serializer()), it) }
            PersistenciaSuporteLocalSegura.validarRegistroDeLista(
                prefs.contains(KEY_RASCUNHO_ANEXOS_JSON),
                prefs.getString(KEY_RASCUNHO_ANEXOS_JSON, null)
            ) { json.decodeFromString(ListSerializer(AnexoChamadoSuporte.serializer()), it) }
        }.isSuccess

    /**
     * Refuses to write when the account is blank or the stored records fail the integrity check,
     * which leaves the earlier draft untouched. Attachments from other accounts are dropped before
     * encoding. A false commit result becomes IllegalStateException, so the caller knows the draft
     * was not saved.
     */
    fun salvarRascunhoFormulario(
        prefs: SharedPreferences,
        contaLocal: String,
        abaSelecionada: String,
        assunto: String,
        descricao: String,
        anexosPendentes: List<AnexoChamadoSuporte>,
        caminhoAudioGravadoNaoAnexado: String? = null
    ) {
        val escopo = contaLocal.trim()
        require(escopo.isNotEmpty()) { "Conta de suporte não identificada." }
        if (!armazenamentoSuporteIntegro(prefs)) {
            throw IllegalStateException("Registros locais de suporte ilegíveis; rascunho anterior preservado.")
        }
        val anexosEscopados = anexosPendentes.filter { it.contaLocal == escopo }

        // Writes every draft field plus a fresh random revision value in one commit, so each save
        // changes the stored content.
        val ok = prefs.edit()
            .putString(KEY_RASCUNHO_ABA, abaSelecionada)
            .putString(KEY_RASCUNHO_ASSUNTO, assunto)
            .putString(KEY_RASCUNHO_DESCRICAO, descricao)
            .putString(
                KEY_RASCUNHO_ANEXOS_JSON,
                json.encodeToString(ListSerializer(AnexoChamadoSuporte.serializer()), anexosEscopados)
            )
            .putString(KEY_RASCUNHO_AUDIO_CAMINHO, caminhoAudioGravadoNaoAnexado)
            .putString("durabilidade_revisao", UUID.randomUUID().toString())
            .commit()
        if (!ok) throw IllegalStateException("Não foi possível preservar o rascunho de suporte em disco.")
    }

    /**
     * Clears the draft text, attachments and audio path but keeps the selected tab, so the next
     * load reopens the same tab. Like the save, it is blocked when the stored records are
     * unreadable.
     */
    fun limparRascunhoFormulario(prefs: SharedPreferences) {
        if (!armazenamentoSuporteIntegro(prefs)) {
            throw IllegalStateException("Registros locais de suporte ilegíveis; limpeza bloqueada para preservar os dados.")
        }
        val ok = prefs.edit()
            .remove(KEY_RASCUNHO_ASSUNTO)
            .remove(KEY_RASCUNHO_DESCRICAO)
            .remove(KEY_RASCUNHO_ANEXOS_JSON)
            .remove(KEY_RASCUNHO_AUDIO_CAMINHO)
            .putString("durabilidade_revisao", UUID.randomUUID().toString())
            .commit()
        if (!ok) throw IllegalStateException("Não foi possível confirmar a conclusão do rascunho de suporte em disco.")
    }

    /**
     * Returns the account's tickets, or an empty list for a blank account, an absent key or
     * undecodable JSON. With a server company filter, a ticket passes when its own server company
     * is blank or equal to the filter. Only server-confirmed replies linked to the ticket id
     * survive, and with a filter their company must equal the filter or the local account.
     * Attachments from other accounts are removed from each returned copy.
     */
    fun listarChamados(
        prefs: SharedPreferences,
        contaLocal: String,
        empresaIdServidor: String? = null
    ): List<ChamadoSuporteVepc> {
        val escopo = contaLocal.trim()
        if (escopo.isEmpty()) return emptyList()

        val raw = prefs.getString(KEY_CHAMADOS_JSON, null) ?: return emptyList()
        val todos = runCatching {
            json.decodeFromString(ListSerializer(ChamadoSuporteVepc.serializer()), raw)
        }.getOrElse { emptyList() }

        // A blank filter counts as no filter.
        val empresaFiltro = empresaIdServidor?.trim()?.takeIf { it.isNotEmpty() }

        val apenasDaEmpresa = todos.filter { chamado ->
            if (chamado.contaLocal != escopo) return@filter false
            if (empresaFiltro == null) return@filter true
            val empresaChamado = chamado.empresaIdServidor
            empresaChamado.isNullOrBlank() || empresaChamado == empresaFiltro
        }.map { chamado ->
            val confirmadas = chamado.respostasVepc.filter { resposta ->
                if (!resposta.confirmadoPeloServidor) return@filter false
                if (resposta.chamadoId != chamado.id) return@filter false

                if (empresaFiltro != null) {
                    resposta.empresaId == empresaFiltro || resposta.empresaId == escopo
                } else {
                    true
                }
            }
            val anexosIsolados = chamado.anexos.filter { it.contaLocal == escopo }
            chamado.copy(
                anexos = anexosIsolados,
                respostasVepc = confirmadas
            )
        }

        // Most recently updated first, the same order salvarListaChamados stores.
        return apenasDaEmpresa.sortedByDescending { it.atualizadoEmEpochMs }
    }

    /**
     * Merges the incoming tickets into the stored list and rewrites it, holding the object's
     * monitor for the whole read-merge-write. Throws IllegalArgumentException when any stored
     * ticket belongs to a different account, so this account's file is never rewritten while it
     * holds another account's history.
     */
    @Synchronized
    private fun salvarListaChamados(
        prefs: SharedPreferences,
        contaLocal: String,
        chamados: List<ChamadoSuporteVepc>
    ) {
        val escopo = contaLocal.trim()
        require(escopo.isNotEmpty()) { "Conta de suporte não identificada." }
        // Validates the current record before decoding it; an exception here leaves storage
        // unchanged.
        PersistenciaSuporteLocalSegura.validarRegistroDeLista(
            prefs.contains(KEY_CHAMADOS_JSON),
            prefs.getString(KEY_CHAMADOS_JSON, null)
        ) { json.decodeFromString(ListSerializer(ChamadoSuporteVepc.serializer()), it) }

        val listaAtual = prefs.getString(KEY_CHAMADOS_JSON, null)
            ?.let { json.decodeFromString(ListSerializer(ChamadoSuporteVepc.serializer()), it) }
            ?: emptyList()
        require(listaAtual.all { it.contaLocal == escopo }) {
            "Histórico de outra empresa preservado; escrita bloqueada."
        }

        // Stored tickets are keyed by id. Incoming tickets for other accounts are ignored and the
        // rest merge through mesclarChamado, which throws if an id reappears with a different
        // payload. Stored tickets missing from the input are kept.
        val mapaAtualizado = listaAtual.associateBy { it.id }.toMutableMap()
        chamados.filter { it.contaLocal == escopo }.forEach { chamado ->
            mapaAtualizado[chamado.id] = mesclarChamado(mapaAtualizado[chamado.id], chamado)
        }

        val listaAtualizada = mapaAtualizado.values.sortedByDescending { it.atualizadoEmEpochMs }

        // When the preferences carry a journal, each confirmed ticket is handed to
        // confirmarOperacaoAtiva before the list is committed.
        if (prefs is PreferenciasComDiarioSuporte) {
            listaAtualizada.filter { it.confirmadoPeloServidor }.forEach { chamado ->
                confirmarOperacaoAtiva(prefs.diario, chamado)
            }
        }

        // The list and a fresh revision value go in one commit; a false result throws so callers
        // never assume the tickets were persisted.
        val ok = prefs.edit()
            .putString(
                KEY_CHAMADOS_JSON,
                json.encodeToString(ListSerializer(ChamadoSuporteVepc.serializer()), listaAtualizada)
            )
            .putString("durabilidade_revisao", UUID.randomUUID().toString())
            .commit()
        if (!ok) throw IllegalStateException("Não foi possível persistir os chamados da empresa no armazenamento local.")
    }

    /**
     * Validation errors come back as a result with nothing saved. A valid form becomes a new
     * ticket and goes through registrarPreparado, which saves it and sends it only when a
     * transport is given.
     */
    suspend fun registrarEEnviarChamado(
        prefs: SharedPreferences,
        identificacao: IdentificacaoEmpresaSuporte,
        tipo: TipoManifestacaoSuporte,
        categoria: CategoriaAtendimentoSuporte,
        assunto: String,
        descricao: String,
        anexos: List<AnexoChamadoSuporte> = emptyList(),
        transporte: TransporteSuporteRemoto? = null,
        agoraEpochMs: Long = System.currentTimeMillis()
    ): ResultadoOperacaoSuporte {
        val erro = validarFormulario(identificacao, assunto, descricao, anexos)
        if (erro != null) {
            return ResultadoOperacaoSuporte(
                valido = false,
                salvoLocalmente = false,
                recebidoPeloServidor = false,
                chamado = null,
                mensagemUsuario = erro
            )
        }

        val chamado = prepararChamado(
            identificacao = identificacao,
            tipo = tipo,
            categoria = categoria,
            assunto = assunto,
            descricao = descricao,
            anexos = anexos,
            agoraEpochMs = agoraEpochMs
        )
        return registrarPreparado(prefs, chamado, transporte, agoraEpochMs)
    }

    /**
     * Builds a pending, unconfirmed ticket with a random "chm-" id. The idempotency key joins the
     * first 24 characters of the account with that id, so the account "loja_centro" gives
     * "suporte-loja_centro-chm-<uuid>". Text and identity fields are trimmed and blank optional
     * ids become null. Throws when the form is invalid, so callers validate first.
     */
    internal fun prepararChamado(
        identificacao: IdentificacaoEmpresaSuporte,
        tipo: TipoManifestacaoSuporte,
        categoria: CategoriaAtendimentoSuporte,
        assunto: String,
        descricao: String,
        anexos: List<AnexoChamadoSuporte>,
        agoraEpochMs: Long = System.currentTimeMillis()
    ): ChamadoSuporteVepc {
        require(validarFormulario(identificacao, assunto, descricao, anexos) == null) {
            "Formulário de suporte inválido."
        }
        val chamadoId = "chm-${UUID.randomUUID()}"
        return ChamadoSuporteVepc(
            id = chamadoId,
            idempotencyKey = "suporte-${identificacao.contaLocal.take(24)}-$chamadoId",
            contaLocal = identificacao.contaLocal.trim(),
            empresaIdServidor = identificacao.empresaIdServidor?.trim()?.takeIf { it.isNotEmpty() },
            nomeEmpresa = identificacao.nomeEmpresa.trim(),
            uidUsuario = identificacao.uidUsuario.trim(),
            nomeUsuario = identificacao.nomeUsuario.trim(),
            emailUsuario = identificacao.emailUsuario?.trim()?.takeIf { it.isNotEmpty() },
            perfilUsuario = identificacao.perfilUsuario.trim(),
            planoComercial = identificacao.planoComercial.trim(),
            versaoApp = identificacao.versaoApp.trim(),
            tipo = tipo,
            categoria = categoria,
            assunto = assunto.trim(),
            descricao = descricao.trim(),
            anexos = anexos.filter { it.contaLocal == identificacao.contaLocal.trim() },
            status = StatusChamadoSuporte.PENDENTE_ENVIO_SERVIDOR,
            confirmadoPeloServidor = false,
            protocoloServidor = null,
            ultimoErroEnvio = null,
            respostasVepc = emptyList(),
            criadoEmEpochMs = agoraEpochMs,
            atualizadoEmEpochMs = agoraEpochMs
        )
    }

    /**
     * Rejects a ticket whose id is already stored with a different payload. If the stored copy is
     * confirmed, it is returned without sending and the durability callback still runs. Otherwise
     * the ticket is saved locally first, so a failed or absent send never loses it, and then it is
     * either returned as pending when there is no transport or sent.
     */
    internal suspend fun registrarPreparado(
        prefs: SharedPreferences,
        chamado: ChamadoSuporteVepc,
        transporte: TransporteSuporteRemoto?,
        agoraEpochMs: Long = System.currentTimeMillis(),
        confirmacaoDuravel: ((ChamadoSuporteVepc) -> Unit)? = null
    ): ResultadoOperacaoSuporte {
        if (!armazenamentoSuporteIntegro(prefs)) {
            throw IllegalStateException("Suporte ilegível; operação preservada.")
        }
        listarChamados(prefs, chamado.contaLocal)
            .firstOrNull { it.id == chamado.id }?.let { atual ->
                require(construirPayloadEnvioJson(atual) == construirPayloadEnvioJson(chamado)) {
                    "Operação de suporte mudou; envio bloqueado."
                }
                if (atual.confirmadoPeloServidor) {
                    confirmacaoDuravel?.invoke(atual)
                    return ResultadoOperacaoSuporte(
                        true,
                        true,
                        true,
                        atual,
                        "Chamado confirmado recuperado do histórico."
                    )
                }
            }

        atualizarChamadoLocal(prefs, chamado)
        return if (transporte == null) {
            ResultadoOperacaoSuporte(true, true, false, chamado, "Chamado salvo neste aparelho. Envio pendente.", true)
        } else {
            tentarEnviarChamadoAoServidor(
                prefs,
                chamado,
                transporte,
                agoraEpochMs,
                confirmacaoDuravel = confirmacaoDuravel
            )
        }
    }

    /**
     * Sends under a per-account mutex from TravasOperacaoSuporte, so two sends for one account
     * never overlap. Inside the lock the stored copy is read again: if another send already
     * confirmed this id, the confirmed copy is returned after its payload is checked, instead of
     * posting a second time.
     */
    suspend fun tentarEnviarChamadoAoServidor(
        prefs: SharedPreferences,
        chamado: ChamadoSuporteVepc,
        transporte: TransporteSuporteRemoto,
        agoraEpochMs: Long = System.currentTimeMillis(),
        confirmacaoDuravel: ((ChamadoSuporteVepc) -> Unit)? = null
    ): ResultadoOperacaoSuporte {
        val mutex = TravasOperacaoSuporte.rede(chamado.contaLocal)
        mutex.withLock {
            val atual = listarChamados(prefs, chamado.contaLocal)
                .firstOrNull { it.id == chamado.id }
            if (atual?.confirmadoPeloServidor == true) {
                require(construirPayloadEnvioJson(atual) == construirPayloadEnvioJson(chamado))
                confirmacaoDuravel?.invoke(atual)
                return ResultadoOperacaoSuporte(
                    true,
                    true,
                    true,
                    atual,
                    "Chamado já confirmado pelo servidor."
                )
            }
            return tentarEnviarChamadoProtegido(
                prefs,
                chamado,
                transporte,
                agoraEpochMs,
                confirmacaoDuravel
            )
        }
    }

    private suspend fun tentarEnviarChamadoProtegido(
        prefs: SharedPreferences,
        chamado: ChamadoSuporteVepc,
        transporte: TransporteSuporteRemoto,
        agoraEpochMs: Long,
        confirmacaoDuravel: ((ChamadoSuporteVepc) -> Unit)?
    ): ResultadoOperacaoSuporte {
        // The same payload string that the merge and duplicate checks compare.
        val payload = construirPayloadEnvioJson(chamado)

        // Saves the ticket unconfirmed with the given status and error, then returns a pending
        // result; the catch branches use it.
        fun registrarFalha(status: StatusChamadoSuporte, mensagem: String?, endpointPendente: Boolean): ResultadoOperacaoSuporte {
            val atualizado = atualizarChamadoLocal(
                prefs,
                chamado.copy(
                    status = status,
                    confirmadoPeloServidor = false,
                    ultimoErroEnvio = mensagem,
                    atualizadoEmEpochMs = agoraEpochMs
                )
            )
            return ResultadoOperacaoSuporte(
                valido = true,
                salvoLocalmente = true,
                recebidoPeloServidor = false,
                chamado = atualizado,
                mensagemUsuario = "Chamado salvo neste aparelho. Envio pendente.",
                endpointPendenteBackend = endpointPendente
            )
        }

        return try {
            // The idempotency key travels with the request, so a resent ticket carries the same
            // key as its first attempt.
            val respostaRaw = transporte.enviarChamado(chamado.idempotencyKey, payload)
            val resposta = json.parseToJsonElement(respostaRaw).jsonObject
            // A missing or non-boolean flag counts as false, so a reply confirms only when sucesso
            // and confirmado_pelo_servidor are both true.
            val sucesso = resposta["sucesso"]?.jsonPrimitive?.booleanOrNull ?: false
            val confirmado = resposta["confirmado_pelo_servidor"]?.jsonPrimitive?.booleanOrNull ?: false
            val empresaRetornada = resposta["empresa_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val empresaEsperada = chamado.empresaIdServidor?.trim().orEmpty()

            // A confirmação só é aceita quando empresa, id e chave da resposta correspondem ao chamado enviado.
            if (sucesso && confirmado) {
                // When the reply confirms, a server company id is mandatory and must equal the
                // ticket's, so a ticket created without one cannot be confirmed here. The returned
                // id and key may be absent but not different. These IllegalArgumentExceptions
                // reach the generic catch and are recorded as send failures.
                require(empresaEsperada.isNotEmpty() && empresaRetornada == empresaEsperada) {
                    "Confirmação sem empresa autenticada correspondente."
                }
                val idRetornado = resposta["id"]?.jsonPrimitive?.contentOrNull
                require(idRetornado == null || idRetornado == chamado.id) {
                    "Resposta de outra operação de suporte."
                }
                val chaveRetornada = resposta["idempotency_key"]?.jsonPrimitive?.contentOrNull
                require(chaveRetornada == null || chaveRetornada == chamado.idempotencyKey) {
                    "Chave de operação divergente."
                }
            }

            // Also checked for non-confirming replies, so a foreign company id counts as a failure
            // in every case; the SecurityException reaches the generic catch.
            if (empresaRetornada.isNotEmpty() && empresaEsperada.isNotEmpty() && empresaRetornada != empresaEsperada) {
                throw SecurityException("Servidor retornou empresa divergente ($empresaRetornada) para o chamado.")
            }

            if (sucesso && confirmado) {
                // The protocol falls back to the ticket id when it is missing or blank.
                val protocolo = resposta["protocolo"]?.jsonPrimitive?.contentOrNull?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: chamado.id
                val statusRemoto = resposta["status"]?.jsonPrimitive?.contentOrNull
                    ?: StatusChamadoSuporte.RECEBIDO_SERVIDOR.name
                // The mapping ignores case and surrounding spaces, so " fechado " becomes
                // CONCLUIDO; an unknown or missing status becomes RECEBIDO_SERVIDOR.
                val statusConfirmado = when (statusRemoto.trim().uppercase()) {
                    "RESOLVIDO", "FECHADO", "CONCLUIDO" -> StatusChamadoSuporte.CONCLUIDO
                    "RESPONDIDO", "RESPONDIDO_VEPC" -> StatusChamadoSuporte.RESPONDIDO_VEPC
                    "EM_ANALISE", "EM_ANALISE_VEPC" -> StatusChamadoSuporte.EM_ANALISE_VEPC
                    else -> StatusChamadoSuporte.RECEBIDO_SERVIDOR
                }

                val atualizado = chamado.copy(
                    status = statusConfirmado,
                    confirmadoPeloServidor = true,
                    protocoloServidor = protocolo,
                    ultimoErroEnvio = null,
                    atualizadoEmEpochMs = agoraEpochMs
                )
                // The durability callback sees the confirmed ticket before it is written locally.
                confirmacaoDuravel?.invoke(atualizado)
                // The result carries the stored version after the merge.
                val confirmadoLocal = atualizarChamadoLocal(prefs, atualizado)
                ResultadoOperacaoSuporte(
                    valido = true,
                    salvoLocalmente = true,
                    recebidoPeloServidor = true,
                    chamado = confirmadoLocal,
                    mensagemUsuario = "Chamado enviado e confirmado pelo servidor da VEPC (Protocolo: $protocolo)."
                )
            } else {
                // A non-confirming reply is recorded as FALHA_ENVIO_SERVIDOR with the server's
                // erro text or a default message.
                val erro = resposta["erro"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: "O servidor não confirmou o recebimento do chamado."
                val atualizado = atualizarChamadoLocal(
                    prefs,
                    chamado.copy(
                        status = StatusChamadoSuporte.FALHA_ENVIO_SERVIDOR,
                        confirmadoPeloServidor = false,
                        ultimoErroEnvio = erro,
                        atualizadoEmEpochMs = agoraEpochMs
                    )
                )
                ResultadoOperacaoSuporte(
                    valido = true,
                    salvoLocalmente = true,
                    recebidoPeloServidor = false,
                    chamado = atualizado,
                    mensagemUsuario = "O servidor não confirmou o recebimento ($erro). O chamado permanece salvo neste aparelho para reenvio."
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of recording a failure.
            throw e
        } catch (e: ErroServidor) {
            // HTTP 404, 405 and 501 mean the route is not available: the ticket stays PENDENTE and
            // endpointPendenteBackend is set so synchronization stops. Other HTTP errors become
            // FALHA with the server's message.
            val pendenteBackend = e.httpStatus == 404 || e.httpStatus == 405 || e.httpStatus == 501
            registrarFalha(
                status = if (pendenteBackend) StatusChamadoSuporte.PENDENTE_ENVIO_SERVIDOR else StatusChamadoSuporte.FALHA_ENVIO_SERVIDOR,
                mensagem = if (pendenteBackend) {
                    "Aguardando ativação da rota de suporte no servidor VEPC (HTTP ${e.httpStatus})."
                } else {
                    e.message
                },
                endpointPendente = pendenteBackend
            )
        } catch (e: FalhaPersistenciaOperacaoSuporte) {
            // Falha de persistência local é propagada sem ser registrada como falha de envio.
            throw e
        } catch (e: Exception) {
            // Any other exception, including the reply checks above, is recorded as a send failure
            // with its message.
            val mensagem = e.message ?: "Falha de comunicação com o servidor."
            registrarFalha(
                status = StatusChamadoSuporte.FALHA_ENVIO_SERVIDOR,
                mensagem = mensagem,
                endpointPendente = false
            )
        }
    }

    /**
     * Resends unconfirmed tickets that are pending or failed, one at a time, then pulls the server
     * listing. It stops early, before the listing call, as soon as a send reports the route as
     * unavailable. Every result reports how many stored tickets remain unconfirmed, and a listing
     * failure clears sucessoComunicacao while keeping the count of tickets sent.
     */
    suspend fun sincronizarChamadosComServidor(
        prefs: SharedPreferences,
        contaLocal: String,
        empresaIdServidor: String?,
        transporte: TransporteSuporteRemoto,
        agoraEpochMs: Long = System.currentTimeMillis()
    ): ResultadoSincronizacaoSuporte {
        var enviados = 0

        // The list is taken once; each send reads storage again under the lock.
        val pendentes = listarChamados(prefs, contaLocal, empresaIdServidor).filter {
            !it.confirmadoPeloServidor &&
                (it.status == StatusChamadoSuporte.PENDENTE_ENVIO_SERVIDOR ||
                    it.status == StatusChamadoSuporte.FALHA_ENVIO_SERVIDOR)
        }

        for (pendente in pendentes) {
            val res = tentarEnviarChamadoAoServidor(prefs, pendente, transporte, agoraEpochMs)
            if (res.recebidoPeloServidor) {
                enviados++
            }
            if (res.endpointPendenteBackend) {
                val pendentesAposTentativa = listarChamados(prefs, contaLocal, empresaIdServidor)
                    .count { !it.confirmadoPeloServidor }
                return ResultadoSincronizacaoSuporte(
                    sucessoComunicacao = false,
                    enviadosAoServidor = enviados,
                    atualizadosDoServidor = 0,
                    pendentesLocais = pendentesAposTentativa,
                    endpointPendenteBackend = true,
                    mensagemUsuario = "Chamado salvo neste aparelho. Envio pendente."
                )
            }
        }

        return try {
            // Runs only after every pending send has been tried, so the listing can also confirm
            // tickets just sent.
            val respostaRaw = transporte.consultarChamados()
            val atualizados = aplicarRetornoConsultaServidor(
                prefs = prefs,
                contaLocal = contaLocal,
                empresaIdServidorEsperada = empresaIdServidor,
                respostaJson = respostaRaw,
                agoraEpochMs = agoraEpochMs
            )
            val pendentesFinais = listarChamados(prefs, contaLocal, empresaIdServidor)
                .count { !it.confirmadoPeloServidor }

            ResultadoSincronizacaoSuporte(
                sucessoComunicacao = true,
                enviadosAoServidor = enviados,
                atualizadosDoServidor = atualizados,
                pendentesLocais = pendentesFinais,
                mensagemUsuario = "Atendimentos sincronizados com o servidor: $enviados enviado(s), $atualizados atualizado(s)."
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ErroServidor) {
            // The same route-unavailable codes as in sending; here the flag is passed on to the
            // caller.
            val pendenteBackend = e.httpStatus == 404 || e.httpStatus == 405 || e.httpStatus == 501
            val pendentesFinais = listarChamados(prefs, contaLocal, empresaIdServidor)
                .count { !it.confirmadoPeloServidor }
            ResultadoSincronizacaoSuporte(
                sucessoComunicacao = false,
                enviadosAoServidor = enviados,
                atualizadosDoServidor = 0,
                pendentesLocais = pendentesFinais,
                endpointPendenteBackend = pendenteBackend,
                mensagemUsuario = "Chamado salvo neste aparelho. Envio pendente."
            )
        } catch (_: Exception) {
            val pendentesFinais = listarChamados(prefs, contaLocal, empresaIdServidor)
                .count { !it.confirmadoPeloServidor }
            ResultadoSincronizacaoSuporte(
                sucessoComunicacao = false,
                enviadosAoServidor = enviados,
                atualizadosDoServidor = 0,
                pendentesLocais = pendentesFinais,
                mensagemUsuario = "Chamado salvo neste aparelho. Envio pendente."
            )
        }
    }

    /**
     * Applies the server's ticket listing to existing local tickets and returns how many were
     * updated. The whole reply must carry sucesso and confirmado_pelo_servidor true, otherwise
     * IllegalArgumentException is thrown, and a top-level company that differs from the expected
     * one throws SecurityException. Ids that are not stored locally are skipped, never inserted.
     * Storage is written only when at least one ticket changed.
     */
    fun aplicarRetornoConsultaServidor(
        prefs: SharedPreferences,
        contaLocal: String,
        empresaIdServidorEsperada: String?,
        respostaJson: String,
        agoraEpochMs: Long = System.currentTimeMillis()
    ): Int {
        val resposta = json.parseToJsonElement(respostaJson).jsonObject
        val sucesso = resposta["sucesso"]?.jsonPrimitive?.booleanOrNull ?: false
        val confirmadoResposta = resposta["confirmado_pelo_servidor"]?.jsonPrimitive?.booleanOrNull ?: false
        require(sucesso && confirmadoResposta) {
            "Resposta do servidor não confirmou autenticidade da consulta de chamados."
        }
        val empresaEsperada = empresaIdServidorEsperada?.trim()?.takeIf { it.isNotEmpty() }
        val empresaRespostaRaw = resposta["empresa_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

        if (empresaEsperada != null && empresaRespostaRaw.isNotEmpty() && empresaRespostaRaw != empresaEsperada) {
            throw SecurityException("Isolamento multiempresa violado: resposta de chamados pertence a outra empresa ($empresaRespostaRaw).")
        }

        val lista = resposta["chamados"] as? JsonArray ?: JsonArray(emptyList())
        var atualizados = 0

        // Local tickets, already filtered by account and company, keyed by id for lookup and
        // in-place replacement.
        val chamadosLocais = listarChamados(prefs, contaLocal, empresaIdServidorEsperada).associateBy { it.id }.toMutableMap()

        lista.forEachIndexed { index, element ->
            val obj = element as? JsonObject ?: return@forEachIndexed
            val chamadoId = obj["id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (chamadoId.isEmpty()) return@forEachIndexed

            // The item's company falls back to the top-level one. When no company is expected, the
            // item's company must equal the trimmed account instead, and an item with no company
            // at all passes.
            val empresaRetornada = (obj["empresa_id"]?.jsonPrimitive?.contentOrNull ?: empresaRespostaRaw).trim()

            if (empresaRetornada.isNotEmpty()) {
                val empresaAlvo = empresaEsperada ?: contaLocal.trim()
                if (empresaRetornada != empresaAlvo) return@forEachIndexed
            }

            val antigo = chamadosLocais[chamadoId] ?: return@forEachIndexed

            // The protocol is taken from the reply, then the stored protocol, then the ticket id.
            val protocoloServidor = obj["protocolo"]?.jsonPrimitive?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: antigo.protocoloServidor
                ?: antigo.id

            val statusRemoto = obj["status"]?.jsonPrimitive?.contentOrNull?.trim()?.uppercase()
                ?: antigo.status.name

            // An unknown value keeps the stored status, so "CANCELADO" leaves a RECEBIDO_SERVIDOR
            // ticket unchanged.
            val statusNovo = when (statusRemoto) {
                "RESPONDIDO_VEPC", "RESPONDIDO" -> StatusChamadoSuporte.RESPONDIDO_VEPC
                "EM_ANALISE_VEPC", "EM_ANALISE" -> StatusChamadoSuporte.EM_ANALISE_VEPC
                "RESOLVIDO", "FECHADO", "CONCLUIDO" -> StatusChamadoSuporte.CONCLUIDO
                "ABERTO", "RECEBIDO_SERVIDOR", "ENVIADO" -> StatusChamadoSuporte.RECEBIDO_SERVIDOR
                else -> antigo.status
            }

            // A reply counts as authenticated when its flag is missing. Blank messages and replies
            // tagged with a company other than the expected one are dropped.
            val respostasVepcRaw = if (obj["respostas_vepc"] is JsonArray) {
                val respostasArray = obj["respostas_vepc"] as JsonArray
                respostasArray.mapIndexedNotNull { idx, resElement ->
                    val resObj = resElement as? JsonObject ?: return@mapIndexedNotNull null
                    val autenticado = resObj["confirmado_pelo_servidor"]?.jsonPrimitive?.booleanOrNull ?: true
                    val conteudo = resObj["mensagem"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                    val rEmpresaId = (resObj["empresa_id"]?.jsonPrimitive?.contentOrNull ?: empresaRetornada).trim()

                    if (!autenticado || conteudo.isEmpty()) return@mapIndexedNotNull null

                    if (empresaEsperada != null && rEmpresaId.isNotEmpty() && rEmpresaId != empresaEsperada) {
                        return@mapIndexedNotNull null
                    }

                    // A reply without an id gets a positional one that counts every array entry,
                    // so the third entry for chm-1 becomes "resp-chm-1-2" and keeps that id on
                    // later syncs if its position does not change.
                    val rId = resObj["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: "resp-$chamadoId-$idx"
                    // Stored as confirmed so listarChamados keeps it, with the company falling
                    // back to the expected company or the account, which passes listarChamados'
                    // reply filter. A missing timestamp uses agoraEpochMs.
                    MensagemRespostaVepc(
                        id = rId,
                        chamadoId = chamadoId,
                        empresaId = rEmpresaId.ifEmpty { empresaEsperada ?: contaLocal.trim() },
                        autor = resObj["autor"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty().ifEmpty { "Suporte VEPC" },
                        mensagem = conteudo,
                        respondidoEmEpochMs = resObj["respondido_em_ms"]?.jsonPrimitive?.longOrNull ?: agoraEpochMs,
                        confirmadoPeloServidor = true
                    )
                }
            } else {
                emptyList()
            }

            // A ticket that has replies but only a received status is promoted to RESPONDIDO_VEPC.
            val statusCorrigido = if (respostasVepcRaw.isNotEmpty() && statusNovo == StatusChamadoSuporte.RECEBIDO_SERVIDOR) {
                StatusChamadoSuporte.RESPONDIDO_VEPC
            } else {
                statusNovo
            }

            // Every matched ticket is marked confirmed; an empty reply list keeps the earlier
            // replies instead of clearing them.
            chamadosLocais[chamadoId] = antigo.copy(
                status = statusCorrigido,
                confirmadoPeloServidor = true,
                protocoloServidor = protocoloServidor,
                ultimoErroEnvio = null,
                respostasVepc = if (respostasVepcRaw.isNotEmpty()) respostasVepcRaw else antigo.respostasVepc,
                atualizadoEmEpochMs = agoraEpochMs
            )
            atualizados++
        }
        if (atualizados > 0) {
            // Passes all local tickets, changed or not, and salvarListaChamados merges them with
            // what is stored.
            val mesclados = chamadosLocais.values.sortedByDescending { it.atualizadoEmEpochMs }
            salvarListaChamados(prefs, contaLocal, mesclados)
        }
        return atualizados
    }

    /** Transporte dos chamados pela API da empresa, autenticado pelo [uid]. */
    private fun transporteSuporteMelTur(uid: String): TransporteSuporteRemoto = object : TransporteSuporteRemoto {
        // Both calls go to the remote server object with the uid captured when the transport was
        // created.
        override suspend fun consultarChamados(): String = ServidorMelTur.consultarChamadosSuporte(uid)
        override suspend fun enviarChamado(idempotencyKey: String, corpoJson: String): String =
            ServidorMelTur.enviarChamadoSuporte(uid, idempotencyKey, corpoJson)
    }

    /**
     * Returns null when the server is not configured or the uid is blank; passing that null to
     * registrarEEnviarChamado saves the ticket locally as pending without sending it.
     */
    fun criarTransportePadrao(uid: String): TransporteSuporteRemoto? {
        return if (ServidorMelTur.configurado && uid.isNotBlank()) {
            transporteSuporteMelTur(uid)
        } else {
            null
        }
    }

    /**
     * Reads the account's tickets without a company filter, merges the given ticket into its
     * existing entry or puts it first, and saves the list. Returns the stored result, which can be
     * the older entry: saving an unconfirmed copy over a confirmed one returns the confirmed copy.
     */
    @Synchronized
    internal fun atualizarChamadoLocal(
        prefs: SharedPreferences,
        chamado: ChamadoSuporteVepc
    ): ChamadoSuporteVepc {
        val todos = listarChamados(prefs, chamado.contaLocal).toMutableList()
        val idx = todos.indexOfFirst { it.id == chamado.id }
        if (idx >= 0) {
            todos[idx] = mesclarChamado(todos[idx], chamado)
        } else {
            todos.add(0, chamado)
        }
        salvarListaChamados(prefs, chamado.contaLocal, todos)
        return todos.first { it.id == chamado.id }
    }

    /**
     * Decides which copy of one id survives. A stored copy confirmed at 2000 beats an incoming
     * copy confirmed at 1500, an incoming copy confirmed at 2500 wins, and of two unconfirmed
     * copies the incoming one wins.
     */
    private fun mesclarChamado(
        anterior: ChamadoSuporteVepc?,
        novo: ChamadoSuporteVepc
    ): ChamadoSuporteVepc {
        if (anterior == null) return novo
        // Equal payloads mean the same ticket content, while status, protocol, replies and update
        // time are allowed to differ.
        require(construirPayloadEnvioJson(anterior) == construirPayloadEnvioJson(novo)) {
            "ID de suporte com payload divergente; dados preservados."
        }
        return when {
            // Confirmação sempre vence tentativa antiga; mais recente vence entre confirmações.
            anterior.confirmadoPeloServidor && !novo.confirmadoPeloServidor -> anterior
            anterior.confirmadoPeloServidor && novo.confirmadoPeloServidor &&
                anterior.atualizadoEmEpochMs > novo.atualizadoEmEpochMs -> anterior
            else -> novo
        }
    }

    /**
     * Produces both the request body and the content fingerprint of a ticket. Status, protocol,
     * errors, replies, update time and attachment paths are left out, so server progress never
     * changes it, while any change to identity, text or attachment metadata does. Keys are written
     * in a fixed insertion order, so the same ticket always gives the same string.
     */
    fun construirPayloadEnvioJson(chamado: ChamadoSuporteVepc): String {
        val raiz = buildJsonObject {
            put("id", chamado.id)
            put("idempotency_key", chamado.idempotencyKey)
            put("conta_local", chamado.contaLocal)
            // A null id is written as explicit JSON null, so the key is always present.
            if (chamado.empresaIdServidor != null) {
                put("empresa_id", chamado.empresaIdServidor)
            } else {
                put("empresa_id", JsonNull)
            }
            put("nome_empresa", chamado.nomeEmpresa)
            put("uid_usuario", chamado.uidUsuario)
            put("nome_usuario", chamado.nomeUsuario)
            if (chamado.emailUsuario != null) {
                put("email_usuario", chamado.emailUsuario)
            } else {
                put("email_usuario", JsonNull)
            }
            put("perfil_usuario", chamado.perfilUsuario)
            // planoComercial is sent under the key "plano_ativo".
            put("plano_ativo", chamado.planoComercial)
            put("versao_app", chamado.versaoApp)
            put("tipo", chamado.tipo.name)
            put("categoria", chamado.categoria.name)
            put("assunto", chamado.assunto)
            put("descricao", chamado.descricao)
            put("criado_em_ms", chamado.criadoEmEpochMs)
            put(
                "anexos",
                buildJsonArray {
                    // Only attachment metadata and the hash go out; the local file path and the
                    // account stay on the device.
                    chamado.anexos.forEach { anexo ->
                        add(
                            buildJsonObject {
                                put("id", anexo.id)
                                put("nome_arquivo", anexo.nomeArquivo)
                                put("mime_type", anexo.mimeType)
                                put("tipo", anexo.tipo.name)
                                put("tamanho_bytes", anexo.tamanhoBytes)
                                put("sha256", anexo.sha256)
                            }
                        )
                    }
                }
            )
        }
        // Encoded with the shared json instance, so the body and the fingerprint use the same
        // settings.
        return json.encodeToString(JsonObject.serializer(), raiz)
    }
}
