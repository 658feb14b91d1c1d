package br.com.pellario.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary=0x7f060036;
    public static int colorPrimaryDark=0x7f060037;
    public static int iconBackground=0x7f06007f;
    public static int notification_icon_color=0x7f060310;
    public static int splashscreen_background=0x7f060320;

    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_background=0x7f0800fd;
    public static int node_modules_exporouter_assets_arrow_down=0x7f080192;
    public static int node_modules_exporouter_assets_error=0x7f080193;
    public static int node_modules_exporouter_assets_file=0x7f080194;
    public static int node_modules_exporouter_assets_forward=0x7f080195;
    public static int node_modules_exporouter_assets_pkg=0x7f080196;
    public static int node_modules_exporouter_assets_sitemap=0x7f080197;
    public static int node_modules_exporouter_assets_unmatched=0x7f080198;
    public static int node_modules_reactnativecalendars_src_calendar_img_next=0x7f080199;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous=0x7f08019a;
    public static int node_modules_reactnativecalendars_src_img_down=0x7f08019b;
    public static int node_modules_reactnativecalendars_src_img_up=0x7f08019c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f08019d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f08019e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f08019f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801a0;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801a1;
    public static int notification_icon=0x7f0801a9;
    public static int rn_edit_text_material=0x7f0801b4;
    public static int splashscreen_logo=0x7f0801b6;
    public static int src_assets_brandlogo=0x7f0801b7;
    public static int src_assets_icons_med1=0x7f0801b8;
    public static int src_assets_icons_med2=0x7f0801b9;
    public static int src_assets_icons_med3=0x7f0801ba;
    public static int src_assets_icons_med4=0x7f0801bb;
    public static int src_assets_icons_med5=0x7f0801bc;
    public static int src_assets_icons_med6=0x7f0801bd;
    public static int src_assets_logo=0x7f0801be;

    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port=0x7f0b0046;

    private integer() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    public static int ic_launcher_monochrome=0x7f100002;
    public static int ic_launcher_round=0x7f100003;

    private mipmap() {}
  }
  public static final class raw {
    public static int keep=0x7f120001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f120015;
    public static int node_modules_expogooglefonts_plusjakartasans_200extralight_italic_plusjakartasans_200extralight_italic=0x7f120016;
    public static int node_modules_expogooglefonts_plusjakartasans_200extralight_plusjakartasans_200extralight=0x7f120017;
    public static int node_modules_expogooglefonts_plusjakartasans_300light_italic_plusjakartasans_300light_italic=0x7f120018;
    public static int node_modules_expogooglefonts_plusjakartasans_300light_plusjakartasans_300light=0x7f120019;
    public static int node_modules_expogooglefonts_plusjakartasans_400regular_italic_plusjakartasans_400regular_italic=0x7f12001a;
    public static int node_modules_expogooglefonts_plusjakartasans_400regular_plusjakartasans_400regular=0x7f12001b;
    public static int node_modules_expogooglefonts_plusjakartasans_500medium_italic_plusjakartasans_500medium_italic=0x7f12001c;
    public static int node_modules_expogooglefonts_plusjakartasans_500medium_plusjakartasans_500medium=0x7f12001d;
    public static int node_modules_expogooglefonts_plusjakartasans_600semibold_italic_plusjakartasans_600semibold_italic=0x7f12001e;
    public static int node_modules_expogooglefonts_plusjakartasans_600semibold_plusjakartasans_600semibold=0x7f12001f;
    public static int node_modules_expogooglefonts_plusjakartasans_700bold_italic_plusjakartasans_700bold_italic=0x7f120020;
    public static int node_modules_expogooglefonts_plusjakartasans_700bold_plusjakartasans_700bold=0x7f120021;
    public static int node_modules_expogooglefonts_plusjakartasans_800extrabold_italic_plusjakartasans_800extrabold_italic=0x7f120022;
    public static int node_modules_expogooglefonts_plusjakartasans_800extrabold_plusjakartasans_800extrabold=0x7f120023;
    public static int src_assets_agenda_bgbig=0x7f120024;
    public static int src_assets_agenda_bgsmall=0x7f120025;
    public static int src_assets_agenda_cardchevron=0x7f120026;
    public static int src_assets_agenda_nextchevron=0x7f120027;
    public static int src_assets_agenda_plus=0x7f120028;
    public static int src_assets_agenda_repeat=0x7f120029;
    public static int src_assets_agenda_weekchevron=0x7f12002a;
    public static int src_assets_auth_googlemark=0x7f12002b;
    public static int src_assets_auth_icoback=0x7f12002c;
    public static int src_assets_auth_icoeye=0x7f12002d;
    public static int src_assets_auth_icolock=0x7f12002e;
    public static int src_assets_auth_icomail=0x7f12002f;
    public static int src_assets_auth_icophone=0x7f120030;
    public static int src_assets_auth_icoshield=0x7f120031;
    public static int src_assets_auth_icouser=0x7f120032;
    public static int src_assets_auth_loginpiecebig=0x7f120033;
    public static int src_assets_auth_loginpiecesmall=0x7f120034;
    public static int src_assets_auth_regpiecebig=0x7f120035;
    public static int src_assets_auth_regpiecesmall=0x7f120036;
    public static int src_assets_cadastro_icocamera=0x7f120037;
    public static int src_assets_cadastro_icocheckwhite=0x7f120038;
    public static int src_assets_cadastro_icoplus=0x7f120039;
    public static int src_assets_cadastro_icoshield=0x7f12003a;
    public static int src_assets_documentos_chevron16=0x7f12003b;
    public static int src_assets_documentos_detcalendar=0x7f12003c;
    public static int src_assets_documentos_detedit=0x7f12003d;
    public static int src_assets_documentos_detsendwhite=0x7f12003e;
    public static int src_assets_documentos_dettrash=0x7f12003f;
    public static int src_assets_documentos_editfile=0x7f120040;
    public static int src_assets_documentos_mainpiecebig=0x7f120041;
    public static int src_assets_documentos_mainpiecesmall=0x7f120042;
    public static int src_assets_documentos_pickfile=0x7f120043;
    public static int src_assets_documentos_pickimage=0x7f120044;
    public static int src_assets_documentos_plus=0x7f120045;
    public static int src_assets_documentos_qacard=0x7f120046;
    public static int src_assets_documentos_qaidentidade=0x7f120047;
    public static int src_assets_documentos_qaplano=0x7f120048;
    public static int src_assets_documentos_rowchevron=0x7f120049;
    public static int src_assets_documentos_rowimagem=0x7f12004a;
    public static int src_assets_documentos_rowlaudo=0x7f12004b;
    public static int src_assets_documentos_rowrecibo=0x7f12004c;
    public static int src_assets_documentos_search=0x7f12004d;
    public static int src_assets_documentos_send=0x7f12004e;
    public static int src_assets_home_areachevron=0x7f12004f;
    public static int src_assets_home_areahealth=0x7f120050;
    public static int src_assets_home_areaheart=0x7f120051;
    public static int src_assets_home_areanetwork=0x7f120052;
    public static int src_assets_home_areapeople=0x7f120053;
    public static int src_assets_home_bgpiecebig=0x7f120054;
    public static int src_assets_home_bgpiecesmall=0x7f120055;
    public static int src_assets_home_diarioback=0x7f120056;
    public static int src_assets_home_diariochevrondown=0x7f120057;
    public static int src_assets_home_diarioglass=0x7f120058;
    public static int src_assets_home_diariomedal=0x7f120059;
    public static int src_assets_home_diariomood1=0x7f12005a;
    public static int src_assets_home_diariomood2=0x7f12005b;
    public static int src_assets_home_diariomood3=0x7f12005c;
    public static int src_assets_home_diariomood4=0x7f12005d;
    public static int src_assets_home_diariomood5=0x7f12005e;
    public static int src_assets_home_doccamera=0x7f12005f;
    public static int src_assets_home_doccarteira=0x7f120060;
    public static int src_assets_home_doccheck=0x7f120061;
    public static int src_assets_home_docchevron=0x7f120062;
    public static int src_assets_home_docclose=0x7f120063;
    public static int src_assets_home_docidentidade=0x7f120064;
    public static int src_assets_home_docimagem=0x7f120065;
    public static int src_assets_home_doclab=0x7f120066;
    public static int src_assets_home_doclabchip=0x7f120067;
    public static int src_assets_home_doclaudo=0x7f120068;
    public static int src_assets_home_docrecibo=0x7f120069;
    public static int src_assets_home_docupload=0x7f12006a;
    public static int src_assets_home_evtbell=0x7f12006b;
    public static int src_assets_home_evtcalendar=0x7f12006c;
    public static int src_assets_home_evtcheckwhite=0x7f12006d;
    public static int src_assets_home_evtchevrondown=0x7f12006e;
    public static int src_assets_home_evtclock=0x7f12006f;
    public static int src_assets_home_evtclose=0x7f120070;
    public static int src_assets_home_evtedit=0x7f120071;
    public static int src_assets_home_evtnotes=0x7f120072;
    public static int src_assets_home_evtpin=0x7f120073;
    public static int src_assets_home_evttrash=0x7f120074;
    public static int src_assets_home_icocard=0x7f120075;
    public static int src_assets_home_icocheckgreen=0x7f120076;
    public static int src_assets_home_icocheckwhite16=0x7f120077;
    public static int src_assets_home_icochevronagenda=0x7f120078;
    public static int src_assets_home_icochevronmeds=0x7f120079;
    public static int src_assets_home_icochevronsus=0x7f12007a;
    public static int src_assets_home_icoclock=0x7f12007b;
    public static int src_assets_home_icoclosegold=0x7f12007c;
    public static int src_assets_home_icocopy=0x7f12007d;
    public static int src_assets_home_icomedliquid=0x7f12007e;
    public static int src_assets_home_icomedpill=0x7f12007f;
    public static int src_assets_home_icopeoplegold=0x7f120080;
    public static int src_assets_home_icosuscard=0x7f120081;
    public static int src_assets_home_medcheck=0x7f120082;
    public static int src_assets_home_medchevrondown=0x7f120083;
    public static int src_assets_home_medclock=0x7f120084;
    public static int src_assets_home_medclose=0x7f120085;
    public static int src_assets_home_meddose=0x7f120086;
    public static int src_assets_home_mededit=0x7f120087;
    public static int src_assets_home_medheart=0x7f120088;
    public static int src_assets_home_mednotes=0x7f120089;
    public static int src_assets_home_medplus=0x7f12008a;
    public static int src_assets_home_medsave=0x7f12008b;
    public static int src_assets_home_medstock=0x7f12008c;
    public static int src_assets_home_medtrash=0x7f12008d;
    public static int src_assets_home_qacalendar=0x7f12008e;
    public static int src_assets_home_qachart=0x7f12008f;
    public static int src_assets_home_qadiary=0x7f120090;
    public static int src_assets_home_qadoc=0x7f120091;
    public static int src_assets_home_qapill=0x7f120092;
    public static int src_assets_home_qaplus=0x7f120093;
    public static int src_assets_medicamentos_bgpiecebig=0x7f120094;
    public static int src_assets_medicamentos_icocheckcircle=0x7f120095;
    public static int src_assets_medicamentos_icocheckgreen=0x7f120096;
    public static int src_assets_medicamentos_icochevron=0x7f120097;
    public static int src_assets_medicamentos_icoliquid=0x7f120098;
    public static int src_assets_medicamentos_icopill=0x7f120099;
    public static int src_assets_medicamentos_icopluswhite=0x7f12009a;
    public static int src_assets_onboarding_icobell=0x7f12009b;
    public static int src_assets_onboarding_icocalendar=0x7f12009c;
    public static int src_assets_onboarding_icocalendarsm=0x7f12009d;
    public static int src_assets_onboarding_icocheckempty=0x7f12009e;
    public static int src_assets_onboarding_icochecksm=0x7f12009f;
    public static int src_assets_onboarding_icocheckwhite=0x7f1200a0;
    public static int src_assets_onboarding_icochevronleft=0x7f1200a1;
    public static int src_assets_onboarding_icochevronrightwhite=0x7f1200a2;
    public static int src_assets_onboarding_icofile=0x7f1200a3;
    public static int src_assets_onboarding_icoheart=0x7f1200a4;
    public static int src_assets_onboarding_icopill=0x7f1200a5;
    public static int src_assets_onboarding_icoshare=0x7f1200a6;
    public static int src_assets_onboarding_icouser=0x7f1200a7;
    public static int src_assets_onboarding_s1arcbr=0x7f1200a8;
    public static int src_assets_onboarding_s1arctl=0x7f1200a9;
    public static int src_assets_onboarding_s1puzzlebig=0x7f1200aa;
    public static int src_assets_onboarding_s1puzzleside=0x7f1200ab;
    public static int src_assets_onboarding_s2arcbr=0x7f1200ac;
    public static int src_assets_onboarding_s2arctl=0x7f1200ad;
    public static int src_assets_onboarding_s2puzzlebig=0x7f1200ae;
    public static int src_assets_onboarding_s2puzzleside=0x7f1200af;
    public static int src_assets_onboarding_s3arcbr=0x7f1200b0;
    public static int src_assets_onboarding_s3arctl=0x7f1200b1;
    public static int src_assets_onboarding_s3puzzlebig=0x7f1200b2;
    public static int src_assets_onboarding_s3puzzleside=0x7f1200b3;
    public static int src_assets_perfil_decoauthmid=0x7f1200b4;
    public static int src_assets_perfil_decoauthtop=0x7f1200b5;
    public static int src_assets_perfil_decoblobmid=0x7f1200b6;
    public static int src_assets_perfil_decoblobtop=0x7f1200b7;
    public static int src_assets_perfil_icoalert=0x7f1200b8;
    public static int src_assets_perfil_icobackchevron=0x7f1200b9;
    public static int src_assets_perfil_icochevron16=0x7f1200ba;
    public static int src_assets_perfil_icochevron18=0x7f1200bb;
    public static int src_assets_perfil_icoeye=0x7f1200bc;
    public static int src_assets_perfil_icoeye18=0x7f1200bd;
    public static int src_assets_perfil_icoforum=0x7f1200be;
    public static int src_assets_perfil_icoglobe=0x7f1200bf;
    public static int src_assets_perfil_icoheart=0x7f1200c0;
    public static int src_assets_perfil_icologout=0x7f1200c1;
    public static int src_assets_perfil_icopencil=0x7f1200c2;
    public static int src_assets_perfil_icophone=0x7f1200c3;
    public static int src_assets_perfil_icoplus=0x7f1200c4;
    public static int src_assets_perfil_icostethoscope=0x7f1200c5;
    public static int src_assets_perfil_icousers=0x7f1200c6;
    public static int src_assets_sounds_alarm=0x7f1200c7;
    public static int src_assets_sounds_ambient=0x7f1200c8;

    private raw() {}
  }
  public static final class string {
    public static int app_name=0x7f13001d;
    public static int expo_splash_screen_resize_mode=0x7f1300af;
    public static int expo_splash_screen_status_bar_translucent=0x7f1300b0;
    public static int expo_system_ui_user_interface_style=0x7f1300b1;
    public static int react_native_dev_server_ip=0x7f130146;

    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f14000d;
    public static int Theme_App_SplashScreen=0x7f140242;

    private style() {}
  }
}
