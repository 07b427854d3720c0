/*
 * Decides, for one authenticated company, which plan resources and system operations a commercial
 * beta subscription grants, from a server contract, candidate dates and state stored in
 * SharedPreferences. avaliarPoliticaInadimplencia is the core. It validates or reloads the cached
 * contract and picks a trusted date through resolverDataConfiavelAvaliacao. It maps days past the
 * due date to a stage: due day, grace days 1 to 5, restricted mode from day 6. From the stage it
 * derives allowed resources, operations and a billing notification. The rights builders,
 * reconciliation, permiteComCompatibilidade and resumoPlanoComercial build on it and finally ask
 * permite, while the trial, chat-limit and reactivation helpers reuse the same constants and audit
 * log. Apart from one shared revision marker, persisted state is keyed by the trimmed company id,
 * and every edit ends in confirmarPersistencia, which throws when the synchronous commit fails.
 */
package com.drasavo.gestao.domain

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Política central dos planos comerciais BETA do VEPC Gestão.
 *
 * Quando o modo comercial estiver desativado e não houver contrato do servidor,
 * a função [permiteComCompatibilidade] retorna liberado para preservar
 * instalações existentes.
 */
object PoliticaPlanosBeta {

    // ─── Parâmetros oficiais do lançamento ───────────────────────────────────
    /** Teste gratuito: 7 dias sem necessidade de cartão de crédito. */
    const val DIAS_TESTE_GRATUITO_SEM_CARTAO: Int = 7
    /**
     * Passed as exigeCartao in the normal trial result built by avaliarPeriodoTesteSeteDias.
     */
    const val EXIGE_CARTAO_NO_TESTE: Boolean = false

    /** Ao final do 5º dia de atraso completo, o Modo Essencial pode ser ativado. */
    const val DIAS_CARENCIA_COMPLETOS: Int = 5
    /**
     * Day of delay at which the restricted stage starts. It is also the delay assumed when a
     * blocking status has no parsable due date, and the countdown target in the day 2 to 4
     * reminders.
     */
    const val DIA_ENTRADA_MODO_ESSENCIAL: Int = 6

    /** Assistente Chat IA possui limite diário de consultas. */
    const val LIMITE_CONSULTAS_IA_DIARIAS_PADRAO: Int = 50
    /**
     * Checked before the daily quota in avaliarUsoChatIa. A message of exactly 500 characters
     * passes; 501 is rejected.
     */
    const val LIMITE_CARACTERES_MENSAGEM_IA: Int = 500

    /**
     * Each prefix is concatenated with the trimmed company id. This gives every company its own
     * date cache, contract cache, notification set, last stage, audit log and processed
     * reactivations.
     */
    private const val KEY_PREFIX_ULTIMA_DATA_SERVIDOR = "vepc_assinatura_ultima_data_srv_"
    private const val KEY_PREFIX_CONTRATO_CACHE = "vepc_assinatura_contrato_srv_"
    private const val KEY_PREFIX_NOTIFICACOES_ENVIADAS = "vepc_assinatura_notificacoes_"
    private const val KEY_PREFIX_ULTIMO_ESTAGIO = "vepc_assinatura_estagio_"
    private const val KEY_PREFIX_AUDITORIA = "vepc_assinatura_auditoria_"
    private const val KEY_PREFIX_REATIVACOES_PROCESSADAS = "vepc_assinatura_reativacoes_"

    /**
     * Ignoring unknown keys lets cached contracts and audit lists decode even when the stored JSON
     * has fields the data classes lack. Other decoding errors are caught by the callers with
     * runCatching.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * Grava um marcador de revisão e confirma a gravação de forma síncrona;
     * lança [FalhaPersistenciaAssinatura] se o commit falhar.
     */
    private fun SharedPreferences.Editor.confirmarPersistencia() {
        // The random marker differs on every call, so each confirmed edit also rewrites this
        // shared key. Call it last in an edit chain, after the values to persist were put.
        putString(
            "vepc_assinatura_durabilidade_revisao",
            UUID.randomUUID().toString()
        )
        // commit() writes synchronously and reports success. A false result aborts the calling
        // operation, and construirDireitosValidadosDoServidor rethrows this exception instead of
        // swallowing it.
        if (!commit()) throw FalhaPersistenciaAssinatura()
    }

    /**
     * Validity rule for a plan and add-on pair, used by permite, the contract builder and local
     * reconciliation.
     */
    fun configuracaoValida(direitos: DireitosBeta): Boolean {
        return when (direitos.plano) {
            // Fixed plans must carry no add-on, so COMPLETO with CHAT, for example, is rejected.
            PlanoBeta.BASICO, PlanoBeta.COMPLETO -> direitos.adicional == AdicionalBeta.NENHUM
            // A custom plan is valid only with an add-on chosen.
            PlanoBeta.PERSONALIZADO -> direitos.adicional != AdicionalBeta.NENHUM
        }
    }

    /**
     * Grants a resource only when every guard passes, in order: rights present and active, both
     * company ids set and equal, and a valid plan and add-on pair. Any failed guard returns false
     * for every resource.
     */
    fun permite(
        direitos: DireitosBeta?,
        empresaAutenticada: String?,
        recurso: RecursoBeta
    ): Boolean {
        if (direitos == null || !direitos.ativo) return false
        // The ids are compared exactly as given, with no trimming; a blank id on either side
        // denies.
        if (empresaAutenticada.isNullOrBlank() || direitos.empresaId.isBlank()) return false
        if (direitos.empresaId != empresaAutenticada) return false
        if (!configuracaoValida(direitos)) return false

        // Resource matrix: AGENDA for every valid plan; FINANCEIRO and CHAT for COMPLETO, or for
        // PERSONALIZADO with the matching add-on. BASICO gets only AGENDA.
        return when (recurso) {
            RecursoBeta.AGENDA -> true
            RecursoBeta.FINANCEIRO -> when (direitos.plano) {
                PlanoBeta.COMPLETO -> true
                PlanoBeta.PERSONALIZADO -> direitos.adicional == AdicionalBeta.FINANCEIRO
                PlanoBeta.BASICO -> false
            }
            RecursoBeta.CHAT -> when (direitos.plano) {
                PlanoBeta.COMPLETO -> true
                PlanoBeta.PERSONALIZADO -> direitos.adicional == AdicionalBeta.CHAT
                PlanoBeta.BASICO -> false
            }
        }
    }

