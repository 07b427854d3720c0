/*
 * Describes an app update: package, versions, mandatory flag, APK URL, and SHA-256 digests of the
 * APK and signing certificate.
 */
package com.drasavo.gestao.security

data class ManifestoAtualizacaoComercial(
    val schemaVersion: Int,
    val channel: String,
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int,
    val mandatory: Boolean,
    val apkUrl: String,
    val sha256: String,
    val signingCertSha256: String,
    val releaseNotes: String = ""
)
