/*
 * Result of inspecting an APK: package id, version and nullable certificate SHA-256.
 */
package com.drasavo.gestao.atualizacao

data class MetadadosApkArquivo(
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val certSha256: String?
)
