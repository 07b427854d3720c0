package com.drasavo.gestao.atualizacao

import android.content.SharedPreferences
import java.io.File

/**
 * Orquestrador central do atualizador Android.
 * Gerencia estados, chama download, verificação e solicitações de instalação oficial.
 * Centraliza persistência em SharedPreferences e o histórico local de erros (FIFO de 50).
 */
class AtualizacaoManager(
    private val appInstalado: ConfiguracaoAppInstalado,
    private val repository: AtualizacaoRepository,
    private val downloader: AtualizacaoDownloader,
    private val inspetorPacote: InspetorPacoteApk,
    private val instalador: InstaladorPacotePorta,
    private val preferencias: android.content.SharedPreferences? = null
) {
    companion object {
        const val PREFS_ATUALIZADOR = "vepc_atualizador_prefs"
        const val KEY_VERSAO_ADIADA = "versao_adiada_version_code"
        const val KEY_ULTIMA_CONSULTA_MS = "ultima_consulta_epoch_ms"
    }

    /**
     * Only the error history is synchronized. State writes from concurrent checks or downloads are
     * not serialized.
     */
    var estadoAtual: EstadoAtualizacao = EstadoAtualizacao.SemAtualizacao()
        private set

    // Histórico cronológico FIFO em memória (mantém no máximo 50 entradas)
    private val _historicoErros = mutableListOf<RegistroErroAtualizacao>()
    /**
     * Returns a copy taken under the lock, so callers can iterate while registrarErro keeps
     * appending.
     */
    val historicoErros: List<RegistroErroAtualizacao> @Synchronized get() = _historicoErros.toList()

    /**
     * Registra um erro no histórico, descartando o registro mais antigo quando já há 50 entradas.
     */
    @Synchronized
    fun registrarErro(tipo: TipoErroAtualizacao, detalhe: String, versionCode: Int?) {
        // Using >= keeps the list at 50 entries at most. When full, the oldest entry is dropped
        // before adding, so the 51st error evicts the first.
        if (_historicoErros.size >= 50) {
            _historicoErros.removeAt(0)
        }
        _historicoErros.add(
            RegistroErroAtualizacao(
                tipo = tipo,
                detalhe = detalhe,
                versionCodeTentado = versionCode
            )
        )
    }

    /**
     * Check order matters. Play Store, version status, package and channel rejections come before
     * the company and rollout filters. Those filters return SemAtualizacao without logging, so
     * devices outside a rollout never see an SDK or version-gap message. Downgrade is checked
     * before equality.
     */
    fun avaliarManifesto(manifesto: ManifestoAtualizacaoDto): EstadoAtualizacao {
        // 1. Bloqueio de Google Play (Prioridade Rígida)
        if (appInstalado.instaladoPelaPlayStore) {
            val msg = "Instalação gerenciada pela Google Play. Atualizações diretas por APK estão desativadas para este canal."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 2. Status global da versão (REVERTIDA ou PAUSADA)
        if (manifesto.statusVersao.equals("REVERTIDA", ignoreCase = true)) {
            val msg = "Esta versão (${manifesto.versionName}) foi revertida pela administração por motivo de segurança."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }
        if (manifesto.statusVersao.equals("PAUSADA", ignoreCase = true)) {
            val msg = "A distribuição da versão ${manifesto.versionName} está temporariamente pausada."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 3. Identificação do Pacote (applicationId)
        if (manifesto.applicationId.trim() != appInstalado.applicationId.trim()) {
            val msg = "Pacote incompatível (${manifesto.applicationId}). Este aplicativo é ${appInstalado.applicationId}."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 4. Distribuição do Canal
        if (!manifesto.channel.trim().equals(appInstalado.canal.trim(), ignoreCase = true)) {
            val msg = "Canal incorreto (${manifesto.channel}). Este aparelho utiliza o canal '${appInstalado.canal}'."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // Lógica de Rollout lógico baseado em Empresas
        val empresaAtual = appInstalado.empresaId.trim().lowercase()

        // Se a empresa estiver na lista de bloqueados -> App OK (versão oficial / sem atualização)
        if (manifesto.empresasBloqueadas.map { it.lowercase() }.contains(empresaAtual)) {
            return EstadoAtualizacao.SemAtualizacao("O aplicativo já está na versão mais recente disponível para sua empresa.")
        }

        // Se houver whitelist preenchida e a empresa NÃO estiver nela -> App OK (versão oficial / fora do grupo)
        if (manifesto.empresasPermitidas.isNotEmpty()) {
            // An empty allow list means no company restriction. Only a non-empty list excludes
            // companies that are absent from it.
            val isPermitida = manifesto.empresasPermitidas.map { it.lowercase() }.contains(empresaAtual)
            if (!isPermitida) {
                return EstadoAtualizacao.SemAtualizacao("O aplicativo já está na versão mais recente disponível para sua empresa.")
            }
        }

        // Rollout Percentual de Liberação Gradual
        val chaveRollout = appInstalado.identificadorDispositivo ?: empresaAtual
        // Without a device identifier the company id becomes the rollout key, so every device of
        // that company shares one key. Eligibility is computed from this key, the version code and
        // the release percentage.
        val isLiberadoRollout = AdministracaoVersoesHelper.calcularElegibilidadeRollout(
            chaveRollout,
            manifesto.versionCode,
            manifesto.percentualLiberacao
        )
        if (!isLiberadoRollout) {
            // Aparelho fora do grupo de liberação gradual
            return EstadoAtualizacao.SemAtualizacao("O aplicativo já está na versão mais recente disponível para o seu grupo de liberação.")
        }

        // 5. Validação de requisito de SDK (SO)
        if (appInstalado.sdkInt < manifesto.minSdk) {
            val msg = "Esta versão requer Android com nível de API ${manifesto.minSdk} ou superior."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 6. Validação de Lacunas de Atualizações Acumuladas
        if (appInstalado.versionCode < manifesto.minSupportedVersionCode) {
            val msg = "Sua versão atual (${appInstalado.versionCode}) requer uma atualização intermediária antes da versão ${manifesto.versionName}."
            registrarErro(TipoErroAtualizacao.PACOTE_INCOMPATIVEL, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 7. Bloqueio Rígido e Obrigatório de Downgrade
        if (manifesto.versionCode < appInstalado.versionCode) {
            val msg = "Downgrade bloqueado: a versão remota (${manifesto.versionName} / cód. ${manifesto.versionCode}) é anterior à instalada (${appInstalado.versionName} / cód. ${appInstalado.versionCode})."
            registrarErro(TipoErroAtualizacao.DOWNGRADE_BLOQUEADO, msg, manifesto.versionCode)
            return EstadoAtualizacao.AtualizacaoIncompativel(msg)
        }

        // 8. Verificar atualizações desnecessárias / idênticas
        if (manifesto.versionCode == appInstalado.versionCode) {
            return EstadoAtualizacao.SemAtualizacao(
                mensagemUsuario = "O aplicativo já está atualizado na versão ${appInstalado.versionName} (código ${appInstalado.versionCode})."
            )
        }

        // Se passou por todos, a atualização oficial está disponível
        return EstadoAtualizacao.AtualizacaoDisponivel(manifesto)
    }

    /**
     * Registra uma postergação (ignorar) de atualização por parte do usuário.
     * Atualizações obrigatórias não podem ser adiadas.
     */
    fun adiarAtualizacao(versionCode: Int, obrigatoria: Boolean = false) {
        // Throws before touching preferences, so a mandatory update is never recorded as
        // postponed. The flag comes from the caller.
        if (obrigatoria) {
            throw IllegalStateException("Atualizações obrigatórias não podem ser adiadas.")
        }
        // Only one postponed version is stored, and postponing another overwrites it. With null
        // preferences nothing is persisted, but the state still changes.
        preferencias?.edit()?.putInt(KEY_VERSAO_ADIADA, versionCode)?.commit()
        estadoAtual = EstadoAtualizacao.SemAtualizacao("Atualização adiada. Você pode verificar novamente em Mais opções → Sobre o aplicativo.")
    }

    /**
     * Verifica se um versionCode específico foi adiado.
     */
    fun versaoFoiAdiada(versionCode: Int): Boolean {
        // With null preferences the comparison is against null, so this always returns false.
        return preferencias?.getInt(KEY_VERSAO_ADIADA, -1) == versionCode
    }

    /**
     * Rotina pós-atualização: limpa o registro de versão adiada já atingida
     * e remove arquivos temporários de download da pasta de cache informada.
     */
    fun executarRotinaPosAtualizacao(pastaCache: File? = null) {
        // Se a versão instalada já atingiu ou superou a versão adiada, limpar o registro adiado
        val versaoAdiada = preferencias?.getInt(KEY_VERSAO_ADIADA, -1) ?: -1
        // The record is cleared once the installed code reaches the postponed one. For example,
        // postponed 42 with installed 42 clears it, while installed 41 keeps it.
        if (versaoAdiada != -1 && appInstalado.versionCode >= versaoAdiada) {
            preferencias?.edit()?.remove(KEY_VERSAO_ADIADA)?.commit()
        }

        // Limpeza protegida de arquivos temporários antigos (.apk ou .part) se caches forem passados
        pastaCache?.let { pasta ->
            runCatching {
                // Failures are swallowed by runCatching and delete results are ignored. Only the
                // top level is scanned, with case-sensitive .apk and .part suffixes.
                if (pasta.exists() && pasta.isDirectory) {
                    pasta.listFiles()?.forEach { arquivo ->
                        if (arquivo.name.endsWith(".apk") || arquivo.name.endsWith(".part")) {
                            arquivo.delete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispara a busca remota por novas versões e atualiza o estado central.
     * Caso o modo de verificação em background (silencioso) seja ativado,
     * falhas de rede e manifestos inválidos são engolidos para não atrapalhar o uso, enquanto
     * inconsistências severas e obsoletismos por canal continuam propagadas.
     */
    suspend fun verificarAtualizacao(
        urlManifesto: String,
        silencioso: Boolean = false,
        urlsFallback: List<String> = emptyList(),
        aoMudarEstado: (EstadoAtualizacao) -> Unit = {}
    ): EstadoAtualizacao {
        // In silent mode a blank URL is only logged. estadoAtual stays unchanged and the callback
        // is not called.
        if (urlManifesto.isBlank()) {
            if (silencioso) {
                registrarErro(TipoErroAtualizacao.SERVIDOR_INDISPONIVEL, "URL do manifesto vazia na verificação silenciosa.", null)
                return estadoAtual
            }
            val msg = "O endereço de atualizações ainda não está configurado. Não foi possível verificar se existe uma versão nova."
            val erro = EstadoAtualizacao.ErroRecuperavel(msg)
            this.estadoAtual = erro
            aoMudarEstado(erro)
            return erro
        }

        // The last-check timestamp is written only on a successful fetch, even when evaluation
        // then rejects the manifest.
        val resultadoFetch = repository.consultarManifesto(urlManifesto, urlsFallback)
        val novoEstado = when (resultadoFetch) {
            is ResultadoBuscaManifesto.Sucesso -> {
                // Registra a consulta bem-sucedida
                preferencias?.edit()?.putLong(
                    KEY_ULTIMA_CONSULTA_MS,
                    System.currentTimeMillis()
                )?.commit()
                avaliarManifesto(resultadoFetch.manifesto)
            }
            is ResultadoBuscaManifesto.ManifestoInvalido -> {
                registrarErro(TipoErroAtualizacao.MANIFESTO_INVALIDO, resultadoFetch.motivo, null)
                // Silent mode hides an invalid manifest as SemAtualizacao, but the error is still
                // recorded in the history.
                if (silencioso) EstadoAtualizacao.SemAtualizacao() else EstadoAtualizacao.AtualizacaoIncompativel(resultadoFetch.motivo)
            }
            is ResultadoBuscaManifesto.ErroRede -> {
                registrarErro(TipoErroAtualizacao.SERVIDOR_INDISPONIVEL, resultadoFetch.mensagem, null)
                if (silencioso) EstadoAtualizacao.SemAtualizacao() else EstadoAtualizacao.ErroRecuperavel(resultadoFetch.mensagem)
            }
        }

        this.estadoAtual = novoEstado
        aoMudarEstado(novoEstado)
        return novoEstado
    }

    /**
     * Realiza o download completo, verificação de integridade e solicitação da instalação nativa Android.
     * Preserva falha controlada.
     */
    suspend fun baixarVerificarESolicitarInstalacao(
        manifesto: ManifestoAtualizacaoDto,
        solicitarInstaladorAoConcluir: Boolean = true,
        aoMudarEstado: (EstadoAtualizacao) -> Unit = {}
    ): EstadoAtualizacao {
        // Re-valida canal, compatibilidade e status administrativo em toda a jornada
        val validacao = avaliarManifesto(manifesto)
        // Every call re-evaluates the manifest, and rejections are logged again, so repeated
        // attempts add repeated history entries.
        if (validacao !is EstadoAtualizacao.AtualizacaoDisponivel) {
            this.estadoAtual = validacao
            aoMudarEstado(validacao)
            return validacao
        }

        // The first progress state has zero bytes, an unknown total and 0 percent, before the
        // downloader reports anything.
        val estadoBaixando = EstadoAtualizacao.Baixando(manifesto, 0L, null, 0)
        this.estadoAtual = estadoBaixando
        aoMudarEstado(estadoBaixando)

        // Percent uses Long arithmetic and is clamped. For example, 512 of 2048 bytes gives 25. A
        // null or zero total yields null, and a byte count above the total still reports 100.
        val resultadoDownload = downloader.baixarApk(
            manifesto = manifesto,
            aoProgresso = { baixados, total ->
                val percentual = if (total != null && total > 0L) ((100L * baixados) / total).toInt().coerceIn(0, 100) else null
                val progresso = EstadoAtualizacao.Baixando(manifesto, baixados, total, percentual)
                this.estadoAtual = progresso
                aoMudarEstado(progresso)
            }
        )

        return when (resultadoDownload) {
            is ResultadoDownloadApk.Sucesso -> {
                val caminhoApk = resultadoDownload.arquivoApk.absolutePath
                val concluido = EstadoAtualizacao.DownloadConcluido(manifesto, caminhoApk)
                this.estadoAtual = concluido
                aoMudarEstado(concluido)
                
                val verificando = EstadoAtualizacao.VerificandoIntegridade(manifesto)
                this.estadoAtual = verificando
                aoMudarEstado(verificando)
                
                val resultadoVerificacao = AtualizacaoVerifier.verificarArquivoApkCompleto(
                    arquivo = resultadoDownload.arquivoApk,
                    manifesto = manifesto,
                    appInstalado = appInstalado,
                    inspetor = inspetorPacote
                )
                
                // Only ReprovadoIncompativel rejects the file. Any other verification result
                // continues to installation. The rejected file is deleted here, unlike in the
                // retry path.
                if (resultadoVerificacao is ResultadoVerificacaoApk.ReprovadoIncompativel) {
                    // Segurança: limpa arquivo adulterado ou ilegítimo
                    resultadoDownload.arquivoApk.delete()
                    val erroIntegridade = EstadoAtualizacao.AtualizacaoIncompativel(resultadoVerificacao.motivo)
                    this.estadoAtual = erroIntegridade
                    aoMudarEstado(erroIntegridade)
                    return erroIntegridade
                }
                
                val verificadoSucesso = EstadoAtualizacao.ProntoParaInstalar(manifesto, resultadoDownload.arquivoApk.absolutePath)
                this.estadoAtual = verificadoSucesso
                aoMudarEstado(verificadoSucesso)

                // Lança o instalador de sistema do Android automaticamente se configurado
                if (solicitarInstaladorAoConcluir) {
                    // The installer result replaces ProntoParaInstalar as the final state, so
                    // callers see both states in sequence.
                    return solicitarInstalacaoDeArquivoVerificado(manifesto, resultadoDownload.arquivoApk, aoMudarEstado)
                }
                
                return verificadoSucesso
            }
            is ResultadoDownloadApk.ErroRecuperavel -> {
                val recuperavel = EstadoAtualizacao.ErroRecuperavel(resultadoDownload.mensagem, manifesto)
                this.estadoAtual = recuperavel
                aoMudarEstado(recuperavel)
                return recuperavel
            }
            is ResultadoDownloadApk.BloqueadoSeguranca -> {
                val incompativel = EstadoAtualizacao.AtualizacaoIncompativel(resultadoDownload.motivo)
                this.estadoAtual = incompativel
                aoMudarEstado(incompativel)
                return incompativel
            }
        }
    }

    /**
     * Re-valida a integridade completa do APK armazenado localmente (para suportar retentativa após a concessão de permissão)
     * e solicita a instalação nativa oficial.
     */
    fun solicitarInstalacaoDeArquivoVerificado(
        manifesto: ManifestoAtualizacaoDto,
        arquivoApk: File,
        aoMudarEstado: (EstadoAtualizacao) -> Unit = {}
    ): EstadoAtualizacao {
        // This is also called directly on retry after the user grants permission. The manifest and
        // file are therefore checked again, since the file may have changed since download.
        val validacao = avaliarManifesto(manifesto)
        if (validacao !is EstadoAtualizacao.AtualizacaoDisponivel) {
            this.estadoAtual = validacao
            aoMudarEstado(validacao)
            return validacao
        }

        // Segurança: verifica novamente o arquivo antes da chamada de instalação do sistema
        val resultadoVerificacao = AtualizacaoVerifier.verificarArquivoApkCompleto(
            arquivo = arquivoApk,
            manifesto = manifesto,
            appInstalado = appInstalado,
            inspetor = inspetorPacote
        )
        
        // A rejected file is not deleted on this path. It stays in the cache.
        if (resultadoVerificacao is ResultadoVerificacaoApk.ReprovadoIncompativel) {
            val bloqueado = EstadoAtualizacao.AtualizacaoIncompativel(resultadoVerificacao.motivo)
            this.estadoAtual = bloqueado
            aoMudarEstado(bloqueado)
            return bloqueado
        }

        val resultadoInstalacao = instalador.abrirInstaladorOficialAndroid(arquivoApk)
        val estadoFinal = when (resultadoInstalacao) {
            is ResultadoSolicitacaoInstalacao.InstaladorAberto -> {
                // This means only that the system installer was opened. It does not mean the
                // installation finished.
                EstadoAtualizacao.InstalacaoSolicitada(manifesto)
            }
            is ResultadoSolicitacaoInstalacao.RequerPermissaoFonteDesconhecida -> {
                // Exibe recuperável permitindo retentativa de instalação após o usuário autorizar.
                // Note que o APK NÃO foi deletado do cache, permitindo a repetição da operação protegida.
                EstadoAtualizacao.ErroRecuperavel(
                    mensagemUsuario = resultadoInstalacao.mensagem,
                    manifesto = manifesto,
                    caminhoArquivoApkVerificado = arquivoApk.absolutePath,
                    requerPermissaoFontesDesconhecidas = true
                )
            }
            is ResultadoSolicitacaoInstalacao.BloqueadoGooglePlay -> {
                // No APK path is kept here, so this state offers no retry.
                EstadoAtualizacao.AtualizacaoIncompativel(resultadoInstalacao.mensagem)
            }
            is ResultadoSolicitacaoInstalacao.FalhaAbrirInstalador -> {
                // The path is kept for retry, but without the permission flag, unlike the
                // unknown-sources case.
                EstadoAtualizacao.ErroRecuperavel(
                    mensagemUsuario = resultadoInstalacao.mensagem,
                    manifesto = manifesto,
                    caminhoArquivoApkVerificado = arquivoApk.absolutePath
                )
            }
        }

        this.estadoAtual = estadoFinal
        aoMudarEstado(estadoFinal)
        return estadoFinal
    }
}
