package com.drasavo.gestao.atualizacao

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/**
 * Lê do próprio Android (PackageManager) o pacote, a versão e o certificado de assinatura de um APK
 * baixado, sem instalá-lo. Um arquivo que o sistema não reconhece como APK não gera metadados.
 */
class InspetorPacoteApkAndroid(private val context: Context) : InspetorPacoteApk {

    override fun inspecionarArquivoApk(arquivoApk: File): MetadadosApkArquivo? {
        val info = context.packageManager.getPackageArchiveInfo(arquivoApk.absolutePath, flagsAssinatura())
            ?: return null
        return MetadadosApkArquivo(
            applicationId = info.packageName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt()
            else @Suppress("DEPRECATION") info.versionCode,
            versionName = info.versionName.orEmpty(),
            certSha256 = certificadoSha256(info)
        )
    }

    companion object {
        private fun flagsAssinatura(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        /** SHA-256 (hex minúsculo) do primeiro certificado de assinatura; null quando não há assinatura. */
        fun certificadoSha256(info: PackageInfo): String? {
            val assinaturas: Array<Signature>? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
                else @Suppress("DEPRECATION") info.signatures
            val primeira = assinaturas?.firstOrNull() ?: return null
            return MessageDigest.getInstance("SHA-256").digest(primeira.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

        /** Certificado do aplicativo instalado, para comparar com o do pacote baixado. */
        fun certificadoInstalado(context: Context): String? = runCatching {
            certificadoSha256(context.packageManager.getPackageInfo(context.packageName, flagsAssinatura()))
        }.getOrNull()
    }
}
