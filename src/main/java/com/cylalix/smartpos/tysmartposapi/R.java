package com.cylalix.smartpos.tysmartposapi;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034163;
        public static final int colorPrimary = 2131034164;
        public static final int colorPrimaryDark = 2131034165;

        private color() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492878;
        public static final int ic_launcher_round = 2131492879;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int beep = 2131558401;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_vali = 2131624008;
        public static final int child_app = 2131624049;
        public static final int child_app_success = 2131624050;
        public static final int clear_app_backup_area = 2131624051;
        public static final int download_backup_area = 2131624093;
        public static final int download_firmware_encrypt = 2131624095;
        public static final int main_app = 2131624212;
        public static final int main_app_success = 2131624213;
        public static final int posservice_error_tip = 2131624358;
        public static final int readcard_error1 = 2131624388;
        public static final int readcard_error10 = 2131624389;
        public static final int readcard_error11 = 2131624390;
        public static final int readcard_error12 = 2131624391;
        public static final int readcard_error13 = 2131624392;
        public static final int readcard_error14 = 2131624393;
        public static final int readcard_error15 = 2131624394;
        public static final int readcard_error16 = 2131624395;
        public static final int readcard_error17 = 2131624396;
        public static final int readcard_error18 = 2131624397;
        public static final int readcard_error19 = 2131624398;
        public static final int readcard_error2 = 2131624399;
        public static final int readcard_error20 = 2131624400;
        public static final int readcard_error21 = 2131624401;
        public static final int readcard_error3 = 2131624402;
        public static final int readcard_error4 = 2131624403;
        public static final int readcard_error5 = 2131624404;
        public static final int readcard_error6 = 2131624405;
        public static final int readcard_error7 = 2131624406;
        public static final int readcard_error8 = 2131624407;
        public static final int readcard_error9 = 2131624408;
        public static final int smartpos_error1 = 2131624484;
        public static final int smartpos_error10 = 2131624485;
        public static final int smartpos_error11 = 2131624486;
        public static final int smartpos_error12 = 2131624487;
        public static final int smartpos_error13 = 2131624488;
        public static final int smartpos_error14 = 2131624489;
        public static final int smartpos_error15 = 2131624490;
        public static final int smartpos_error16 = 2131624491;
        public static final int smartpos_error17 = 2131624492;
        public static final int smartpos_error18 = 2131624493;
        public static final int smartpos_error19 = 2131624494;
        public static final int smartpos_error2 = 2131624495;
        public static final int smartpos_error20 = 2131624496;
        public static final int smartpos_error21 = 2131624497;
        public static final int smartpos_error22 = 2131624498;
        public static final int smartpos_error23 = 2131624499;
        public static final int smartpos_error3 = 2131624500;
        public static final int smartpos_error4 = 2131624501;
        public static final int smartpos_error5 = 2131624502;
        public static final int smartpos_error6 = 2131624503;
        public static final int smartpos_error7 = 2131624504;
        public static final int smartpos_error8 = 2131624505;
        public static final int smartpos_error9 = 2131624506;
        public static final int unknow = 2131624543;
        public static final int update_app_fail = 2131624550;
        public static final int upgrade_after = 2131624554;
        public static final int upgrade_before = 2131624555;
        public static final int upgrade_progress = 2131624556;

        private string() {
        }
    }
}
