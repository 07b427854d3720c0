/*
 * Installed app snapshot: package, version, SDK and channel, with defaulted certificate, Play
 * Store, company and device fields.
 */
package com.drasavo.gestao.atualizacao

data class ConfiguracaoAppInstalado(
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val sdkInt: Int,
    val canal: String,
    val certSha256Instalado: String? = null,
    val instaladoPelaPlayStore: Boolean = false,
    val empresaId: String = "",
    val identificadorDispositivo: String? = null
)