    /**
     * Parses only the first ten characters after trimming, so a value with a time part still
     * yields its date. Blank, shorter or malformed input gives null instead of an exception.
     */
    private fun parseDataIsoSegura(valor: String?): LocalDate? {
        if (valor.isNullOrBlank()) return null
        val recorte = valor.trim().take(10)
        if (recorte.length < 10) return null
        return runCatching { LocalDate.parse(recorte) }.getOrNull()
    }

    /**
     * Returns the date to evaluate with and whether the device clock is behind the trusted
     * reference. The reference never moves back for a company, because the largest known server
     * date is persisted on every call.
     */
    fun resolverDataConfiavelAvaliacao(
        prefs: SharedPreferences?,
        empresaId: String,
        dataServidorIso: String?,
        dataDispositivoLocalIso: String? = null
    ): Pair<LocalDate, Boolean> {
        val empresa = empresaId.trim()
        val dataServidor = parseDataIsoSegura(dataServidorIso)
        // The cached date is read only when prefs exist and the company id is not blank; otherwise
        // no cache takes part.
        val cacheAnterior = prefs?.takeIf { empresa.isNotEmpty() }
            ?.let { parseDataIsoSegura(it.getString(KEY_PREFIX_ULTIMA_DATA_SERVIDOR + empresa, null)) }
        val dataDispositivo = parseDataIsoSegura(dataDispositivoLocalIso)

        // A referência confiável é a maior data entre a do servidor e a última persistida.
        // O relógio local só entra na decisão final quando não houver data do servidor.
        val referenciaConfiavel = when {
            // Example: server day D with cache D+2 gives D+2, since a server date not after the
            // cache leaves the cache as reference.
            dataServidor != null && cacheAnterior != null && dataServidor.isAfter(cacheAnterior) -> dataServidor
            dataServidor != null && cacheAnterior == null -> dataServidor
            cacheAnterior != null -> cacheAnterior
            else -> null
        }

        // Stores the reference before the device date is considered, so a device date is never
        // persisted. A failed commit throws and aborts the evaluation.
        if (prefs != null && empresa.isNotEmpty() && referenciaConfiavel != null) {
            prefs.edit()
                .putString(KEY_PREFIX_ULTIMA_DATA_SERVIDOR + empresa, referenciaConfiavel.toString())
                .confirmarPersistencia()
        }

        // Flagged whenever the device date is before the trusted reference, even when a server
        // date decides the result.
        val retrocessoDetectado = referenciaConfiavel != null &&
            dataDispositivo != null &&
            dataDispositivo.isBefore(referenciaConfiavel)

        // Priority: a parsed server date means the trusted reference; next, a device date later
        // than the cache; next, the cache; next, the device date; last, today in the system
        // default time zone. The device can move the date past the cache but never behind it.
        val finalDate = when {
            // Cannot be null here: with a server date present, the reference is either that date
            // or a later cached one.
            dataServidor != null -> referenciaConfiavel!!
            referenciaConfiavel != null && dataDispositivo != null &&
                dataDispositivo.isAfter(referenciaConfiavel) -> dataDispositivo
            referenciaConfiavel != null -> referenciaConfiavel
            dataDispositivo != null -> dataDispositivo
            else -> LocalDate.now()
        }
        return finalDate to retrocessoDetectado
    }

    /**
     * Builds the billing message for one delay day, or null when payment is confirmed or the delay
     * is negative. It reads and writes no stored state.
     */
    fun construirNotificacaoCobranca(
        empresaId: String,
        vencimentoIso: String,
        dataReferenciaIso: String,
        diasAtraso: Int,
        pagamentoConfirmadoServidor: Boolean
    ): NotificacaoCobrancaAssinatura? {
        if (pagamentoConfirmadoServidor) return null
        if (diasAtraso < 0) return null

        // Grace days left, clamped at zero: delay 2 gives 3, delay 7 gives 0.
        val diasRestantes = (DIAS_CARENCIA_COMPLETOS - diasAtraso).coerceAtLeast(0)
        val (tipo, titulo, mensagem) = when {
            // Day 0 is the due date itself, before any grace day counts.
            diasAtraso == 0 -> Triple(
                TipoNotificacaoCobranca.LEMBRETE_AMIGAVEL_VENCIMENTO,
                "Lembrete amigável de vencimento",
                "Sua assinatura do VEPC Gestão vence hoje ($vencimentoIso). Se o pagamento já foi realizado, aguarde a confirmação automática do servidor."
            )
            diasAtraso == 1 -> Triple(
                TipoNotificacaoCobranca.AVISO_PENDENCIA_DIA_1,
                "Aviso de pendência na assinatura (1º dia de atraso)",
                "Identificamos pendência na sua assinatura vencida em $vencimentoIso. Você conta com 5 dias completos de carência com todos os recursos contratados liberados."
            )
            // The countdown in the text counts toward day 6: on delay day 3 it says 3 days remain.
            diasAtraso in 2..4 -> Triple(
                TipoNotificacaoCobranca.AVISO_CONTAGEM_REGRESSIVA_DIAS_2_A_4,
                "Aviso diário • ${diasAtraso}º dia de atraso (contagem regressiva)",
                "Sua assinatura está no ${diasAtraso}º dia de atraso. Restam ${DIA_ENTRADA_MODO_ESSENCIAL - diasAtraso} dias antes da ativação do Modo Essencial. Todos os seus recursos seguem disponíveis durante a carência."
            )
            // Every delay from day 6 upward falls to the else branch, which reports restricted
            // mode with the actual delay.
            diasAtraso == 5 -> Triple(
                TipoNotificacaoCobranca.ULTIMO_AVISO_DIA_5,
                "Último aviso antes da restrição (5º dia de atraso)",
                "Hoje encerra o 5º dia de carência da assinatura vencida em $vencimentoIso. Amanhã (6º dia) será ativado o Modo Essencial caso o pagamento permaneça pendente. Suas viagens e dados financeiros estão 100% protegidos."
            )
            else -> Triple(
                TipoNotificacaoCobranca.MODO_ESSENCIAL_ATIVO_DIA_6,
                "Modo Essencial ativo (${diasAtraso}º dia de atraso)",
                "O Modo Essencial foi ativado no ${diasAtraso}º dia de atraso. Cadastro, consulta e edição essencial de viagens, agenda e Central de Ajuda continuam liberados; módulo financeiro, relatórios avançados e recursos adicionais ficam restritos até a confirmação do pagamento no servidor."
            )
        }

        // The id depends only on company, due date and delay day, so re-evaluating the same day
        // yields the same id. registrarNotificacaoCobrancaSeNova uses it to store and audit each
        // notification once. Example: company A1 on delay day 2 gives notif_A1_ followed by the
        // due date and _dia_2.
        val idDeterministico = "notif_${empresaId.trim()}_${vencimentoIso.trim()}_dia_$diasAtraso"
        return NotificacaoCobrancaAssinatura(
            idDeterministico = idDeterministico,
            empresaId = empresaId.trim(),
            tipo = tipo,
            diasAtraso = diasAtraso,
            diasRestantesCarencia = diasRestantes,
            titulo = titulo,
            mensagem = mensagem,
            dataReferenciaServidorIso = dataReferenciaIso,
            vencimentoIso = vencimentoIso
        )
    }

