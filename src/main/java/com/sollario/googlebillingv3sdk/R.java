package com.sollario.googlebillingv3sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int buy_gas=0x7f02004e;
        public static final int drive=0x7f0200ab;
        public static final int free=0x7f0200bb;
        public static final int gas0=0x7f0200bc;
        public static final int gas1=0x7f0200bd;
        public static final int gas2=0x7f0200be;
        public static final int gas3=0x7f0200bf;
        public static final int gas4=0x7f0200c0;
        public static final int gas_inf=0x7f0200c1;
        public static final int ic_action_search=0x7f0200cd;
        public static final int ic_launcher=0x7f0200cf;
        public static final int infinite_gas=0x7f0200d7;
        public static final int premium=0x7f0200f0;
        public static final int title=0x7f02011d;
        public static final int upgrade_app=0x7f020122;
        public static final int wait=0x7f020129;
    }
    public static final class id {
        public static final int free_or_premium=0x7f0b001a;
        public static final int gas_gauge=0x7f0b001b;
        public static final int infinite_gas_button=0x7f0b001d;
        public static final int menu_settings=0x7f0b0128;
        public static final int screen_main=0x7f0b0019;
        public static final int screen_wait=0x7f0b0018;
        public static final int upgrade_button=0x7f0b001c;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f0d0000;
    }
    public static final class string {
        public static final int app_name=0x7f08007a;
        public static final int hello_world=0x7f08007b;
        public static final int menu_settings=0x7f08007c;
        public static final int title_activity_main=0x7f08007d;
    }
    public static final class style {
        public static final int AppTheme=0x7f090001;
    }
}
