package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.drasavo.gestao.util.CurrencyFormatter
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Configuracao da empresa por conta (`vepc_cfg_empresa_<conta>`): dados da empresa e do usuario,
 * frota, usuarios autorizados, notificacoes e fichas complementares das viagens; a logomarca fica
 * em `logos_empresas/logo_<conta>.img` nos arquivos do app. Conteudo ilegivel nunca e
 * sobrescrito (ConfiguracaoLocalProtegida).
 */
object ConfiguracaoEmpresaRepository {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private const val LIMITE_LOGO_BYTES = 5L * 1024 * 1024

    // Capacidade de referencia por veiculo, a mesma que o assistente usa quando a viagem nao tem.
    private const val LUGARES_ONIBUS = 46
    private const val LUGARES_VAN = 16

    private fun prefs(ctx: Context, conta: String): SharedPreferences =
        ctx.getSharedPreferences("vepc_cfg_empresa_$conta", Context.MODE_PRIVATE)

    private fun gravar(prefs: SharedPreferences, chave: String, valor: String, decodificar: (String) -> Any?) {
        ConfiguracaoLocalProtegida.exigirLeituraAntesDeSobrescrever(prefs.getString(chave, null), decodificar)
        check(prefs.edit().putString(chave, valor).commit()) { "Não foi possível salvar a configuração da empresa." }
    }

    private fun <T> lerLista(prefs: SharedPreferences, chave: String, decodificar: (String) -> List<T>): List<T> =
        prefs.getString(chave, null)?.let { ConfiguracaoLocalProtegida.lerListaExistenteSemElevar(it, decodificar) }.orEmpty()

    // ---- Dados da empresa e do usuario ----

    fun obterDadosEmpresa(ctx: Context, conta: String): DadosEmpresaConfig =
        prefs(ctx, conta).getString("dados_empresa_json", null)
            ?.let { runCatching { json.decodeFromString(DadosEmpresaConfig.serializer(), it) }.getOrNull() }
            ?: DadosEmpresaConfig()

    fun salvarDadosEmpresa(ctx: Context, conta: String, dados: DadosEmpresaConfig) {
        gravar(prefs(ctx, conta), "dados_empresa_json", json.encodeToString(DadosEmpresaConfig.serializer(), dados)) {
            json.decodeFromString(DadosEmpresaConfig.serializer(), it)
        }
    }

    fun controlarDisponibilidade(ctx: Context, conta: String): Boolean =
        obterDadosEmpresa(ctx, conta).controlarDisponibilidadeVeiculo

    fun ehEmpresaMelTur(conta: String, nomeEmpresa: String): Boolean {
        val nome = nomeEmpresa.lowercase(Locale.ROOT)
        val id = conta.lowercase(Locale.ROOT)
        return nome.contains("mel tur") || nome.contains("meltur") || id.contains("mel-tur") || id.contains("meltur")
    }

    /** A base oficial so aparece para a empresa Mel Tur autenticada e ja confirmada. */
    fun podeExibirImportacaoOficialMelTur(emailAutenticado: String, nomeEmpresa: String, empresaProtegidaConfirmada: Boolean): Boolean =
        empresaProtegidaConfirmada && emailAutenticado.isNotBlank() && ehEmpresaMelTur("", nomeEmpresa)

    // ---- Logomarca ----

    private fun arquivoLogo(ctx: Context, conta: String): File = File(ctx.filesDir, "logos_empresas/logo_$conta.img")

    fun obterArquivoLogo(ctx: Context, conta: String): File? = arquivoLogo(ctx, conta).takeIf { it.isFile }