    /**
     * Evaluates delinquency for one company. When prefs are given it also updates the contract
     * cache, trusted date, stage, notification set and audit log. Returns null when the company id
     * is blank or when neither the call nor the cache supplies a usable contract.
     */
    fun avaliarPoliticaInadimplencia(
        contratoServidor: ContratoPlanoServidorDto?,
        empresaAutenticada: String?,
        prefs: SharedPreferences? = null,
        dataServidorOverrideIso: String? = null,
        dataDispositivoLocalIso: String? = null
    ): AvaliacaoInadimplenciaAssinatura? {
        val empresa = empresaAutenticada?.trim().orEmpty()
        if (empresa.isEmpty()) return null

        val contratoBase = if (contratoServidor != null) {
            // A server contract for another company, or one without server confirmation, is
            // rejected by exception rather than by null, before anything is cached.
            if (contratoServidor.empresaId.trim() != empresa || !contratoServidor.confirmadoPeloServidor) {
                throw SecurityException("Violação de segurança multiempresa ou contrato sem confirmação do servidor.")
            }
            // Caches the accepted contract as JSON so later calls without a server contract can
            // still evaluate.
            prefs?.edit()
                ?.putString(
                    KEY_PREFIX_CONTRATO_CACHE + empresa,
                    jsonParser.encodeToString(ContratoPlanoServidorDto.serializer(), contratoServidor)
                )
                ?.confirmarPersistencia()
            contratoServidor
        } else {
            // Path without a server contract: a cached contract that is absent, undecodable, for
            // another company or unconfirmed ends the evaluation with null.
            val jsonSalvo = prefs?.getString(KEY_PREFIX_CONTRATO_CACHE + empresa, null)
            val recuperado = jsonSalvo?.let {
                runCatching { jsonParser.decodeFromString(ContratoPlanoServidorDto.serializer(), it) }.getOrNull()
            }
            if (recuperado == null ||
                recuperado.empresaId.trim() != empresa ||
                !recuperado.confirmadoPeloServidor
            ) return null
            recuperado
        }

        // An explicit override date wins over the date carried in the contract.
        val dataRefServidorIso = dataServidorOverrideIso ?: contratoBase.dataServidorIso
        val (dataRef, clockRollbackDetectado) = resolverDataConfiavelAvaliacao(
            prefs = prefs,
            empresaId = empresa,
            dataServidorIso = dataRefServidorIso,
            dataDispositivoLocalIso = dataDispositivoLocalIso
        )
        // Rollback is only recorded in the audit log; the evaluation goes on with the trusted date
        // already chosen.
        if (clockRollbackDetectado) {
            prefs?.let {
                registrarEventoAuditoria(
                    prefs = it,
                    empresaId = empresa,
                    evento = "BLOQUEIO_RETROCESSO_RELOGIO_DISPOSITIVO",
                    descricao = "Tentativa de retroceder data local ($dataDispositivoLocalIso) ignorada; mantida referência confiável do servidor (${dataRef}).",
                    dataReferenciaServidorIso = dataRef.toString()
                )
            }
        }

        val statusNorm = contratoBase.statusMensalidade.trim().uppercase()
        // Payment counts as confirmed by the server flag or by one of three normalized statuses; a
        // client's claim alone never does.
        val pagamentoConfirmado = contratoBase.pagamentoConfirmadoServidor ||
            statusNorm in setOf("PAGO", "QUITADO", "CONFIRMADO_SERVIDOR")
        val alegacaoSemConfirmacao = contratoBase.clienteInformouPagamento && !pagamentoConfirmado
        // Logged on every evaluation where the unconfirmed claim stands, with no deduplication.
        if (alegacaoSemConfirmacao) {
            prefs?.let {
                registrarEventoAuditoria(
                    prefs = it,
                    empresaId = empresa,
                    evento = "ALEGACAO_PAGAMENTO_SEM_CONFIRMACAO_SERVIDOR",
                    descricao = "Cliente informou pagamento, porém sem confirmação oficial do servidor. Restrições/prazos mantidos.",
                    dataReferenciaServidorIso = dataRef.toString()
                )
            }
        }
        val vencimento = parseDataIsoSegura(contratoBase.vencimentoIso)
        // Pode ser negativo quando o vencimento ainda não chegou.
        val diasDesdeVencimento = if (vencimento != null)
            // Signed day count from due date to reference: due D with reference D+3 gives 3, and
            // reference D-2 gives -2. Without a parsable due date it is 0.
            ChronoUnit.DAYS.between(vencimento, dataRef).toInt() else 0
        // A confirmed payment resets the delay to 0, and a due date gives the day count clamped at
        // 0. Without a due date, a blocking status counts as delay 6 so restricted mode applies;
        // anything else is 0.
        val diasAtraso = when {
            pagamentoConfirmado -> 0
            vencimento != null -> diasDesdeVencimento.coerceAtLeast(0)
            statusNorm in setOf("INADIMPLENTE_BLOQUEADO", "MODO_ESSENCIAL", "SUSPENSO") -> DIA_ENTRADA_MODO_ESSENCIAL
            else -> 0
        }
        // Cobrança em andamento: vencimento alcançado, sem pagamento e fora dos status de teste/legado.
        val emCobranca = !pagamentoConfirmado && vencimento != null && diasDesdeVencimento >= 0 &&
            statusNorm !in setOf("PERIODO_TESTE_BETA", "LEGADO_COMPATIVEL")

        // Maps the delay to a stage: in billing with delay 3, for example, the stage is
        // CARENCIA_DIAS_2_A_4. Status EM_DIA before the due date, and every unmatched case, fall
        // to EM_DIA.
        val estagio = when {
            pagamentoConfirmado -> EstagioAssinaturaComercial.EM_DIA
            !emCobranca && statusNorm == "EM_DIA" && diasDesdeVencimento < 0 -> EstagioAssinaturaComercial.EM_DIA
            emCobranca && diasAtraso == 0 -> EstagioAssinaturaComercial.DIA_VENCIMENTO
            emCobranca && diasAtraso == 1 -> EstagioAssinaturaComercial.CARENCIA_DIA_1
            emCobranca && diasAtraso in 2..4 -> EstagioAssinaturaComercial.CARENCIA_DIAS_2_A_4
            emCobranca && diasAtraso == 5 -> EstagioAssinaturaComercial.CARENCIA_DIA_5_ULTIMO_AVISO
            // Since && binds tighter than ||, this is either billing with delay 6 or more, or a
            // blocking status. The blocking status restricts even outside billing, unless payment
            // is confirmed or an earlier grace branch matched.
            emCobranca && diasAtraso >= 6 ||
                statusNorm in setOf("INADIMPLENTE_BLOQUEADO", "MODO_ESSENCIAL") ->
                EstagioAssinaturaComercial.MODO_ESSENCIAL_RESTRITO
            else -> EstagioAssinaturaComercial.EM_DIA
        }

        val modoEssencialAtivo = estagio == EstagioAssinaturaComercial.MODO_ESSENCIAL_RESTRITO
        val emCarencia = estagio in listOf(
            EstagioAssinaturaComercial.CARENCIA_DIA_1,
            EstagioAssinaturaComercial.CARENCIA_DIAS_2_A_4,
            EstagioAssinaturaComercial.CARENCIA_DIA_5_ULTIMO_AVISO
        )
        // The full five days apply when nothing is owed; otherwise 5 minus the delay, clamped at
        // zero, so delay 4 leaves 1.
        val diasRestantesCarencia = if (pagamentoConfirmado || diasAtraso <= 0) DIAS_CARENCIA_COMPLETOS
            else (DIAS_CARENCIA_COMPLETOS - diasAtraso).coerceAtLeast(0)

        // Contract-only rights before restricted mode applies. They are null for inactive,
        // cancelled or unrecognized contracts, which then contract no resources.
        val direitosBase = construirDireitosBaseDoContrato(
            contrato = contratoBase,
            empresaAutenticada = empresa
        )
        val recursosContratados = direitosBase?.let { base ->
            RecursoBeta.values().filter { permite(base, empresa, it) }.toSet()
        } ?: emptySet()

        // Restricted mode keeps AGENDA even when the contract grants nothing; otherwise exactly
        // the contracted resources are released.
        val recursosLiberados = when {
            modoEssencialAtivo -> setOf(RecursoBeta.AGENDA)
            else -> recursosContratados
        }
        val recursosBloqueados = RecursoBeta.values().toSet() - recursosLiberados

        // These essential operations are granted in every stage, even without valid rights.
        val operacoesPermitidas = mutableSetOf(
            OperacaoSistemaVepc.ACESSO_APLICATIVO,
            OperacaoSistemaVepc.CADASTRO_VIAGENS,
            OperacaoSistemaVepc.CONSULTA_VIAGENS,
            OperacaoSistemaVepc.CORRECAO_INFORMACOES_ESSENCIAIS_VIAGENS,
            OperacaoSistemaVepc.CONSULTA_AGENDA,
            OperacaoSistemaVepc.ACESSO_CENTRAL_AJUDA,
            OperacaoSistemaVepc.CONSULTA_SITUACAO_ASSINATURA
        )
        // Extra operations need valid rights outside restricted mode. Example: PERSONALIZADO with
        // CHAT gets FUNCIONALIDADES_ADICIONAIS_PLANO but neither the financial module nor reports.
        if (!modoEssencialAtivo && direitosBase != null) {
            if (RecursoBeta.FINANCEIRO in recursosLiberados) operacoesPermitidas += OperacaoSistemaVepc.MODULO_FINANCEIRO
            if (direitosBase.plano == PlanoBeta.COMPLETO) {
                operacoesPermitidas += OperacaoSistemaVepc.RELATORIOS_AVANCADOS
                operacoesPermitidas += OperacaoSistemaVepc.RECURSOS_PREMIUM
            }
            if (direitosBase.plano == PlanoBeta.COMPLETO ||
                direitosBase.adicional != AdicionalBeta.NENHUM
            ) {
                operacoesPermitidas += OperacaoSistemaVepc.FUNCIONALIDADES_ADICIONAIS_PLANO
            }
        }
        val operacoesBloqueadas = OperacaoSistemaVepc.values().toSet() - operacoesPermitidas

        // Only billing situations produce a notification, so trial, legacy, paid and not-yet-due
        // contracts get none.
        val notificacao = if (emCobranca && vencimento != null) {
            construirNotificacaoCobranca(
                empresaId = empresa,
                vencimentoIso = vencimento.toString(),
                dataReferenciaIso = dataRef.toString(),
                diasAtraso = diasAtraso,
                pagamentoConfirmadoServidor = pagamentoConfirmado
            )
        } else null

        prefs?.let {
            val cache = it.getString(KEY_PREFIX_ULTIMO_ESTAGIO + empresa, null)
            // The stage is written and audited only when it differs from the stored one, so
            // repeated evaluations in the same stage add no transition entries. The first
            // evaluation for a company always logs one.
            if (cache != estagio.name) {
                it.edit()
                    .putString(KEY_PREFIX_ULTIMO_ESTAGIO + empresa, estagio.name)
                    .confirmarPersistencia()
                registrarEventoAuditoria(
                    prefs = it,
                    empresaId = empresa,
                    evento = "TRANSICAO_ESTAGIO_ASSINATURA",
                    descricao = "Estágio da assinatura atualizado para ${estagio.name} (diasAtraso=${diasAtraso}, modoEssencial=${modoEssencialAtivo}).",
                    dataReferenciaServidorIso = dataRef.toString()
                )
            }
            // The notification is persisted and audited once per deterministic id, while the
            // returned evaluation carries it every time.
            notificacao?.let { n -> registrarNotificacaoCobrancaSeNova(it, empresa, n) }
        }

        return AvaliacaoInadimplenciaAssinatura(
            empresaId = empresa,
            estagio = estagio,
            diasAtraso = diasAtraso,
            diasRestantesCarencia = diasRestantesCarencia,
            emCarencia = emCarencia,
            modoEssencialAtivo = modoEssencialAtivo,
            pagamentoConfirmadoServidor = pagamentoConfirmado,
            tentativaManipulacaoRelogioDetectada = clockRollbackDetectado,
            alegacaoPagamentoSemConfirmacaoServidor = alegacaoSemConfirmacao,
            dataReferenciaConfiavelIso = dataRef.toString(),
            notificacaoCobranca = notificacao,
            operacoesPermitidas = operacoesPermitidas,
            operacoesRestritas = operacoesBloqueadas,
            recursosLiberados = recursosLiberados,
            recursosBloqueados = recursosBloqueados
        )
    }

