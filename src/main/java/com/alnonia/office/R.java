package com.alnonia.office;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_google_login = 2130968603;
        public static int ic_rdc = 2130968604;
        public static int rdc_ref_cad = 2130968618;
        public static int rdc_ref_cdr = 2130968619;
        public static int rdc_ref_excel = 2130968620;
        public static int rdc_ref_pdf = 2130968621;
        public static int rdc_ref_ppt = 2130968622;
        public static int rdc_ref_psd = 2130968623;
        public static int rdc_ref_skp = 2130968624;
        public static int rdc_ref_word = 2130968625;
        public static int rdc_reference_hero = 2130968626;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int google_web_client_id = 2131296283;
        public static int rdc_office_api_url = 2131296284;
        public static int subscription_price_url = 2131296286;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() { }
    }

    public static final class xml {
        public static int share_paths = 2131492865;

        private xml() { }
    }
}