    /** Copia a imagem escolhida (ate 5 MB) para os arquivos do app; null quando nada foi salvo. */
    fun salvarLogoEmpresaFromUri(ctx: Context, conta: String, uri: Uri): File? = runCatching {
        val destino = arquivoLogo(ctx, conta)
        destino.parentFile?.mkdirs()
        val temporario = File(destino.parentFile, destino.name + ".tmp")
        val entrada = ctx.contentResolver.openInputStream(uri) ?: return null
        val bytes = entrada.use { it.readNBytes((LIMITE_LOGO_BYTES + 1).toInt()) }
        if (bytes.isEmpty() || bytes.size > LIMITE_LOGO_BYTES) return null
        temporario.writeBytes(bytes)
        check(temporario.renameTo(destino) || (destino.delete() && temporario.renameTo(destino)))
        salvarDadosEmpresa(ctx, conta, obterDadosEmpresa(ctx, conta).copy(caminhoLogoLocal = destino.absolutePath))
        destino
    }.getOrNull()

    /** Apaga a logomarca e devolve os dados ja salvos sem ela. */
    fun removerLogo(ctx: Context, conta: String): DadosEmpresaConfig {
        arquivoLogo(ctx, conta).delete()
        val atualizado = obterDadosEmpresa(ctx, conta).copy(caminhoLogoLocal = null)
        salvarDadosEmpresa(ctx, conta, atualizado)
        return atualizado
    }

    // ---- Frota, usuarios e notificacoes ----

    fun listarFrota(ctx: Context, conta: String): List<VeiculoFrotaItem> =
        lerLista(prefs(ctx, conta), "frota_json") { json.decodeFromString(ListSerializer(VeiculoFrotaItem.serializer()), it) }

    fun salvarFrota(ctx: Context, conta: String, frota: List<VeiculoFrotaItem>) {
        val serializer = ListSerializer(VeiculoFrotaItem.serializer())
        gravar(prefs(ctx, conta), "frota_json", json.encodeToString(serializer, frota)) { json.decodeFromString(serializer, it) }
    }

    /** Usuarios guardados na conta; o proprietario autenticado entra primeiro quando ainda nao esta. */
    fun listarUsuariosAutorizados(ctx: Context, conta: String, emailAutenticado: String, nomeProprietario: String): List<UsuarioAutorizadoItem> {
        val salvos = lerLista(prefs(ctx, conta), "usuarios_autorizados_json") {
            json.decodeFromString(ListSerializer(UsuarioAutorizadoItem.serializer()), it)
        }
        if (emailAutenticado.isBlank() || salvos.any { it.email.equals(emailAutenticado, ignoreCase = true) }) return salvos
        val proprietario = UsuarioAutorizadoItem(
            id = "proprietario", nome = nomeProprietario, email = emailAutenticado, papel = "Proprietário",
            permissoesResumo = "Acesso completo à agenda, financeiro e configurações", podeEditarViagensConfirmadas = true
        )
        return listOf(proprietario) + salvos
    }

    fun listarNotificacoes(ctx: Context, conta: String): List<NotificacaoOperacionalItem> =
        lerLista(prefs(ctx, conta), "notificacoes_json") {
            json.decodeFromString(ListSerializer(NotificacaoOperacionalItem.serializer()), it)
        }

    // ---- Ficha complementar da viagem ----

    /** Ficha gravada da viagem; conteudo ilegivel ou de outra viagem lanca. */
    fun obterFichaComplementar(ctx: Context, conta: String, viagemId: String): FichaComplementarViagem? =
        prefs(ctx, conta).getString("ficha_viagem_$viagemId", null)
            ?.let { json.decodeFromString(FichaComplementarViagem.serializer(), it) }
            ?.also { require(it.viagemId == viagemId) }

    fun salvarFichaComplementar(ctx: Context, conta: String, ficha: FichaComplementarViagem) {
        gravar(prefs(ctx, conta), "ficha_viagem_${ficha.viagemId}", json.encodeToString(FichaComplementarViagem.serializer(), ficha)) {
            json.decodeFromString(FichaComplementarViagem.serializer(), it)
        }
    }

    // ---- Capacidade e alocacao de veiculos ----