    /**
     * Without an evaluation, the operation's own essencialTransporte value decides; otherwise only
     * the evaluated allow set counts.
     */
    fun permiteOperacao(
        avaliacao: AvaliacaoInadimplenciaAssinatura?,
        operacao: OperacaoSistemaVepc
    ): Boolean {
        if (avaliacao == null) return operacao.essencialTransporte
        return operacao in avaliacao.operacoesPermitidas
    }

    /**
     * Processa retorno sincronizado do servidor após o pagamento da mensalidade.
     * A reativação só ocorre quando `confirmadoPeloServidor` e
     * `pagamentoConfirmadoServidor` são true.
     */
    fun processarReativacaoConfirmadaPeloServidor(
        prefs: SharedPreferences,
        empresaAutenticada: String,
        contratoPagoServidor: ContratoPlanoServidorDto,
        dataServidorIso: String? = null
    ): ResultadoReativacaoAssinatura {
        // The trimmed company id must be non-empty and match the contract, else SecurityException
        // is thrown before any state is read.
        val empresa = empresaAutenticada.trim()
        if (empresa.isEmpty() || contratoPagoServidor.empresaId.trim() != empresa) {
            throw SecurityException("Violação de isolamento multiempresa ao processar reativação.")
        }
        // Without server confirmation, the evaluation below throws SecurityException, so only a
        // confirmed contract whose payment is still unconfirmed reaches the rejected result.
        if (!contratoPagoServidor.confirmadoPeloServidor || !contratoPagoServidor.pagamentoConfirmadoServidor) {
            val avaliacao = avaliarPoliticaInadimplencia(
                contratoServidor = contratoPagoServidor,
                empresaAutenticada = empresa,
                prefs = prefs,
                dataServidorOverrideIso = dataServidorIso
            )
            return ResultadoReativacaoAssinatura(
                reativadaAgora = false,
                duplicadaIgnorada = false,
                rejeitadaSemConfirmacaoServidor = true,
                avaliacaoAtualizada = avaliacao,
                mensagem = "Pagamento ainda não confirmado pelo servidor. A reativação exige confirmação oficial."
            )
        }

        // Deduplication key: the trimmed confirmation id, or, when that is null or blank, a
        // fallback from company and due date. Two payments without ids for the same due date
        // therefore share a key.
        val idConfirmacao = contratoPagoServidor.idConfirmacaoPagamento?.trim().takeUnless { it.isNullOrEmpty() }
            ?: "pagamento_${empresa}_${contratoPagoServidor.vencimentoIso ?: ""}"
        // Copied into a mutable set because the set returned by getStringSet must not be changed
        // in place.
        val processadas = prefs.getStringSet(
            KEY_PREFIX_REATIVACOES_PROCESSADAS + empresa,
            emptySet()
        )?.toMutableSet() ?: mutableSetOf()

        // Runs before the duplicate check with the contract forced to confirmed, paid and EM_DIA.
        // Stored state therefore reflects the paid contract even for a repeated confirmation.
        val avaliacaoNova = avaliarPoliticaInadimplencia(
            contratoServidor = contratoPagoServidor.copy(
                confirmadoPeloServidor = true,
                statusMensalidade = "EM_DIA",
                pagamentoConfirmadoServidor = true
            ),
            empresaAutenticada = empresa,
            prefs = prefs,
            dataServidorOverrideIso = dataServidorIso ?: contratoPagoServidor.dataServidorIso
        )

        // A repeated key returns the fresh evaluation but writes no processed marker and no
        // reactivation audit entry.
        if (idConfirmacao in processadas) {
            return ResultadoReativacaoAssinatura(
                reativadaAgora = false,
                duplicadaIgnorada = true,
                rejeitadaSemConfirmacaoServidor = false,
                avaliacaoAtualizada = avaliacaoNova,
                mensagem = "Reativação já processada anteriormente para o comprovante $idConfirmacao."
            )
        }

        // The key is committed before the audit entry, so a failing audit write still leaves the
        // reactivation marked as processed.
        processadas += idConfirmacao
        prefs.edit()
            .putStringSet(KEY_PREFIX_REATIVACOES_PROCESSADAS + empresa, processadas)
            .confirmarPersistencia()

        registrarEventoAuditoria(
            prefs = prefs,
            empresaId = empresa,
            evento = "REATIVACAO_ASSINATURA_CONFIRMADA",
            descricao = "Assinatura reativada com sucesso após confirmação real do servidor (comprovante=$idConfirmacao). Recursos contratados restaurados.",
            dataReferenciaServidorIso = avaliacaoNova?.dataReferenciaConfiavelIso ?: ""
        )

        return ResultadoReativacaoAssinatura(
            reativadaAgora = true,
            duplicadaIgnorada = false,
            rejeitadaSemConfirmacaoServidor = false,
            avaliacaoAtualizada = avaliacaoNova,
            mensagem = "Pagamento confirmado pelo servidor. Todos os recursos do plano contratado foram restaurados."
        )
    }

