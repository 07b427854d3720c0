package com.drasavo.gestao.atualizacao

import android.content.Context
import android.os.Build
import com.drasavo.gestao.BuildConfig
import java.io.File

/** Pasta de cache onde os pacotes baixados ficam (a mesma que res/xml/file_paths expõe ao instalador). */
fun pastaAtualizacoes(context: Context): File = File(context.cacheDir, "atualizacoes")

/** Hosts autorizados do BuildConfig (lista separada por vírgulas). */
fun hostsAtualizacaoAutorizados(): Set<String> =
    BuildConfig.VEPC_UPDATE_ALLOWED_HOSTS.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/** Identidade do aplicativo instalado, lida do BuildConfig e do PackageManager. */
fun configuracaoAppInstalado(context: Context, empresaId: String = ""): ConfiguracaoAppInstalado =
    ConfiguracaoAppInstalado(
        applicationId = BuildConfig.APPLICATION_ID,
        versionCode = BuildConfig.VERSION_CODE,
        versionName = BuildConfig.VERSION_NAME,
        sdkInt = Build.VERSION.SDK_INT,
        canal = BuildConfig.VEPC_UPDATE_CHANNEL,
        certSha256Instalado = InspetorPacoteApkAndroid.certificadoInstalado(context),
        instaladoPelaPlayStore = InstaladorPacoteAndroid(context).instaladoPelaGooglePlay(),
        empresaId = empresaId
    )

/** Cria o atualizador do app com o repositório, o downloader e as preferências dos campos VEPC_UPDATE_* do BuildConfig. */
fun criarAtualizacaoManager(context: Context, empresaId: String = ""): AtualizacaoManager {
    val app = context.applicationContext
    val hosts = hostsAtualizacaoAutorizados()
    return AtualizacaoManager(
        appInstalado = configuracaoAppInstalado(app, empresaId),
        repository = AtualizacaoRepository(hosts),
        downloader = AtualizacaoDownloader(pastaAtualizacoes(app), hosts),
        inspetorPacote = InspetorPacoteApkAndroid(app),
        instalador = InstaladorPacoteAndroid(app),
        preferencias = app.getSharedPreferences(AtualizacaoManager.PREFS_ATUALIZADOR, Context.MODE_PRIVATE)
    )
}
