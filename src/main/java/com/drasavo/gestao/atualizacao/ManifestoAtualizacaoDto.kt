/*
 * Holds an update manifest decoded with kotlinx.serialization: the target version and its
 * minimums, the APK location and SHA-256, and optional signing and rollout fields.
 */
package com.drasavo.gestao.atualizacao

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding; the others fall back to their
 * defaults, such as a rollout percentage of 100 and empty company lists.
 */
@Serializable
data class ManifestoAtualizacaoDto(
    val schemaVersion: Int,
    val channel: String,
    val applicationId: String,

    val versionCode: Int,
    val versionName: String,
    val minSupportedVersionCode: Int,
    val minSdk: Int,

    val apkUrl: String,
    val sha256: String,

    val releaseNotes: List<String> = emptyList(),
    val mandatory: Boolean = false,

    /** SHA-256 do certificado de assinatura do app de destino. */
    val signingCertSha256: String? = null,
    val manifestHmacSha256: String? = null,
    val dataPublicacao: String? = null,

    val percentualLiberacao: Int = 100,
    val empresasPermitidas: List<String> = emptyList(),
    val empresasBloqueadas: List<String> = emptyList(),
    val statusVersao: String = "ATIVA"
)