    // ─── Auditoria e deduplicação ────────────────────────────────────────────

    private fun registrarNotificacaoCobrancaSeNova(
        prefs: SharedPreferences,
        empresaId: String,
        notificacao: NotificacaoCobrancaAssinatura
    ): Boolean {
        // Returns true only when the notification id is new; the copied set is extended and
        // committed before the audit entry is written.
        val existentes = prefs.getStringSet(
            KEY_PREFIX_NOTIFICACOES_ENVIADAS + empresaId,
            emptySet()
        )?.toMutableSet() ?: mutableSetOf()

        if (notificacao.idDeterministico in existentes) return false

        existentes += notificacao.idDeterministico
        prefs.edit()
            .putStringSet(KEY_PREFIX_NOTIFICACOES_ENVIADAS + empresaId, existentes)
            .confirmarPersistencia()

        // The event name carries the notification type, and the description joins title and
        // message.
        registrarEventoAuditoria(
            prefs = prefs,
            empresaId = empresaId,
            evento = "NOTIFICACAO_COBRANCA_${notificacao.tipo.name}",
            descricao = "${notificacao.titulo}: ${notificacao.mensagem}",
            dataReferenciaServidorIso = notificacao.dataReferenciaServidorIso
        )
        return true
    }

    /**
     * Returns the stored ids as kept, without copying; an absent key gives an empty set.
     */
    fun listarNotificacoesCobrancaEmitidas(
        prefs: SharedPreferences,
        empresaId: String
    ): Set<String> = prefs.getStringSet(
        KEY_PREFIX_NOTIFICACOES_ENVIADAS + empresaId.trim(),
        emptySet()
    ) ?: emptySet()

