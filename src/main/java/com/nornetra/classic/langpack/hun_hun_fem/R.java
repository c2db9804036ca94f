package com.nornetra.classic.langpack.hun_hun_fem;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int svoxlogo=0x7f020001;
    }
    public static final class id {
        public static final int DownloadButton=0x7f060006;
        public static final int LanguageDesc=0x7f060004;
        public static final int LanguageDesc2=0x7f060005;
        public static final int LanguageHeader=0x7f060002;
        public static final int Logo=0x7f060001;
        public static final int SettingsButton=0x7f060007;
        public static final int SpeakButton=0x7f060003;
        public static final int installButton=0x7f060008;
        public static final int progress_indicator=0x7f060000;
        public static final int retryButton=0x7f060009;
    }
    public static final class layout {
        public static final int installing=0x7f030000;
        public static final int main=0x7f030001;
        public static final int prereq=0x7f030002;
        public static final int retry=0x7f030003;
    }
    public static final class raw {
        public static final int langpack=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int button_text=0x7f050006;
        public static final int desc=0x7f050009;
        public static final int desc_21_no=0x7f05000a;
        public static final int desc_21_yes=0x7f05000b;
        public static final int desc_22=0x7f05000c;
        public static final int downloadbutton_text=0x7f050007;
        public static final int installClassic=0x7f050005;
        public static final int installing_message=0x7f050001;
        public static final int prereq_message=0x7f050004;
        public static final int retry=0x7f050003;
        public static final int retry_message=0x7f050002;
        public static final int settingsbutton_text=0x7f050008;
    }
}
