package de.welrivan.inform.trust.aus;

public final class R {
    public static final class array {
        public static final int update_interval=0x7f080000;
        public static final int update_interval_wifi=0x7f080001;
        public static final int update_interval_wifi_values=0x7f080002;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060004;
        public static final int blue=0x7f060002;
        public static final int custom_theme_color=0x7f060007;
        public static final int green=0x7f060001;
        public static final int lightblue=0x7f060005;
        public static final int red=0x7f060000;
        public static final int white=0x7f060003;
        public static final int yellow=0x7f060006;
    }
    public static final class drawable {
        public static final int ic_new=0x7f020000;
        public static final int splash=0x7f020001;
        public static final int tab_info=0x7f020002;
        public static final int tab_log=0x7f020003;
        public static final int tab_net=0x7f020004;
        public static final int tab_prefs=0x7f020005;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f0a0019;
        public static final int LinearLayout2=0x7f0a000d;
        public static final int LinearLayoutUpdate=0x7f0a0003;
        public static final int LinearLayoutUpload=0x7f0a0006;
        public static final int RelativeLayout1=0x7f0a0000;
        public static final int TextView01=0x7f0a0007;
        public static final int TextViewImei=0x7f0a0009;
        public static final int baseCounter=0x7f0a0001;
        public static final int button1=0x7f0a0014;
        public static final int buttonFeedback=0x7f0a0021;
        public static final int buttonSave=0x7f0a001d;
        public static final int buttonUpload=0x7f0a001a;
        public static final int chooserButton=0x7f0a000c;
        public static final int feature_date=0x7f0a000e;
        public static final int feature_id=0x7f0a0010;
        public static final int feature_value=0x7f0a0012;
        public static final int id2=0x7f0a000f;
        public static final int id3=0x7f0a0011;
        public static final int imei=0x7f0a000a;
        public static final int lastUpdate=0x7f0a0005;
        public static final int lastUpload=0x7f0a0008;
        public static final int linearLayout_log=0x7f0a0013;
        public static final int listView=0x7f0a0015;
        public static final int progressBar=0x7f0a0016;
        public static final int progressBarStorage=0x7f0a001e;
        public static final int progressBarUpload=0x7f0a001b;
        public static final int tab2=0x7f0a0017;
        public static final int tab3=0x7f0a0018;
        public static final int textView1=0x7f0a0002;
        public static final int textView2=0x7f0a0004;
        public static final int textView3=0x7f0a000b;
        public static final int uploadPathView=0x7f0a001c;
        public static final int storagePathView=0x7f0a001f;
        public static final int statusView=0x7f0a0020;
    }
    public static final class layout {
        public static final int base=0x7f030000;
        public static final int chooser_list=0x7f030001;
        public static final int chooser_list_item=0x7f030002;
        public static final int info=0x7f030003;
        public static final int list_item=0x7f030004;
        public static final int list_view=0x7f030005;
        public static final int log=0x7f030006;
        public static final int main=0x7f030007;
        public static final int upload=0x7f030008;
    }
    public static final class raw {
        public static final int keystore=0x7f050000;
    }
    public static final class string {
        public static final int BOLD=0x7f070007;
        public static final int WHITE=0x7f070006;
        public static final int app_name=0x7f070000;
        public static final int desc_storage=0x7f070009;
        public static final int desc_upload=0x7f070008;
        public static final int keystore_pass=0x7f07000a;
        public static final int pref_storage=0x7f070005;
        public static final int pref_upload=0x7f070004;
        public static final int pref_upload_path=0x7f070003;
        public static final int pref_upload_port=0x7f070002;
        public static final int pref_upload_url=0x7f070001;
    }
    public static final class style {
        public static final int CustomTheme=0x7f090002;
        public static final int ListSeparator=0x7f090001;
        public static final int Theme_Splash=0x7f090000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
