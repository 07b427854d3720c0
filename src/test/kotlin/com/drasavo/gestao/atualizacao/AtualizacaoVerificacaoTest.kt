/*
 * Checks update verification in two ways. A manifest whose APK URL uses a host outside the allowed
 * set is rejected. An APK file passes only while its SHA-256 equals the manifest's sha256.
 */
package com.drasavo.gestao.atualizacao

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertTrue
import org.junit.Test

class AtualizacaoVerificacaoTest {
    private val hosts = setOf("updates.example")
    /**
     * A fixed 4096-byte payload; hash is its lowercase hex SHA-256, the form that the manifest's
     * sha256 field carries.
     */
    private val bytes = ByteArray(4096) { (it % 251).toByte() }
    private val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Only the URL host and the hash vary. All other fields match the installed app, which is one
     * version older.
     */
    private fun manifestoJson(host: String, sha: String) = """
        {"schemaVersion":1,"channel":"comercial","applicationId":"com.drasavo.gestao","versionCode":155,
         "versionName":"0.10.11","minSupportedVersionCode":1,"minSdk":26,
         "apkUrl":"https://$host/apk/vepc.apk","sha256":"$sha"}
    """.trimIndent()

    @Test
    fun manifestoComHostNaoAutorizadoEhRecusado() {
        val r = AtualizacaoRepository(hosts).decodificarEValidarJson(manifestoJson("outro.example", hash))
        assertTrue(r is ResultadoBuscaManifesto.ManifestoInvalido)
    }

    @Test
    fun pacoteComHashDiferenteDoManifestoEhReprovado() {
        val arquivo = File.createTempFile("vepc", ".apk").apply { writeBytes(bytes) }
        val manifesto = (AtualizacaoRepository(hosts).decodificarEValidarJson(manifestoJson("updates.example", hash))
            as ResultadoBuscaManifesto.Sucesso).manifesto
        val app = ConfiguracaoAppInstalado("com.drasavo.gestao", 154, "0.10.10", 34, "comercial")
        val inspetor = object : InspetorPacoteApk {
            // The inspector stub reports metadata matching the manifest, so the package checks do
            // not depend on reading a real APK.
            override fun inspecionarArquivoApk(arquivoApk: File) = MetadadosApkArquivo("com.drasavo.gestao", 155, "0.10.11", null)
        }
        assertTrue(AtualizacaoVerifier.verificarArquivoApkCompleto(arquivo, manifesto, app, inspetor) is ResultadoVerificacaoApk.Aprovado)
        // Appending one byte changes the file's hash while everything else stays the same. The
        // second result therefore comes only from the hash mismatch.
        arquivo.appendBytes(byteArrayOf(1))
        assertTrue(AtualizacaoVerifier.verificarArquivoApkCompleto(arquivo, manifesto, app, inspetor) is ResultadoVerificacaoApk.ReprovadoIncompativel)
    }
}
