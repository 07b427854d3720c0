/*
 * Downloads an update APK into a destination folder. baixarApk checks the manifest URL against the
 * allowed hosts, has an executor stream the bytes into a ".part" file, checks the size, and then
 * moves the file to its final ".apk" name. Each outcome becomes a ResultadoDownloadApk: Sucesso;
 * BloqueadoSeguranca for policy refusals such as a rejected URL, a redirect or an oversized file;
 * or ErroRecuperavel for I/O and other failures. Cancellation is rethrown after the partial file
 * is removed. The default executor uses HttpURLConnection without following redirects and reports
 * progress after each written chunk.
 */
package com.drasavo.gestao.atualizacao

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The executor can be injected; without one, the private HTTPS implementation below is used.
 */
class AtualizacaoDownloader(
    private val diretorioDestino: File,
    private val hostsAutorizados: Set<String>,
    private val executor: ExecutorFluxoDownload = ExecutorHttpsDownloadPadrao()
) {

    companion object {
        /**
         * Anything under 1 KiB counts as an incomplete or invalid download.
         */
        private const val TAMANHO_MINIMO_APK_BYTES = 1024L
        /**
         * 120 MiB, which is 125,829,120 bytes; it is checked against Content-Length and again
         * while streaming.
         */
        private const val TAMANHO_MAXIMO_APK_BYTES = 120L * 1024L * 1024L
    }

    suspend fun baixarApk(
        manifesto: ManifestoAtualizacaoDto,
        aoProgresso: (bytesBaixados: Long, bytesTotais: Long?) -> Unit = { _, _ -> }
    ): ResultadoDownloadApk = withContext(Dispatchers.IO) {
        // A non-null result is a refusal message, and it is returned before any file is touched.
        val bloqueio = AtualizacaoRepository.validarUrlHttpsAutorizada(
            manifesto.apkUrl,
            hostsAutorizados,
            exigirSufixoApk = true
        )
        if (bloqueio != null) {
            return@withContext ResultadoDownloadApk.BloqueadoSeguranca(bloqueio)
        }

        if (!diretorioDestino.exists() && !diretorioDestino.mkdirs()) {
            return@withContext ResultadoDownloadApk.ErroRecuperavel(
                "Não foi possível preparar a pasta temporária para a atualização."
            )
        }

        // Names depend only on versionCode, so versionCode 42 writes "vepc-gestao-v42.apk.part"
        // and then replaces any existing "vepc-gestao-v42.apk".
        val nomeBase = "vepc-gestao-v${manifesto.versionCode}"
        val arquivoParcial = File(diretorioDestino, "$nomeBase.apk.part")
        val arquivoFinal = File(diretorioDestino, "$nomeBase.apk")

        // Removes a leftover partial file from an interrupted earlier attempt.
        if (arquivoParcial.exists()) {
            arquivoParcial.delete()
        }

        try {
            val bytesBaixados = executor.baixarParaArquivo(
                urlApk = manifesto.apkUrl,
                hostsAutorizados = hostsAutorizados,
                destinoParcial = arquivoParcial,
                aoProgresso = aoProgresso
            )

            // For example, a 512-byte body ends here as a recoverable error, and the partial file
            // is discarded.
            if (bytesBaixados < TAMANHO_MINIMO_APK_BYTES) {
                arquivoParcial.delete()
                return@withContext ResultadoDownloadApk.ErroRecuperavel(
                    "Download incompleto ou arquivo inválido recebido ($bytesBaixados bytes)."
                )
            }

            if (arquivoFinal.exists()) {
                arquivoFinal.delete()
            }

            // renameTo can fail, for example across file systems, so the code falls back to
            // copying and then deleting the partial file.
            if (!arquivoParcial.renameTo(arquivoFinal)) {
                arquivoParcial.copyTo(arquivoFinal, overwrite = true)
                arquivoParcial.delete()
            }

            ResultadoDownloadApk.Sucesso(
                arquivoApk = arquivoFinal,
                bytesBaixados = bytesBaixados
            )
        } catch (error: CancellationException) {
            arquivoParcial.delete()
            throw error
        } catch (error: SecurityException) {
            arquivoParcial.delete()
            ResultadoDownloadApk.BloqueadoSeguranca(
                error.message ?: "Download bloqueado por política de segurança."
            )
        } catch (error: IOException) {
            arquivoParcial.delete()
            // Host, connect and timeout failures get one fixed offline message; any other
            // IOException keeps its own non-blank message, such as the HTTP 404 text below.
            val mensagemConexao = when (error) {
                is UnknownHostException,
                is ConnectException,
                is SocketTimeoutException -> {
                    "Sem conexão com a internet durante o download. Verifique a rede e tente novamente."
                }
                else -> {
                    error.message?.takeIf { it.isNotBlank() }
                        ?: "Falha de conexão durante o download. Verifique a internet e tente novamente."
                }
            }
            ResultadoDownloadApk.ErroRecuperavel(mensagemConexao)
        } catch (error: Exception) {
            arquivoParcial.delete()
            ResultadoDownloadApk.ErroRecuperavel(
                "Não foi possível concluir o download da atualização. Tente novamente."
            )
        }
    }

    private class ExecutorHttpsDownloadPadrao : ExecutorFluxoDownload {
        override suspend fun baixarParaArquivo(
            urlApk: String,
            hostsAutorizados: Set<String>,
            destinoParcial: File,
            aoProgresso: (bytesBaixados: Long, bytesTotais: Long?) -> Unit
        ): Long {
            val conexao = (URL(urlApk).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Redirects are not followed, so a Location header cannot send the download to
                // another host; any 3xx status is refused just below.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
                useCaches = false
                setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream")
                setRequestProperty("Cache-Control", "no-store")
            }

            try {
                // Reading responseCode sends the request and waits for the status line.
                val status = conexao.responseCode

                // Seguranca explicita: nao seguimos redirecionamentos automaticamente.
                if (status in 300..399) {
                    // Only the first 60 characters of the Location header go into the message.
                    val local = conexao.getHeaderField("Location").orEmpty()
                    throw SecurityException(
                        "Redirecionamento HTTP ($status) bloqueado durante o download (${local.take(60)})."
                    )
                }

                when {
                    // Checks run in order: 404, then 5xx, then any other non-2xx status; a 403,
                    // for example, gets the generic message.
                    status == HttpURLConnection.HTTP_NOT_FOUND -> {
                        throw IOException("O pacote APK da atualização não foi encontrado no servidor (HTTP 404).")
                    }
                    status in 500..599 -> {
                        throw IOException("Servidor de download temporariamente indisponível (HTTP $status). Tente novamente mais tarde.")
                    }
                    status !in 200..299 -> {
                        throw IOException("Não foi possível baixar o pacote de atualização (HTTP $status).")
                    }
                }

                // contentLengthLong is -1 when the length is unknown, and takeIf turns that into
                // null, so the progress callback then receives a null total.
                val tamanhoTotalHeader = conexao.contentLengthLong.takeIf { it > 0L }

                if (tamanhoTotalHeader != null && tamanhoTotalHeader > TAMANHO_MAXIMO_APK_BYTES) {
                    throw SecurityException("Arquivo APK excede o limite de segurança permitido.")
                }

                val stream = conexao.inputStream ?: throw IOException("Fluxo de download vazio.")
                // Both streams are closed by use, even when an exception is thrown partway
                // through.
                stream.use { inputStream ->
                    destinoParcial.outputStream().use { saida ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesLidosTotal = 0L

                        while (true) {
                            // Checks for cancellation before each read, so a cancelled coroutine
                            // stops between chunks with a CancellationException.
                            currentCoroutineContext().ensureActive()
                            val lidos = inputStream.read(buffer)
                            if (lidos < 0) break

                            bytesLidosTotal += lidos
                            // The limit is checked before the chunk is written, so the partial
                            // file never grows past the limit.
                            if (bytesLidosTotal > TAMANHO_MAXIMO_APK_BYTES) {
                                throw SecurityException("Download interrompido: tamanho excede o limite de segurança.")
                            }

                            saida.write(buffer, 0, lidos)
                            aoProgresso(bytesLidosTotal, tamanhoTotalHeader)
                        }

                        saida.flush()

                        // A body shorter than the declared length fails, for example 999,000 bytes
                        // received against a Content-Length of 1,000,000.
                        if (tamanhoTotalHeader != null && bytesLidosTotal != tamanhoTotalHeader) {
                            throw IOException(
                                "Download incompleto: recebidos $bytesLidosTotal de $tamanhoTotalHeader bytes. Tente novamente."
                            )
                        }

                        return bytesLidosTotal
                    }
                }
            } finally {
                // The connection is disconnected on every path, including the normal return.
                conexao.disconnect()
            }
        }
    }
}