    /** Lugares do tipo de veiculo vezes a quantidade; null quando o tipo nao e conhecido. */
    fun calcularCapacidadeLugares(veiculoCodigo: String, quantidadeVeiculos: Int, descricaoVeiculosCustom: String): Int? {
        val tipo = veiculoCodigo.lowercase(Locale.ROOT).ifBlank { descricaoVeiculosCustom.lowercase(Locale.ROOT) }
        val porVeiculo = when {
            tipo.contains("ambos") -> LUGARES_ONIBUS + LUGARES_VAN
            tipo.contains("onibus") || tipo.contains("ônibus") -> LUGARES_ONIBUS
            tipo.contains("van") -> LUGARES_VAN
            else -> return null
        }
        return porVeiculo * quantidadeVeiculos.coerceAtLeast(1)
    }

    /** Aviso quando os passageiros excedem os lugares; null quando nao ha o que avisar. */
    fun validarCapacidadePassageiros(
        veiculoCodigo: String,
        quantidadePassageiros: Int?,
        quantidadeVeiculos: Int,
        descricaoVeiculosCustom: String
    ): String? {
        val passageiros = quantidadePassageiros?.takeIf { it > 0 } ?: return null
        val capacidade = calcularCapacidadeLugares(veiculoCodigo, quantidadeVeiculos, descricaoVeiculosCustom) ?: return null
        if (passageiros <= capacidade) return null
        return "Atenção: $passageiros passageiros excedem os $capacidade lugares previstos " +
            "(${formatarContagem(quantidadeVeiculos.coerceAtLeast(1), "veículo", "veículos")}). Revise a frota ou acrescente veículos."
    }

    /** Sem apoio de parceiro, a quantidade nao pode passar dos veiculos proprios ativos cadastrados. */
    fun validarAlocacaoVeiculos(
        ctx: Context,
        conta: String,
        descricaoVeiculosCustom: String,
        quantidadeVeiculos: Int,
        usaVeiculoParceiro: Boolean
    ): String? {
        if (usaVeiculoParceiro) return null
        val proprios = listarFrota(ctx, conta).count { it.ativo && it.proprio }
        if (proprios in 1 until quantidadeVeiculos) {
            return "A frota própria tem ${formatarContagem(proprios, "veículo ativo", "veículos ativos")}. Marque o apoio de parceiro ou reduza a quantidade."
        }
        return null
    }

    // ---- Datas, contagens e moeda ----

    fun hoje(): LocalDate = LocalDate.now()

    /** Dias de hoje ate a data ISO da viagem (negativo se ja passou); null se a data nao for valida. */
    fun diasParaViagem(dataSaida: String): Long? =
        runCatching { ChronoUnit.DAYS.between(hoje(), LocalDate.parse(dataSaida)) }.getOrNull()

    fun formatarDiasParaViagem(dias: Long?): String = when {
        dias == null -> "data não informada"
        dias == 0L -> "hoje"
        dias == 1L -> "amanhã"
        dias > 1L -> "em $dias dias"
        dias == -1L -> "ontem"
        else -> "há ${-dias} dias"
    }

    fun formatarMoeda(centavos: Long): String = CurrencyFormatter.formatarCentavos(centavos)

    private fun formatarContagem(n: Int, singular: String, plural: String): String =
        if (n == 1) "1 $singular" else "$n $plural"

    fun formatarContagemViagensHoje(quantidade: Int): String =
        if (quantidade == 0) "Nenhuma viagem hoje" else "Hoje: ${formatarContagem(quantidade, "viagem", "viagens")}"

    fun formatarContagemPendencias(quantidade: Int): String =
        if (quantidade == 0) "Nenhuma pendência" else formatarContagem(quantidade, "pendência", "pendências")

    fun formatarContagemSaidas(quantidade: Int): String =
        if (quantidade == 0) "nenhuma saída" else formatarContagem(quantidade, "saída", "saídas")
}
