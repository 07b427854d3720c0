package com.drasavo.gestao.data.local

import android.util.AtomicFile
import java.io.File
import kotlinx.serialization.json.Json

/** Diario da operacao de suporte pendente da conta, gravado de forma atomica em um arquivo. */
class DiarioSuporteArquivo(private val arquivo: File) : DiarioOperacaoSuporte {
    private val atomico = AtomicFile(arquivo)

    override fun ler(): EstadoOperacaoSuporte? {
        if (!arquivo.exists() && !File(arquivo.path + ".bak").exists()) return null
        return json.decodeFromString(EstadoOperacaoSuporte.serializer(), atomico.readFully().decodeToString())
    }

    override fun gravar(estado: EstadoOperacaoSuporte) {
        check(arquivo.parentFile!!.mkdirs() || arquivo.parentFile!!.isDirectory)
        val saida = atomico.startWrite()
        try {
            saida.write(json.encodeToString(EstadoOperacaoSuporte.serializer(), estado).toByteArray())
            atomico.finishWrite(saida)
        } catch (e: Exception) {
            atomico.failWrite(saida)
            throw e
        }
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; classDiscriminator = "t"; explicitNulls = false }

        fun caminho(dir: File, conta: String): File = File(dir, BackupNegocio.caminhoSuporte(conta))
    }
}
