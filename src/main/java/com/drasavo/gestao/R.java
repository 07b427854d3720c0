package com.drasavo.gestao;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_mel_tur = 0x7f04001b;
        public static int ic_senha_mostrar = 0x7f04001f;
        public static int ic_senha_ocultar = 0x7f040020;
        public static int ic_vepc_gestao = 0x7f040021;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int app_slogan = 0x7f090004;

        public static int atualizacao_baixando = 0x7f090005;
        public static int atualizacao_concluida = 0x7f090006;
        public static int atualizacao_dados_preservados = 0x7f090007;
        public static int atualizacao_disponivel = 0x7f090008;
        public static int atualizacao_mais_recente = 0x7f090009;
        public static int btn_baixar_atualizacao = 0x7f09000a;
        public static int btn_cancelar = 0x7f09000b;
        public static int btn_confirmar = 0x7f09000c;
        public static int btn_editar = 0x7f09000d;
        public static int btn_excluir = 0x7f09000e;
        public static int btn_instalar_atualizacao = 0x7f09000f;
        public static int btn_salvar = 0x7f090010;
        public static int btn_ver_historico = 0x7f090011;
        public static int btn_verificar_atualizacoes = 0x7f090012;
        public static int btn_voltar = 0x7f090013;

        public static int menu_agenda = 0x7f090075;
        public static int menu_calendario = 0x7f090076;
        public static int menu_financas = 0x7f090077;
        public static int menu_inicio = 0x7f090078;
        public static int menu_mais = 0x7f090079;

        public static int gcm_defaultSenderId = 0x7f090036;
        public static int google_api_key = 0x7f090037;
        public static int google_app_id = 0x7f090038;
        public static int google_crash_reporting_api_key = 0x7f090039;
        public static int google_storage_bucket = 0x7f09003a;
        public static int project_id = 0x7f09007e;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;

        private xml() {
        }
    }
}
