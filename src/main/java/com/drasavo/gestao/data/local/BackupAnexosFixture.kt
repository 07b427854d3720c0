/*
 * Moves file attachments between a per-account directory and a backup, where they are kept as
 * Base64 entries under "suporte_anexos/<conta>/<nome>". capturar reads the files through listar,
 * and mapear rewrites every absolute path reference in the help-centre preferences and the support
 * file into a TOKEN-prefixed key. rebasear turns those tokens back into absolute paths, and
 * restaurarArquivos writes the bytes, reads them back to confirm, and deletes leftover files. Each
 * entry point calls validar first or last. Directories and files are refused when their real or
 * canonical path differs from their absolute path.
 */
package com.drasavo.gestao.data.local

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object BackupAnexosFixture {
    /**
     * The prefix marks a reference as portable; bytes strips it to get the key into arquivos.
     */
    const val TOKEN = "@VEPC_BACKUP@/"
    /**
     * Limits are 64 attachments, 1 byte to 5 MiB each, and 16 MiB in total.
     */
    private const val MAX_QTD = 64
    private const val MAX_ARQ = 5 * 1024 * 1024
    private const val MAX_TOTAL = 16 * 1024 * 1024
    /**
     * A name starts with a letter or digit and has at most 160 characters, with no slash, so it
     * cannot reach another directory.
     */
    private val nomes = Regex("[a-zA-Z0-9][a-zA-Z0-9._-]{0,159}")
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    /**
     * Accepts only ids starting with "qa_" made of letters, digits and underscores; otherwise
     * throws IllegalArgumentException.
     */
    private fun conta(id: String) = require(id.startsWith("qa_") && id.matches(Regex("[a-zA-Z0-9_]+")))
    /**
     * Example: relativo("qa_a", "x.png") gives "suporte_anexos/qa_a/x.png".
     */
    fun relativo(conta: String, nome: String): String {
        conta(conta); require(nome.matches(nomes) && nome != "." && nome != "..") { "Nome de anexo inseguro." }
        return "suporte_anexos/$conta/$nome"
    }
    /**
     * True only when rel is exactly the key relativo builds from its last segment, so
     * "suporte_anexos/qa_b/x.png" is false for account "qa_a"; any failed require becomes false.
     */
    fun ehArquivo(conta: String, rel: String): Boolean =
        runCatching { relativo(conta, rel.substringAfterLast('/')) == rel }.getOrDefault(false)
    /**
     * Lowercase hex digest, compared with the "sha256" field in metadados.
     */
    private fun hash(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Resolves a token to decoded bytes; it needs the prefix, a key owned by the account and a
     * stored entry of 1 to 5 MiB.
     */
    internal fun bytes(backup: BackupEmpresa, relativo: String): ByteArray {
        require(relativo.startsWith(TOKEN)) { "Anexo exige token portável; caminhos externos recusados." }
        val rel = relativo.removePrefix(TOKEN)
        require(ehArquivo(backup.conta, rel)) { "Anexo fora da conta fixture." }
        val bruto = backup.arquivos[rel] ?: throw IllegalArgumentException("Referência de anexo sem conteúdo.")
        return b64d.decode(bruto).also { require(it.size in 1..MAX_ARQ) { "Anexo vazio ou acima de 5 MiB." } }
    }

    // Substitui, em qualquer profundidade, cada campo "caminhoLocalIsolado" pelo valor do conversor.
    private fun transformar(elemento: JsonElement, converter: (String, JsonObject?) -> String): JsonElement =
        when (elemento) {
            is JsonObject -> JsonObject(elemento.mapValues { (chave, valor) ->
                if (chave == "caminhoLocalIsolado") {
                    // A null or non-string value is rejected; the converter also receives the
                    // enclosing object so its metadata can be checked.
                    val atual = (valor as? JsonPrimitive)?.takeIf { it.isString }?.content
                        ?: throw IllegalArgumentException("Failed requirement.")
                    JsonPrimitive(converter(atual, elemento))
                } else transformar(valor, converter)
            })
            is JsonArray -> JsonArray(elemento.map { transformar(it, converter) })
            else -> elemento
        }

    /**
     * The metadata must name this account and match the exact byte length and hash.
     */
    internal fun metadados(obj: JsonObject, conta: String, bytes: ByteArray) {
        require(obj["contaLocal"]?.jsonPrimitive?.content == conta) { "Anexo de outra conta." }
        require(obj["tamanhoBytes"]?.jsonPrimitive?.longOrNull == bytes.size.toLong()) { "Tamanho de anexo divergente." }
        require(obj["sha256"]?.jsonPrimitive?.content == hash(bytes)) { "SHA-256 de anexo divergente." }
    }

    // Aplica o conversor às referências de anexo nas preferências da central de ajuda e no arquivo de suporte.
    private fun mapear(
        backup: BackupEmpresa,
        converter: (String, JsonObject?) -> String,
    ): BackupEmpresa {
        // Only this account's preferences group is read or replaced.
        val prefNome = "vepc_central_ajuda_${backup.conta}"
        var preferencias = backup.preferencias
        val pref = backup.preferencias[prefNome]
        if (pref != null) {
            val novosValores = pref.toMutableMap()
            // Both values hold JSON text, which is parsed, rewritten and serialized back.
            listOf("rascunho_anexos_json", "chamados_suporte_json").forEach { chave ->
                pref[chave]?.let { valor ->
                    require(valor.tipo == "string")
                    val novo = transformar(BackupNegocio.json.parseToJsonElement(valor.texto), converter).toString()
                    novosValores[chave] = valor.copy(texto = novo)
                }
            }
            pref["rascunho_audio_caminho"]?.let { valor ->
                require(valor.tipo == "string")
                // A blank audio path is left as is, and the converter gets null metadata because
                // there is no enclosing object.
                if (valor.texto.isNotBlank()) {
                    novosValores["rascunho_audio_caminho"] = valor.copy(texto = converter(valor.texto, null))
                }
            }
            preferencias = backup.preferencias + (prefNome to novosValores)
        }
        val caminho = BackupNegocio.caminhoSuporte(backup.conta)
        val suporte = backup.arquivos[caminho]
        // The support file is Base64 of UTF-8 JSON, so it is decoded, rewritten and re-encoded.
        val arquivos = if (suporte == null) backup.arquivos else {
            val json = BackupNegocio.json.parseToJsonElement(b64d.decode(suporte).toString(Charsets.UTF_8))
            backup.arquivos + (caminho to b64e.encodeToString(transformar(json, converter).toString().toByteArray()))
        }
        // Returns a copy and writes nothing to disk.
        return backup.copy(preferencias = preferencias, arquivos = arquivos)
    }

    /**
     * Checks the count and size limits, then runs mapear with a converter that returns each token
     * unchanged, only for its checks; the mapped result is discarded.
     */
    fun validar(backup: BackupEmpresa) {
        val anexos = backup.arquivos.filterKeys { it.startsWith("suporte_anexos/") }
        require(anexos.size <= MAX_QTD)
        var total = 0L
        anexos.forEach { (rel, cod) ->
            require(ehArquivo(backup.conta, rel))
            val bytes = b64d.decode(cod); require(bytes.size in 1..MAX_ARQ)
            // The running total is a Long and fails as soon as it passes 16 MiB.
            total += bytes.size; require(total <= MAX_TOTAL)
        }
        mapear(backup) { token, meta -> val bytes = bytes(backup, token); meta?.let { metadados(it, backup.conta, bytes) }; token }
    }

    /**
     * Any error, such as a missing file, yields false.
     */
    private fun realPathSeguro(arquivo: File): Boolean = runCatching {
        arquivo.toPath().toRealPath() == arquivo.absoluteFile.toPath() &&
            !java.nio.file.Files.isSymbolicLink(arquivo.toPath())
    }.getOrDefault(false)

    fun pasta(filesDir: File, conta: String, prefixo: String): File {
        conta(conta)
        require(prefixo.isEmpty() || (prefixo.startsWith("qa_") && prefixo.matches(Regex("[a-zA-Z0-9_]+"))))
        val base = filesDir.canonicalFile
        val dir = File(base, prefixo + "suporte_anexos/$conta")
        // For a missing directory the parent is checked, and a missing parent is accepted; the
        // canonical comparisons below still apply.
        val confiavel = if (dir.exists()) {
            realPathSeguro(dir)
        } else {
            val pai = dir.parentFile
            pai == null || !pai.exists() || realPathSeguro(pai)
        }
        // The directory must lie strictly inside the canonical filesDir.
        require(confiavel && dir.absoluteFile == dir.canonicalFile &&
            dir.canonicalFile.path.startsWith(base.path + File.separator)) {
            "Diretório de anexos com alias/symlink recusado."
        }
        return dir
    }
    fun destino(filesDir: File, conta: String, prefixo: String, rel: String): File {
        require(ehArquivo(conta, rel)); val pasta = pasta(filesDir, conta, prefixo)
        val destino = File(pasta, rel.substringAfterLast('/'))
        // The destination is either absent or a real path, and sits directly in the attachment
        // folder.
        require((!destino.exists() || realPathSeguro(destino)) &&
            destino.absoluteFile == destino.canonicalFile && destino.canonicalFile.parentFile == pasta) {
            "Symlink de anexo recusado."
        }
        return destino
    }
    /**
     * A missing folder gives an empty list; every entry must be a regular file with a valid name,
     * and more than 64 entries fail.
     */
    private fun listar(pasta: File): List<File> {
        if (!pasta.exists()) return emptyList()
        require(pasta.isDirectory)
        val arquivos = requireNotNull(pasta.listFiles()) { "Diretório de anexos ilegível." }.toList()
        require(arquivos.size <= MAX_QTD)
        arquivos.forEach { arquivo ->
            require(realPathSeguro(arquivo) && arquivo.name.matches(nomes) &&
                arquivo.isFile && arquivo.absoluteFile == arquivo.canonicalFile) {
                "Anexo não regular, subdiretório ou symlink recusado."
            }
        }
        return arquivos
    }

    fun capturar(filesDir: File, prefixo: String, backup: BackupEmpresa): BackupEmpresa {
        val pasta = pasta(filesDir, backup.conta, prefixo)
        // Attachment entries already in the backup are dropped, so the captured files replace
        // them.
        val base = backup.arquivos.filterKeys { !it.startsWith("suporte_anexos/") }.toMutableMap()
        var total = 0L
        listar(pasta).forEach { f ->
            require(f.length() in 1..MAX_ARQ.toLong())
            val bytes = f.inputStream().use { input ->
                val saida = ByteArrayOutputStream()
                val tampao = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val lidos = input.read(tampao)
                    if (lidos < 0) break
                    require(lidos > 0 && saida.size() + lidos <= MAX_ARQ)
                    saida.write(tampao, 0, lidos)
                }
                saida.toByteArray()
            }
            // Catches a file that changed between the length check and the read.
            require(bytes.size.toLong() == f.length()) { "Anexo mudou durante a captura." }
            total += bytes.size; require(total <= MAX_TOTAL); base[relativo(backup.conta, f.name)] = b64e.encodeToString(bytes)
        }
        val completo = backup.copy(arquivos = base)
        // Each reference must be an absolute path directly inside pasta, and it is replaced by its
        // token.
        val portatil = mapear(completo) { caminho, meta ->
            val arquivo = File(caminho)
            require(arquivo.isAbsolute && arquivo.absoluteFile == arquivo.canonicalFile &&
                arquivo.canonicalFile.parentFile == pasta) { "Referência fora do diretório canônico da fixture." }
            val token = TOKEN + relativo(backup.conta, arquivo.name)
            val bytes = bytes(completo, token)
            meta?.let { metadados(it, backup.conta, bytes) }
            token
        }
        // The final portable backup must pass the same checks that restore applies.
        validar(portatil)
        return portatil
    }

    /**
     * Turns tokens into absolute paths in the destination folder without writing any file.
     */
    fun rebasear(filesDir: File, prefixo: String, backup: BackupEmpresa): BackupEmpresa {
        validar(backup)
        return mapear(backup) { rel, _ ->
            destino(filesDir, backup.conta, prefixo, rel.removePrefix(TOKEN)).absolutePath
        }
    }
    fun restaurarArquivos(filesDir: File, prefixo: String, backup: BackupEmpresa) {
        validar(backup)
        val pasta = pasta(filesDir, backup.conta, prefixo)
        // Listed before writing, so the cleanup below sees only files that existed beforehand.
        val atuais = listar(pasta)
        val arquivos = backup.arquivos.filterKeys { ehArquivo(backup.conta, it) }
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        check(arquivos.isEmpty() || pasta.mkdirs() || pasta.isDirectory)
        arquivos.forEach { (rel, cod) ->
            val destino = destino(filesDir, backup.conta, prefixo, rel)
            val bytes = b64d.decode(cod)
            // sync forces the bytes to disk before the read-back check.
            destino.outputStream().use { it.write(bytes); it.fd.sync() }
            check(destino.readBytes().contentEquals(bytes)) { "Anexo não confirmado em disco." }
        }
        // Removes earlier files whose key is not in the backup; a failed delete throws
        // IllegalStateException.
        atuais.filter { relativo(backup.conta, it.name) !in arquivos }.forEach { check(it.delete()) }
    }
}
