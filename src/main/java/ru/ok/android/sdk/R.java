package ru.ok.android.sdk;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int api_method_cant_be_empty;
        public static final int authorization_canceled;
        public static final int cancel;
        public static final int error_connect;
        public static final int error_failed_ssl_handshake;
        public static final int error_host_lookup;
        public static final int error_ssl_date_invalid;
        public static final int error_ssl_expired;
        public static final int error_ssl_id_mismatch;
        public static final int error_ssl_not_yet_valid;
        public static final int error_ssl_untrusted;
        public static final int error_timeout;
        public static final int error_unknown;
        public static final int invite_canceled;
        public static final int no_application_data;
        public static final int no_ok_application_installed;
        public static final int no_valid_token;
        public static final int posting_canceled;
        public static final int retry;
        public static final int suggest_canceled;

        static {
            api_method_cant_be_empty = 2131820592;
            authorization_canceled = 2131820605;
            cancel = 2131820631;
            error_connect = 2131820709;
            error_failed_ssl_handshake = 2131820710;
            error_host_lookup = 2131820711;
            error_ssl_date_invalid = 2131820716;
            error_ssl_expired = 2131820717;
            error_ssl_id_mismatch = 2131820718;
            error_ssl_not_yet_valid = 2131820719;
            error_ssl_untrusted = 2131820720;
            error_timeout = 2131820721;
            error_unknown = 2131820722;
            invite_canceled = 2131820781;
            no_application_data = 2131820843;
            no_ok_application_installed = 2131820845;
            no_valid_token = 2131820846;
            posting_canceled = 2131820865;
            retry = 2131820901;
            suggest_canceled = 2131820922;
        }

        private string() {
        }
    }

    public static final class layout {
        public static final int oksdk_webview_activity;

        static {
            oksdk_webview_activity = 2131558522;
        }

        private layout() {
        }
    }

    public static final class id {
        public static final int web_view;

        static {
            web_view = 2131362393;
        }

        private id() {
        }
    }
}