    private fun registrarEventoAuditoria(
        prefs: SharedPreferences,
        empresaId: String,
        evento: String,
        descricao: String,
        dataReferenciaServidorIso: String
    ) {
        // Blank company ids record nothing.
        val empresa = empresaId.trim()
        if (empresa.isEmpty()) return
        // New entries go to the front, so the list runs newest first. The id uses the count before
        // insertion: three stored entries give aud_ plus the company plus _4.
        val atual = listarAuditoriaAssinatura(prefs, empresa).toMutableList()
        atual.add(
            0,
            RegistroAuditoriaAssinatura(
                id = "aud_${empresa}_${atual.size + 1}",
                empresaId = empresa,
                evento = evento,
                descricao = descricao,
                dataReferenciaServidorIso = dataReferenciaServidorIso
            )
        )
        // Keeps the 100 newest entries; older ones are dropped on this write.
        val limitado = atual.take(100)
        prefs.edit()
            .putString(
                KEY_PREFIX_AUDITORIA + empresa,
                jsonParser.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(RegistroAuditoriaAssinatura.serializer()),
                    limitado
                )
            )
            .confirmarPersistencia()
    }

    fun listarAuditoriaAssinatura(
        prefs: SharedPreferences,
        empresaId: String
    ): List<RegistroAuditoriaAssinatura> {
        val empresa = empresaId.trim()
        if (empresa.isEmpty()) return emptyList()
        val bruto = prefs.getString(KEY_PREFIX_AUDITORIA + empresa, null) ?: return emptyList()
        // Undecodable JSON yields an empty list, so the next registrarEventoAuditoria call
        // overwrites the stored log with only its new entry. Entries of other companies are
        // filtered out.
        return runCatching {
            jsonParser.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(RegistroAuditoriaAssinatura.serializer()),
                bruto
            ).filter { it.empresaId == empresa }
        }.getOrDefault(emptyList())
    }

    /**
     * Monta um contrato validado apenas quando a resposta do servidor está ativa,
     * vinculada à empresa logada e confirmada pelo servidor.
     */
    private fun construirDireitosBaseDoContrato(
        contrato: ContratoPlanoServidorDto?,
        empresaAutenticada: String?
    ): DireitosBeta? {
        // Inactive or unconfirmed contracts give no rights.
        if (contrato == null || !contrato.confirmadoPeloServidor || !contrato.ativo) return null

        val empresa = empresaAutenticada?.trim().orEmpty()
        val contratoEmpresa = contrato.empresaId.trim()
        // Both ids are trimmed before the exact comparison.
        if (empresa.isEmpty() || contratoEmpresa.isEmpty() || contratoEmpresa != empresa) return null
        if (contrato.statusMensalidade.trim().uppercase() == "CANCELADO") return null

        // Plan and add-on names are matched case-insensitively after trimming, and an empty add-on
        // means NENHUM. Any unknown name gives null instead of an exception.
        val plano = runCatching { PlanoBeta.valueOf(contrato.plano.trim().uppercase()) }.getOrNull() ?: return null
        val adicional = runCatching {
            AdicionalBeta.valueOf(contrato.adicional.trim().uppercase().ifEmpty { "NENHUM" })
        }.getOrNull() ?: return null

        val direitos = DireitosBeta(
            empresaId = contratoEmpresa,
            plano = plano,
            adicional = adicional,
            // "ativo" true apenas mantém compatibilidade com o modelo de direitos; a autorização
            // comercial depende do bloqueio de inadimplência/modo essencial.
            ativo = true
        )
        // The built pair must still pass configuracaoValida: BASICO with CHAT, for example, gives
        // null.
        return if (configuracaoValida(direitos)) direitos else null
    }

    /**
     * Turns a server contract into effective rights. An unusable contract gives null. Restricted
     * mode or a blocking status gives BASICO without add-on, which permite grants only AGENDA.
     * Otherwise the contracted rights are returned.
     */
    fun construirDireitosValidadosDoServidor(
        contrato: ContratoPlanoServidorDto?,
        empresaAutenticada: String?,
        prefs: SharedPreferences? = null,
        dataServidorOverrideIso: String? = null,
        dataDispositivoLocalIso: String? = null
    ): DireitosBeta? {
        val base = construirDireitosBaseDoContrato(contrato, empresaAutenticada) ?: return null
        // Evaluation errors other than a persistence failure become null, which skips the
        // restricted-mode downgrade; the status check below still applies.
        val avaliacao = runCatching {
            avaliarPoliticaInadimplencia(
                contratoServidor = contrato,
                empresaAutenticada = empresaAutenticada,
                prefs = prefs,
                dataServidorOverrideIso = dataServidorOverrideIso,
                dataDispositivoLocalIso = dataDispositivoLocalIso
            )
        }.getOrElse { e ->
            if (e is FalhaPersistenciaAssinatura) throw e
            null
        }
        if (avaliacao?.modoEssencialAtivo == true) {
            return DireitosBeta(base.empresaId, PlanoBeta.BASICO, AdicionalBeta.NENHUM, true)
        }
        val statusNorm = contrato?.statusMensalidade?.trim()?.uppercase().orEmpty()
        // Besides the statuses the evaluation treats as blocking, BLOQUEADO also downgrades here.
        if (statusNorm in setOf("INADIMPLENTE_BLOQUEADO", "SUSPENSO", "BLOQUEADO", "MODO_ESSENCIAL")) {
            return DireitosBeta(base.empresaId, PlanoBeta.BASICO, AdicionalBeta.NENHUM, true)
        }
        return base
    }

    /**
     * A server contract, when present, fully replaces local rights. Local rights are used only
     * without one, and then no evaluation or prefs access happens.
     */
    fun reconciliarDireitosComServidor(
        direitosLocais: DireitosBeta?,
        contratoServidor: ContratoPlanoServidorDto?,
        empresaAutenticada: String?,
        prefs: SharedPreferences? = null,
        dataServidorOverrideIso: String? = null,
        dataDispositivoLocalIso: String? = null
    ): DireitosBeta? {
        if (contratoServidor != null) {
            return construirDireitosValidadosDoServidor(
                contrato = contratoServidor,
                empresaAutenticada = empresaAutenticada,
                prefs = prefs,
                dataServidorOverrideIso = dataServidorOverrideIso,
                dataDispositivoLocalIso = dataDispositivoLocalIso
            )
        }
        if (direitosLocais == null || !direitosLocais.ativo) return null
        if (empresaAutenticada.isNullOrBlank()) return null
        // Exact comparison with no trimming, unlike the server path.
        if (direitosLocais.empresaId != empresaAutenticada) return null
        return if (configuracaoValida(direitosLocais)) direitosLocais else null
    }

    /**
     * When the early return does not apply, the reconciled rights go through permite, and null
     * rights deny every resource.
     */
    fun permiteComCompatibilidade(
        modoComercialBeta: Boolean,
        direitosLocais: DireitosBeta?,
        empresaAutenticada: String?,
        recurso: RecursoBeta,
        contratoServidor: ContratoPlanoServidorDto? = null,
        prefs: SharedPreferences? = null,
        dataServidorOverrideIso: String? = null,
        dataDispositivoLocalIso: String? = null
    ): Boolean {
        // Compatibilidade retroativa enquanto o contrato comercial ainda não estiver ativo
        // e não houver payload do servidor para validar o plano.
        if (!modoComercialBeta && contratoServidor == null) return true

        val direitosReconciliados = reconciliarDireitosComServidor(
            direitosLocais = direitosLocais,
            contratoServidor = contratoServidor,
            empresaAutenticada = empresaAutenticada,
            prefs = prefs,
            dataServidorOverrideIso = dataServidorOverrideIso,
            dataDispositivoLocalIso = dataDispositivoLocalIso
        )
        return permite(direitosReconciliados, empresaAutenticada, recurso)
    }

    /**
     * Together with recursosBloqueados, applies the same permite rule, so the two sets always
     * split RecursoBeta between them.
     */
    fun recursosContratados(
        direitos: DireitosBeta?,
        empresaAutenticada: String?
    ): Set<RecursoBeta> {
        return RecursoBeta.values().filter { permite(direitos, empresaAutenticada, it) }.toSet()
    }

    fun recursosBloqueados(
        direitos: DireitosBeta?,
        empresaAutenticada: String?
    ): Set<RecursoBeta> {
        return RecursoBeta.values().filter { !permite(direitos, empresaAutenticada, it) }.toSet()
    }

    // ─── Regras comerciais BETA: teste, limites IA e experiência ─────────────

    /**
     * Avalia periodo de teste gratuito de 7 dias (sem cartão), com referência temporal
     * confiável baseada no servidor e fallback para data local do dispositivo.
     */
    fun avaliarPeriodoTesteSeteDias(
        dataInicioIso: String,
        dataReferenciaServidorIso: String? = null,
        dataDispositivoLocalIso: String? = null
    ): AvaliacaoTesteGratuitoBeta {
        // An unparsable start date yields an expired result: not in trial, 0 days left, day 8, no
        // card required.
        val inicio = parseDataIsoSegura(dataInicioIso)
            ?: return AvaliacaoTesteGratuitoBeta(false, 0, 8, true, false)

        // A non-blank server date that fails to parse falls back to the start date, not to the
        // device date.
        val referencia = when {
            !dataReferenciaServidorIso.isNullOrBlank() ->
                parseDataIsoSegura(dataReferenciaServidorIso) ?: inicio
            !dataDispositivoLocalIso.isNullOrBlank() ->
                parseDataIsoSegura(dataDispositivoLocalIso) ?: inicio
            else -> inicio
        }

        // Start D with reference D+6 gives day 7, active, 1 day left; D+7 gives day 8, expired. A
        // reference before the start is clamped to day 1 with 7 days left.
        val diasDecorridos = ChronoUnit.DAYS.between(inicio, referencia).toInt().coerceAtLeast(0)
        val diaAtual = diasDecorridos + 1
        val ativo = diasDecorridos < DIAS_TESTE_GRATUITO_SEM_CARTAO
        val diasRestantes = if (ativo) (DIAS_TESTE_GRATUITO_SEM_CARTAO - diasDecorridos).coerceAtLeast(0) else 0
        val expirado = !ativo

        return AvaliacaoTesteGratuitoBeta(
            emPeriodoTeste = ativo,
            diasRestantes = diasRestantes,
            diaAtual = diaAtual,
            expirado = expirado,
            exigeCartao = EXIGE_CARTAO_NO_TESTE
        )
    }

    /**
     * Valida acesso ao chat IA respeitando bloqueio por Modo Essencial, recurso contratado e limites diários.
     */
    fun avaliarUsoChatIa(
        recursoChatLiberado: Boolean,
        modoEssencialAtivo: Boolean,
        consultasHoje: Int,
        tamanhoMensagem: Int,
        limiteDiario: Int = LIMITE_CONSULTAS_IA_DIARIAS_PADRAO
    ): AvaliacaoLimiteChatIa {
        // Checks run in order: restricted mode, chat not contracted, message length, daily quota.
        // The first one that fails supplies the reason.
        if (modoEssencialAtivo) {
            return AvaliacaoLimiteChatIa(
                permitido = false,
                motivoBloqueio = "Assistente Chat IA restrito no Modo Essencial. Operações essenciais de transporte permanecem ativas.",
                consultasRestantesHoje = 0
            )
        }

        if (!recursoChatLiberado) {
            return AvaliacaoLimiteChatIa(
                permitido = false,
                motivoBloqueio = "Assistente Chat IA não incluso no plano atual. Disponível no Plano Completo ou Personalizado com adicional Chat.",
                consultasRestantesHoje = 0
            )
        }

        // A too long message still reports the quota left: limit 50 with 10 used gives 40.
        if (tamanhoMensagem > LIMITE_CARACTERES_MENSAGEM_IA) {
            return AvaliacaoLimiteChatIa(
                permitido = false,
                motivoBloqueio = "Pergunta muito longa ($tamanhoMensagem caracteres). O limite é de $LIMITE_CARACTERES_MENSAGEM_IA caracteres por mensagem.",
                consultasRestantesHoje = (limiteDiario - consultasHoje).coerceAtLeast(0)
            )
        }

        // Blocked at or above the limit, so 50 used of 50 is refused.
        if (consultasHoje >= limiteDiario) {
            return AvaliacaoLimiteChatIa(
                permitido = false,
                motivoBloqueio = "Limite diário de $limiteDiario consultas do Chat IA atingido para hoje. O limite será renovado amanhã.",
                consultasRestantesHoje = 0
            )
        }

        // The remaining count is the quota before this query: 48 used of 50 reports 2.
        return AvaliacaoLimiteChatIa(
            permitido = true,
            motivoBloqueio = null,
            consultasRestantesHoje = (limiteDiario - consultasHoje).coerceAtLeast(0)
        )
    }

    /**
     * Gera texto de plano simples (nome pro usuário, recursos liberados/bloqueados).
     */
    fun resumoPlanoComercial(
        modoComercialBeta: Boolean,
        direitosLocais: DireitosBeta?,
        empresaAutenticada: String?,
        contratoServidor: ContratoPlanoServidorDto? = null,
        prefs: SharedPreferences? = null
    ): ResumoPlanoComercialUi {
        // Compatibility summary: all resources released and nothing read from prefs.
        if (!modoComercialBeta && contratoServidor == null) {
            return ResumoPlanoComercialUi(
                modoComercialAtivo = false,
                compatibilidadeInstalacaoAntiga = true,
                empresaAutenticada = empresaAutenticada,
                nomePlano = "Instalação Compatível (Acesso Completo)",
                descricaoPermissoes = "Compatibilidade preservada para instalação existente. Recursos validados pelo servidor na sincronização.",
                recursosLiberados = RecursoBeta.values().toSet(),
                recursosBloqueados = emptySet()
            )
        }

        // Recalcula a avaliação para obter o estágio dinâmico e notificações
        val avaliacao = runCatching {
            // Any exception, persistence failures included, turns the evaluation into null, and
            // the summary then shows no stage or notification data.
            avaliarPoliticaInadimplencia(contratoServidor, empresaAutenticada, prefs)
        }.getOrNull()

        // With a server contract, this reconciliation evaluates delinquency a second time with the
        // same prefs.
        val direitos = reconciliarDireitosComServidor(
            direitosLocais = direitosLocais,
            contratoServidor = contratoServidor,
            empresaAutenticada = empresaAutenticada,
            prefs = prefs
        )
        val liberados = recursosContratados(direitos, empresaAutenticada)
        val bloqueados = recursosBloqueados(direitos, empresaAutenticada)

        // No usable rights means everything is blocked, AGENDA included, ignoring the lists
        // computed above.
        if (direitos == null) {
            return ResumoPlanoComercialUi(
                modoComercialAtivo = true,
                compatibilidadeInstalacaoAntiga = false,
                empresaAutenticada = empresaAutenticada,
                nomePlano = "Plano comercial pendente de confirmação no servidor",
                descricaoPermissoes = "Aguardando validação do plano no servidor (/api/me). Recursos adicionais permanecem bloqueados por segurança.",
                recursosLiberados = emptySet(),
                recursosBloqueados = RecursoBeta.values().toSet()
            )
        }

        // Se estiver em Modo Essencial Restrito, faz sobrescrita visual na linguagem da tela
        if (avaliacao?.modoEssencialAtivo == true) {
            // The resource lists come from the reconciled rights, which restricted mode has
            // already downgraded to BASICO.
            return ResumoPlanoComercialUi(
                modoComercialAtivo = true,
                compatibilidadeInstalacaoAntiga = false,
                empresaAutenticada = empresaAutenticada,
                nomePlano = "Modo Essencial Ativo (${avaliacao.diasAtraso}º dia de atraso)",
                descricaoPermissoes = "Operações essenciais de transporte, agenda e Central de Ajuda liberadas • Módulo financeiro e recursos adicionais restritos até confirmação do pagamento.",
                recursosLiberados = liberados,
                recursosBloqueados = bloqueados,
                estagioAssinatura = avaliacao.estagio,
                modoEssencialAtivo = true,
                diasAtraso = avaliacao.diasAtraso,
                notificacaoCobranca = avaliacao.notificacaoCobranca
            )
        }

        val adicional = if (direitos.plano == PlanoBeta.PERSONALIZADO)
            " + ${direitos.adicional.nomeExibicao}" else ""
        // The contract price in centavos wins over the plan default. Example: 4990 formats as R$
        // 49,90/mês, and 5 as R$ 0,05/mês.
        val valorExibir = contratoServidor?.valorMensalCentavos?.toInt() ?: direitos.plano.mensalidadeCentavos
        val precoReais = "R$ ${valorExibir / 100},${(valorExibir % 100).toString().padStart(2, '0')}/mês"

        // The grace suffix appears only in grace stages: delay 3, for example, shows 3º/5.
        val estagioInfo = if (avaliacao != null && avaliacao.emCarencia) {
            " • Carência: ${avaliacao.diasAtraso}º/5 dias"
        } else ""

        val nomePlanoEnriquecido = direitos.plano.nomeExibicao +
            "$adicional ($precoReais)$estagioInfo"

        // joinToString uses its default comma-and-space separator.
        val liberadosTexto = liberados.joinToString { it.resumoRecursoLiberado() }
        val bloqueadosTexto = if (bloqueados.isEmpty()) "" else {
            " • Não contratados: ${bloqueados.joinToString { it.resumoRecursoBloqueado() }}"
        }

        return ResumoPlanoComercialUi(
            modoComercialAtivo = true,
            compatibilidadeInstalacaoAntiga = false,
            empresaAutenticada = empresaAutenticada,
            nomePlano = nomePlanoEnriquecido,
            descricaoPermissoes = "Liberados: $liberadosTexto$bloqueadosTexto",
            recursosLiberados = liberados,
            recursosBloqueados = bloqueados,
            estagioAssinatura = avaliacao?.estagio ?: EstagioAssinaturaComercial.EM_DIA,
            modoEssencialAtivo = false,
            diasAtraso = avaliacao?.diasAtraso ?: 0,
            notificacaoCobranca = avaliacao?.notificacaoCobranca
        )
    }
}
