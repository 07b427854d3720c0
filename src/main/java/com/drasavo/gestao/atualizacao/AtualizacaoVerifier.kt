package com.drasavo.gestao.atualizacao

import com.drasavo.gestao.security.VersionCheckManager
import java.io.File

/**
 * Verificação do pacote baixado: SHA-256 do arquivo contra o manifesto e identidade do pacote
 * (applicationId, versionCode e certificado de assinatura) lida pelo [InspetorPacoteApk].
 */
object AtualizacaoVerifier {

    fun verificarArquivoApkCompleto(
        arquivo: File,
        manifesto: ManifestoAtualizacaoDto,
        appInstalado: ConfiguracaoAppInstalado,
        inspetor: InspetorPacoteApk
    ): ResultadoVerificacaoApk {
        val integro = runCatching { VersionCheckManager.validarIntegridadeApk(arquivo, manifesto.sha256) }.getOrDefault(false)
        if (!integro) {
            return ResultadoVerificacaoApk.ReprovadoIncompativel(
                "Falha de integridade: o SHA-256 do pacote baixado não confere com o manifesto."
            )
        }
        val metadados = runCatching { inspetor.inspecionarArquivoApk(arquivo) }.getOrNull()
            ?: return ResultadoVerificacaoApk.ReprovadoIncompativel(
                "Não foi possível ler os dados do pacote baixado."
            )
        if (metadados.applicationId.trim() != manifesto.applicationId.trim() ||
            metadados.applicationId.trim() != appInstalado.applicationId.trim()
        ) {
            return ResultadoVerificacaoApk.ReprovadoIncompativel(
                "Pacote incompatível (${metadados.applicationId}). Este aplicativo é ${appInstalado.applicationId}."
            )
        }
        if (metadados.versionCode != manifesto.versionCode) {
            return ResultadoVerificacaoApk.ReprovadoIncompativel(
                "Versão do pacote (${metadados.versionCode}) diverge do manifesto (${manifesto.versionCode})."
            )
        }
        val certPacote = metadados.certSha256?.trim()?.lowercase()
        val certEsperados = listOfNotNull(manifesto.signingCertSha256, appInstalado.certSha256Instalado)
            .map { it.trim().lowercase() }
        if (certEsperados.any { it != certPacote }) {
            return ResultadoVerificacaoApk.ReprovadoIncompativel(
                "Assinatura digital do pacote não confere com o certificado do aplicativo."
            )
        }
        return ResultadoVerificacaoApk.Aprovado(sha256Calculado = manifesto.sha256.trim().lowercase(), metadados = metadados)
    }
}
