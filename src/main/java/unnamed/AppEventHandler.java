/*
 * Bundles many one-argument callbacks into a single Kotlin function-reference object. The byte
 * kind, fixed at construction, picks the branch that invoke runs, and the bound receiver is the
 * object that branch works on. Most branches write into view-model or resolver state flows, or
 * launch coroutine tasks, and return Unit. Kinds 2 to 8 return the result of an entity-to-JSON
 * conversion or a newly built entity. Kind 17 returns a drawable id from resolveDrawable, which
 * hashes a name into one of 128 buckets and asks that bucket's lookup for the id, giving 0 when no
 * name matches. The receiver and the argument must have the types the chosen branch casts them to,
 * or invoke throws ClassCastException.
 */
package unnamed;

import com.italiano.iglass.MainActivity;
import com.italiano.iglass.R;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import org.json.JSONObject;

/**
 * Each instance is one callback. The receiver kept by the Kotlin function-reference base is the
 * target, and kind chooses which of the branches in invoke runs against it.
 */
public final class AppEventHandler extends FunctionReferenceImpl implements ValueFunction {
    /**
     * Branch selector, read once per invoke. Values 0 to 27 each have their own case. Every other
     * value, including 28 and any negative byte, falls into the default branch, which fills the
     * sixth resolver-state field.
     */
    public final byte kind;

    /**
     * The first six arguments go unchanged to the function-reference base, which stores receiver
     * for invoke to read. invoke always takes exactly one argument, whatever the kind.
     */
    public AppEventHandler(int arity, Object receiver, Class type, String name, String fieldDesc, int flags, byte kind) {
        super(arity, receiver, type, name, fieldDesc, flags);
        this.kind = kind;
    }

    // Maps a drawable name to its resource id; names are spread over 128 buckets by hash, 0 when unknown.
    public Integer resolveDrawable(String name) {
        // Throws NullPointerException for a null name before any hashing, so a null never reaches
        // a bucket lookup.
        name.getClass();
        // Masking keeps the low seven bits, so every hash, negative ones included, maps into 0 to
        // 127. For example, "a".hashCode() is 97, which gives bucket 97 and IconShard13.bucket97,
        // while a hash of -1 gives bucket 127.
        int bucket = name.hashCode() & 0x7f;
        // Stays 0 when the chosen bucket has no entry for the name, so callers read 0 as an
        // unknown name.
        int drawable = 0;
        // Buckets are spread over the shard classes with no fixed pattern, for example 0, 1, 7 and
        // 31 all go to IconShard0. A new name must go into the lookup for the bucket its own hash
        // selects, or it is never found.
        switch (bucket) {
            case 0:
                drawable = IconShard0.bucket0(name);
                break;
            case 1:
                drawable = IconShard0.bucket1(name);
                break;
            case 2:
                drawable = IconShard2.bucket2(name);
                break;
            case 3:
                drawable = IconShard3.bucket3(name);
                break;
            case 4:
                drawable = IconShard4.bucket4(name);
                break;
            case 5:
                drawable = IconShard5.bucket5(name);
                break;
            case 6:
                drawable = IconShard6.bucket6(name);
                break;
            case 7:
                drawable = IconShard0.bucket7(name);
                break;
            case 8:
                drawable = IconShard2.bucket8(name);
                break;
            case 9:
                drawable = IconShard3.bucket9(name);
                break;
            case 10:
                drawable = IconShard2.bucket10(name);
                break;
            case 11:
                drawable = IconShard3.bucket11(name);
                break;
            case 12:
                drawable = IconShard5.bucket12(name);
                break;
            case 13:
                drawable = IconShard13.bucket13(name);
                break;
            case 14:
                drawable = IconShard4.bucket14(name);
                break;
            case 15:
                drawable = IconShard15.bucket15(name);
                break;
            case 16:
                drawable = IconShard3.bucket16(name);
                break;
            case 17:
                drawable = IconShard17.bucket17(name);
                break;
            case 18:
                drawable = IconShard2.bucket18(name);
                break;
            case 19:
                drawable = IconShard19.bucket19(name);
                break;
            case 20:
                drawable = IconShard20.bucket20(name);
                break;
            case 21:
                drawable = IconShard6.bucket21(name);
                break;
            case 22:
                drawable = IconShard22.bucket22(name);
                break;
            case 23:
                drawable = IconShard23.bucket23(name);
                break;
            case 24:
                drawable = IconShard5.bucket24(name);
                break;
            case 25:
                drawable = IconShard13.bucket25(name);
                break;
            case 26:
                drawable = IconShard4.bucket26(name);
                break;
            case 27:
                drawable = IconShard15.bucket27(name);
                break;
            case 28:
                drawable = IconShard3.bucket28(name);
                break;
            case 29:
                drawable = IconShard17.bucket29(name);
                break;
            case 30:
                drawable = IconShard19.bucket30(name);
                break;
            case 31:
                drawable = IconShard0.bucket31(name);
                break;
            case 32:
                drawable = IconShard20.bucket32(name);
                break;
            case 33:
                drawable = IconShard6.bucket33(name);
                break;
            case 34:
                drawable = IconShard22.bucket34(name);
                break;
            case 35:
                drawable = IconShard23.bucket35(name);
                break;
            case 36:
                drawable = IconShard5.bucket36(name);
                break;
            case 37:
                drawable = IconShard13.bucket37(name);
                break;
            case 38:
                drawable = IconShard4.bucket38(name);
                break;
            case 39:
                drawable = IconShard15.bucket39(name);
                break;
            case 40:
                drawable = IconShard17.bucket40(name);
                break;
            case 41:
                drawable = IconShard2.bucket41(name);
                break;
            case 42:
                drawable = IconShard19.bucket42(name);
                break;
            case 43:
                drawable = IconShard0.bucket43(name);
                break;
            case 44:
                drawable = IconShard20.bucket44(name);
                break;
            case 45:
                drawable = IconShard6.bucket45(name);
                break;
            case 46:
                drawable = IconShard22.bucket46(name);
                break;
            case 47:
                drawable = IconShard23.bucket47(name);
                break;
            case 48:
                drawable = IconShard5.bucket48(name);
                break;
            case 49:
                drawable = IconShard13.bucket49(name);
                break;
            case 50:
                drawable = IconShard15.bucket50(name);
                break;
            case 51:
                drawable = IconShard3.bucket51(name);
                break;
            case 52:
                drawable = IconShard17.bucket52(name);
                break;
            case 53:
                drawable = IconShard2.bucket53(name);
                break;
            case 54:
                drawable = IconShard19.bucket54(name);
                break;
            case 55:
                drawable = IconShard0.bucket55(name);
                break;
            case 56:
                drawable = IconShard20.bucket56(name);
                break;
            case 57:
                drawable = IconShard6.bucket57(name);
                break;
            case 58:
                drawable = IconShard22.bucket58(name);
                break;
            case 59:
                drawable = IconShard23.bucket59(name);
                break;
            case 60:
                drawable = IconShard13.bucket60(name);
                break;
            case 61:
                drawable = IconShard4.bucket61(name);
                break;
            case 62:
                drawable = IconShard15.bucket62(name);
                break;
            case 63:
                drawable = IconShard3.bucket63(name);
                break;
            case 64:
                drawable = IconShard17.bucket64(name);
                break;
            case 65:
                drawable = IconShard2.bucket65(name);
                break;
            case 66:
                drawable = IconShard19.bucket66(name);
                break;
            case 67:
                drawable = IconShard0.bucket67(name);
                break;
            case 68:
                // Bucket 68 is resolved inline. Every name here must also hash to 68 after
                // masking, or the lookup never reaches it. Exact, case-sensitive match on the
                // whole name.
                switch (name) {
                    case "accolade":
                        drawable = R.drawable.accolade;
                        break;
                    case "whitebit":
                        drawable = R.drawable.whitebit;
                        break;
                    case "sleeper":
                        drawable = R.drawable.sleeper;
                        break;
                    case "gps_satellites_viewer":
                        drawable = R.drawable.gps_satellites_viewer;
                        break;
                    case "sats_mdm":
                        drawable = R.drawable.sats_mdm;
                        break;
                    case "accesspay":
                        drawable = R.drawable.accesspay;
                        break;
                    case "super_meat_boy_forever":
                        drawable = R.drawable.super_meat_boy_forever;
                        break;
                    case "copy_text_on_screen":
                        drawable = R.drawable.copy_text_on_screen;
                        break;
                    case "easybuy":
                        drawable = R.drawable.easybuy;
                        break;
                    case "pdf_to_image":
                        drawable = R.drawable.pdf_to_image;
                        break;
                    case "quintoandar":
                        drawable = R.drawable.quintoandar;
                        break;
                    case "altin_fiyatlari":
                        drawable = R.drawable.altin_fiyatlari;
                        break;
                    case "ecocash":
                        drawable = R.drawable.ecocash;
                        break;
                    case "study_fetch":
                        drawable = R.drawable.study_fetch;
                        break;
                    case "google_earth":
                        drawable = R.drawable.google_earth;
                        break;
                    case "nbgalaxy":
                        drawable = R.drawable.nbgalaxy;
                        break;
                    case "hatena_blog":
                        drawable = R.drawable.hatena_blog;
                        break;
                    case "plumb_bob":
                        drawable = R.drawable.plumb_bob;
                        break;
                    case "choo_choo_charles":
                        drawable = R.drawable.choo_choo_charles;
                        break;
                    case "tataneu":
                        drawable = R.drawable.tataneu;
                        break;
                    case "abu_dhabi_taxi":
                        drawable = R.drawable.abu_dhabi_taxi;
                        break;
                    case "chroma_lab":
                        drawable = R.drawable.chroma_lab;
                        break;
                    case "oken_scanner":
                        drawable = R.drawable.oken_scanner;
                        break;
                    case "darwinbox":
                        drawable = R.drawable.darwinbox;
                        break;
                    case "a_1942":
                        drawable = R.drawable.a_1942;
                        break;
                    case "etv_win":
                        drawable = R.drawable.etv_win;
                        break;
                    case "cookpad_br":
                        drawable = R.drawable.cookpad_br;
                        break;
                    case "loterias_mobile":
                        drawable = R.drawable.loterias_mobile;
                        break;
                    case "nhk_world":
                        drawable = R.drawable.nhk_world;
                        break;
                    case "howwefeel":
                        drawable = R.drawable.howwefeel;
                        break;
                    case "kids_puzzle_toddlers":
                        drawable = R.drawable.kids_puzzle_toddlers;
                        break;
                    case "a_3drop":
                        drawable = R.drawable.a_3drop;
                        break;
                    case "domain":
                        drawable = R.drawable.domain;
                        break;
                    case "eeezap":
                        drawable = R.drawable.eeezap;
                        break;
                    case "efecty":
                        drawable = R.drawable.efecty;
                        break;
                    case "smoke_and_glass":
                        drawable = R.drawable.smoke_and_glass;
                        break;
                    case "fithub":
                        drawable = R.drawable.fithub;
                        break;
                    case "ez_link":
                        drawable = R.drawable.ez_link;
                        break;
                    case "juasapp":
                        drawable = R.drawable.juasapp;
                        break;
                    case "krisha_kz":
                        drawable = R.drawable.krisha_kz;
                        break;
                    case "toggldev":
                        drawable = R.drawable.toggldev;
                        break;
                    case "eagle_one_fcu":
                        drawable = R.drawable.eagle_one_fcu;
                        break;
                    case "abc_app":
                        drawable = R.drawable.abc_app;
                        break;
                    case "icondo":
                        drawable = R.drawable.icondo;
                        break;
                    case "sound_analyzer_pro":
                        drawable = R.drawable.sound_analyzer_pro;
                        break;
                    case "skyline_blue":
                        drawable = R.drawable.skyline_blue;
                        break;
                    case "yahoo_auction":
                        drawable = R.drawable.yahoo_auction;
                        break;
                    case "moveat":
                        drawable = R.drawable.moveat;
                        break;
                    case "gear_navigation":
                        drawable = R.drawable.gear_navigation;
                        break;
                    case "my_meo":
                        drawable = R.drawable.my_meo;
                        break;
                    case "neomix":
                        drawable = R.drawable.neomix;
                        break;
                    case "nesine":
                        drawable = R.drawable.nesine;
                        break;
                    case "netcom":
                        drawable = R.drawable.netcom;
                        break;
                    case "inter_miami_cf":
                        drawable = R.drawable.inter_miami_cf;
                        break;
                    case "dubai_police":
                        drawable = R.drawable.dubai_police;
                        break;
                    case "samsung_signage_mobile":
                        drawable = R.drawable.samsung_signage_mobile;
                        break;
                    case "genetec_mobile":
                        drawable = R.drawable.genetec_mobile;
                        break;
                    case "spatial_touch":
                        drawable = R.drawable.spatial_touch;
                        break;
                    case "youtrip":
                        drawable = R.drawable.youtrip;
                        break;
                    case "pop_uk":
                        drawable = R.drawable.pop_uk;
                        break;
                    case "bedrockconnect":
                        drawable = R.drawable.bedrockconnect;
                        break;
                    case "cuantollevo":
                        drawable = R.drawable.cuantollevo;
                        break;
                    case "candyfloss":
                        drawable = R.drawable.candyfloss;
                        break;
                    case "rework":
                        drawable = R.drawable.rework;
                        break;
                    case "brainwell":
                        drawable = R.drawable.brainwell;
                        break;
                    case "paywithcharlie":
                        drawable = R.drawable.paywithcharlie;
                        break;
                    case "stippl":
                        drawable = R.drawable.stippl;
                        break;
                    case "svatky":
                        drawable = R.drawable.svatky;
                        break;
                    case "swappa":
                        drawable = R.drawable.swappa;
                        break;
                    case "amplifi":
                        drawable = R.drawable.amplifi;
                        break;
                    case "acalendar_calendar_25":
                        drawable = R.drawable.acalendar_calendar_25;
                        break;
                    case "moodtools":
                        drawable = R.drawable.moodtools;
                        break;
                    case "uniqlo":
                        drawable = R.drawable.uniqlo;
                        break;
                    case "vicare":
                        drawable = R.drawable.vicare;
                        break;
                    case "vidhub":
                        drawable = R.drawable.vidhub;
                        break;
                    case "imaging_edge":
                        drawable = R.drawable.imaging_edge;
                        break;
                    case "flexoes":
                        drawable = R.drawable.flexoes;
                        break;
                    case "okul_guvenligi":
                        drawable = R.drawable.okul_guvenligi;
                        break;
                    case "bitdefender_parental":
                        drawable = R.drawable.bitdefender_parental;
                        break;
                    case "algorithms_in_c":
                        drawable = R.drawable.algorithms_in_c;
                        break;
                    case "microsoft_edge_dev":
                        drawable = R.drawable.microsoft_edge_dev;
                        break;
                    case "zomato":
                        drawable = R.drawable.zomato;
                        break;
                    case "airtable":
                        drawable = R.drawable.airtable;
                        break;
                    case "another_eden":
                        drawable = R.drawable.another_eden;
                        break;
                    case "edh_shieldmate":
                        drawable = R.drawable.edh_shieldmate;
                        break;
                    case "td_authenticate":
                        drawable = R.drawable.td_authenticate;
                        break;
                    case "abc_listen":
                        drawable = R.drawable.abc_listen;
                        break;
                    case "emporia_energy":
                        drawable = R.drawable.emporia_energy;
                        break;
                    case "easy_notes":
                        drawable = R.drawable.easy_notes;
                        break;
                    case "banco_security":
                        drawable = R.drawable.banco_security;
                        break;
                    case "glucodatahandler":
                        drawable = R.drawable.glucodatahandler;
                        break;
                    case "merida_movil":
                        drawable = R.drawable.merida_movil;
                        break;
                    case "my_renault":
                        drawable = R.drawable.my_renault;
                        break;
                    case "crisp_market":
                        drawable = R.drawable.crisp_market;
                        break;
                    case "hungerbox_cafe":
                        drawable = R.drawable.hungerbox_cafe;
                        break;
                    case "teamdevcallingme":
                        drawable = R.drawable.teamdevcallingme;
                        break;
                    case "yandex_fuel":
                        drawable = R.drawable.yandex_fuel;
                        break;
                    case "momo_psb":
                        drawable = R.drawable.momo_psb;
                        break;
                    case "google_lens":
                        drawable = R.drawable.google_lens;
                        break;
                    case "hotelscombined":
                        drawable = R.drawable.hotelscombined;
                        break;
                    case "manga_fox":
                        drawable = R.drawable.manga_fox;
                        break;
                    case "mattermost":
                        drawable = R.drawable.mattermost;
                        break;
                    case "good_times":
                        drawable = R.drawable.good_times;
                        break;
                    case "parentplus":
                        drawable = R.drawable.parentplus;
                        break;
                    case "max_payne":
                        drawable = R.drawable.max_payne;
                        break;
                    case "maccaron":
                        drawable = R.drawable.maccaron;
                        break;
                    case "the_noexistencen_of_you_and_me":
                        drawable = R.drawable.the_noexistencen_of_you_and_me;
                        break;
                    case "whats_web":
                        drawable = R.drawable.whats_web;
                        break;
                    case "bilhold":
                        drawable = R.drawable.bilhold;
                        break;
                    case "turnstile":
                        drawable = R.drawable.turnstile;
                        break;
                    case "birdnet":
                        drawable = R.drawable.birdnet;
                        break;
                    case "edponline":
                        drawable = R.drawable.edponline;
                        break;
                    case "lcwaikiki":
                        drawable = R.drawable.lcwaikiki;
                        break;
                    case "magister":
                        drawable = R.drawable.magister;
                        break;
                    case "business_calendar_13":
                        drawable = R.drawable.business_calendar_13;
                        break;
                    case "blazetv":
                        drawable = R.drawable.blazetv;
                        break;
                    case "football_strike":
                        drawable = R.drawable.football_strike;
                        break;
                    case "amp":
                        drawable = R.drawable.amp;
                        break;
                    case "boq":
                        drawable = R.drawable.boq;
                        break;
                    case "dq1":
                        drawable = R.drawable.dq1;
                        break;
                    case "uds":
                        drawable = R.drawable.uds;
                        break;
                    case "fltr":
                        drawable = R.drawable.fltr;
                        break;
                    case "hk01":
                        drawable = R.drawable.hk01;
                        break;
                    case "hilo":
                        drawable = R.drawable.hilo;
                        break;
                    case "isic":
                        drawable = R.drawable.isic;
                        break;
                    case "momo":
                        drawable = R.drawable.momo;
                        break;
                    case "mpop":
                        drawable = R.drawable.mpop;
                        break;
                    case "secu":
                        drawable = R.drawable.secu;
                        break;
                    case "ulta":
                        drawable = R.drawable.ulta;
                        break;
                    case "google_digital_wellbeing":
                        drawable = R.drawable.google_digital_wellbeing;
                        break;
                    case "happy_color":
                        drawable = R.drawable.happy_color;
                        break;
                    case "kazoo":
                        drawable = R.drawable.kazoo;
                        break;
                    case "latch":
                        drawable = R.drawable.latch;
                        break;
                    case "moute":
                        drawable = R.drawable.moute;
                        break;
                    case "pasmo":
                        drawable = R.drawable.pasmo;
                        break;
                    case "polri":
                        drawable = R.drawable.polri;
                        break;
                    case "punto":
                        drawable = R.drawable.punto;
                        break;
                    case "repov":
                        drawable = R.drawable.repov;
                        break;
                    case "scoot":
                        drawable = R.drawable.scoot;
                        break;
                    case "toyou":
                        drawable = R.drawable.toyou;
                        break;
                    case "vimeo":
                        drawable = R.drawable.vimeo;
                        break;
                    case "xvast":
                        drawable = R.drawable.xvast;
                        break;
                    case "morphmarket":
                        drawable = R.drawable.morphmarket;
                        break;
                    case "pdf_reader_and_editor":
                        drawable = R.drawable.pdf_reader_and_editor;
                        break;
                    case "wongnai_merchant_app":
                        drawable = R.drawable.wongnai_merchant_app;
                        break;
                    case "archery_clash":
                        drawable = R.drawable.archery_clash;
                        break;
                    case "olympia_purple":
                        drawable = R.drawable.olympia_purple;
                        break;
                    case "goodapp":
                        drawable = R.drawable.goodapp;
                        break;
                    case "waitrose":
                        drawable = R.drawable.waitrose;
                        break;
                    case "amc_theatres":
                        drawable = R.drawable.amc_theatres;
                        break;
                    case "zee_cast":
                        drawable = R.drawable.zee_cast;
                        break;
                    case "loopring_wallet":
                        drawable = R.drawable.loopring_wallet;
                        break;
                    case "touchtask":
                        drawable = R.drawable.touchtask;
                        break;
                    case "osheden_wallpapers":
                        drawable = R.drawable.osheden_wallpapers;
                        break;
                    case "lux_vpn":
                        drawable = R.drawable.lux_vpn;
                        break;
                    case "great_wolf":
                        drawable = R.drawable.great_wolf;
                        break;
                    case "chrome_valley":
                        drawable = R.drawable.chrome_valley;
                        break;
                    case "generic_health":
                        drawable = R.drawable.generic_health;
                        break;
                    case "quentro":
                        drawable = R.drawable.quentro;
                        break;
                    case "onecustomer":
                        drawable = R.drawable.onecustomer;
                        break;
                    case "docmorris":
                        drawable = R.drawable.docmorris;
                        break;
                    case "stitchfix":
                        drawable = R.drawable.stitchfix;
                        break;
                    case "cho_tot":
                        drawable = R.drawable.cho_tot;
                        break;
                    case "mangotv":
                        drawable = R.drawable.mangotv;
                        break;
                    case "intratuin":
                        drawable = R.drawable.intratuin;
                        break;
                    case "clips_ai":
                        drawable = R.drawable.clips_ai;
                        break;
                    case "painting":
                        drawable = R.drawable.painting;
                        break;
                    case "clip_studio_paint":
                        drawable = R.drawable.clip_studio_paint;
                        break;
                    case "maximum_mobil":
                        drawable = R.drawable.maximum_mobil;
                        break;
                    case "a_2_nabiji":
                        drawable = R.drawable.a_2_nabiji;
                        break;
                    case "cuisine":
                        drawable = R.drawable.cuisine;
                        break;
                    case "my_chihiros":
                        drawable = R.drawable.my_chihiros;
                        break;
                    case "waterbean_coffee":
                        drawable = R.drawable.waterbean_coffee;
                        break;
                    case "mit_technology_review":
                        drawable = R.drawable.mit_technology_review;
                        break;
                    case "memodechets":
                        drawable = R.drawable.memodechets;
                        break;
                    case "starnote":
                        drawable = R.drawable.starnote;
                        break;
                    case "fastshopping":
                        drawable = R.drawable.fastshopping;
                        break;
                    case "nomorebackground":
                        drawable = R.drawable.nomorebackground;
                        break;
                    case "bajionet_movil":
                        drawable = R.drawable.bajionet_movil;
                        break;
                    case "nx_mticket":
                        drawable = R.drawable.nx_mticket;
                        break;
                    case "tricount":
                        drawable = R.drawable.tricount;
                        break;
                    case "nordpass":
                        drawable = R.drawable.nordpass;
                        break;
                    case "runcobo":
                        drawable = R.drawable.runcobo;
                        break;
                    case "ktb_customer":
                        drawable = R.drawable.ktb_customer;
                        break;
                    case "opentable":
                        drawable = R.drawable.opentable;
                        break;
                    case "celcom_life":
                        drawable = R.drawable.celcom_life;
                        break;
                    case "vacu_mobile":
                        drawable = R.drawable.vacu_mobile;
                        break;
                    case "loandepot":
                        drawable = R.drawable.loandepot;
                        break;
                    case "nothing_iconpack":
                        drawable = R.drawable.nothing_iconpack;
                        break;
                    case "the_hartford":
                        drawable = R.drawable.the_hartford;
                        break;
                    case "ihancer":
                        drawable = R.drawable.ihancer;
                        break;
                    case "fluent_forever":
                        drawable = R.drawable.fluent_forever;
                        break;
                    case "bernabei":
                        drawable = R.drawable.bernabei;
                        break;
                    case "netmeds":
                        drawable = R.drawable.netmeds;
                        break;
                    case "olympia_benefits":
                        drawable = R.drawable.olympia_benefits;
                        break;
                    case "feiyu_scorp":
                        drawable = R.drawable.feiyu_scorp;
                        break;
                    case "cedar_point":
                        drawable = R.drawable.cedar_point;
                        break;
                    case "initial":
                        drawable = R.drawable.initial;
                        break;
                    case "caferacer":
                        drawable = R.drawable.caferacer;
                        break;
                    case "digilog_tv":
                        drawable = R.drawable.digilog_tv;
                        break;
                    case "alexa_commands":
                        drawable = R.drawable.alexa_commands;
                        break;
                    case "six_app":
                        drawable = R.drawable.six_app;
                        break;
                    case "boost_juice":
                        drawable = R.drawable.boost_juice;
                        break;
                    // Names that hash to 68 but are not listed here keep the id 0.
                    default:
                        break;
                }
                // Needed so that bucket 68 does not fall through into the bucket 69 lookup, which
                // would overwrite the id just found.
                break;
            case 69:
                drawable = IconShard20.bucket69(name);
                break;
            case 70:
                drawable = IconShard22.bucket70(name);
                break;
            case 71:
                drawable = IconShard23.bucket71(name);
                break;
            case 72:
                drawable = IconShard5.bucket72(name);
                break;
            case 73:
                drawable = IconShard13.bucket73(name);
                break;
            case 74:
                drawable = IconShard4.bucket74(name);
                break;
            case 75:
                drawable = IconShard15.bucket75(name);
                break;
            case 76:
                drawable = IconShard3.bucket76(name);
                break;
            case 77:
                drawable = IconShard17.bucket77(name);
                break;
            case 78:
                drawable = IconShard2.bucket78(name);
                break;
            case 79:
                drawable = IconShard19.bucket79(name);
                break;
            case 80:
                drawable = IconShard20.bucket80(name);
                break;
            case 81:
                drawable = IconShard6.bucket81(name);
                break;
            case 82:
                drawable = IconShard22.bucket82(name);
                break;
            case 83:
                drawable = IconShard23.bucket83(name);
                break;
            case 84:
                drawable = IconShard5.bucket84(name);
                break;
            case 85:
                drawable = IconShard13.bucket85(name);
                break;
            case 86:
                drawable = IconShard4.bucket86(name);
                break;
            case 87:
                drawable = IconShard15.bucket87(name);
                break;
            case 88:
                drawable = IconShard3.bucket88(name);
                break;
            case 89:
                drawable = IconShard17.bucket89(name);
                break;
            case 90:
                drawable = IconShard19.bucket90(name);
                break;
            case 91:
                drawable = IconShard0.bucket91(name);
                break;
            case 92:
                drawable = IconShard20.bucket92(name);
                break;
            case 93:
                drawable = IconShard6.bucket93(name);
                break;
            case 94:
                drawable = IconShard22.bucket94(name);
                break;
            case 95:
                drawable = IconShard23.bucket95(name);
                break;
            case 96:
                drawable = IconShard5.bucket96(name);
                break;
            case 97:
                drawable = IconShard13.bucket97(name);
                break;
            case 98:
                drawable = IconShard4.bucket98(name);
                break;
            case 99:
                drawable = IconShard15.bucket99(name);
                break;
            case 100:
                drawable = IconShard20.bucket100(name);
                break;
            case 101:
                drawable = IconShard6.bucket101(name);
                break;
            case 102:
                drawable = IconShard22.bucket102(name);
                break;
            case 103:
                drawable = IconShard23.bucket103(name);
                break;
            case 104:
                drawable = IconShard5.bucket104(name);
                break;
            case 105:
                drawable = IconShard13.bucket105(name);
                break;
            case 106:
                drawable = IconShard4.bucket106(name);
                break;
            case 107:
                drawable = IconShard15.bucket107(name);
                break;
            case 108:
                drawable = IconShard3.bucket108(name);
                break;
            case 109:
                drawable = IconShard17.bucket109(name);
                break;
            case 110:
                drawable = IconShard19.bucket110(name);
                break;
            case 111:
                drawable = IconShard0.bucket111(name);
                break;
            case 112:
                drawable = IconShard20.bucket112(name);
                break;
            case 113:
                drawable = IconShard6.bucket113(name);
                break;
            case 114:
                drawable = IconShard22.bucket114(name);
                break;
            case 115:
                drawable = IconShard23.bucket115(name);
                break;
            case 116:
                drawable = IconShard5.bucket116(name);
                break;
            case 117:
                drawable = IconShard13.bucket117(name);
                break;
            case 118:
                drawable = IconShard4.bucket118(name);
                break;
            case 119:
                drawable = IconShard15.bucket119(name);
                break;
            case 120:
                drawable = IconShard17.bucket120(name);
                break;
            case 121:
                drawable = IconShard2.bucket121(name);
                break;
            case 122:
                drawable = IconShard19.bucket122(name);
                break;
            case 123:
                drawable = IconShard0.bucket123(name);
                break;
            case 124:
                drawable = IconShard20.bucket124(name);
                break;
            case 125:
                drawable = IconShard6.bucket125(name);
                break;
            case 126:
                drawable = IconShard22.bucket126(name);
                break;
            case 127:
                drawable = IconShard23.bucket127(name);
                break;
            // Never taken, because the mask leaves only 0 to 127 and each of those values has its
            // own case.
            default:
                break;
        }
        // Autoboxed to an Integer, which invoke returns as it is for kind 17.
        return drawable;
    }

    @Override
    public final Object invoke(Object o) {
        // Selects the branch. Each case returns Unit.INSTANCE unless it produces a value of
        // its own.
        byte kind = this.kind;
        // Floor that kind 12 stores when a page reports a negative offset.
        int defaultOffset = 0;
        // Fallback used by kind 8 when the JSON has no usable color, so WallpaperEntity gets null
        // rather than 0.
        Long noColor = null;
        // Shared result of every branch that only has side effects.
        Unit done = Unit.INSTANCE;
        // The bound receiver from the function-reference base. Each branch casts it to the type
        // that branch expects.
        Object target = receiver;
        // The kind also sets the return type: kinds 2 to 8 return whatever their conversion or
        // constructor yields, kind 17 returns an Integer, and every other kind returns Unit.
        switch (kind) {
            case 0:
                {
                    // Unboxing throws NullPointerException if the argument is null.
                    boolean activated = (Boolean) o;
                    InteractionNode node = (InteractionNode) target;
                    ItemSet interactions = node.activeInteractions;
                    // true only notifies the node. false cancels every tracked interaction and
                    // then empties the tracking state.
                    if (activated) {
                        // On activation the set and the current interaction are left exactly as
                        // they were.
                        node.onActivated();
                    } else {
                        // With no interaction source, no task is launched, but the set is still
                        // cleared and the current interaction dropped below.
                        if (node.interactionSource != null) {
                            // Walk the occupied slots of the set, 8 metadata bytes per group.
                            Object[] elements = interactions.elements;
                            // Each long holds eight one-byte slot tags. A tag below 128, with its
                            // high bit clear, marks a slot that holds an element.
                            long[] metadata = interactions.metadata;
                            // Groups 0 to lastGroup are scanned. A metadata array of fewer than
                            // two words makes this negative, and the scan is skipped.
                            int lastGroup = metadata.length - 2;
                            if (lastGroup >= 0) {
                                int group = 0;
                                while (true) {
                                    // Loads one group's eight tags. The inner loop reads them
                                    // starting from the lowest byte.
                                    long word = metadata[group];
                                    // For each byte, the expression keeps the high bit only where
                                    // the tag has its high bit set and its low bit clear. When all
                                    // eight bytes match, the group holds no element and is
                                    // skipped.
                                    if ((~word << 7 & word & 0x8080808080808080L) != -9187201950435737472L) {
                                        // While group is below lastGroup, the shifted term is 0
                                        // and all 8 slots are read. On the last group it is 1, so
                                        // 7 slots are read. With four metadata words, lastGroup is
                                        // 2, so groups 0 and 1 read 8 slots each and group 2 reads
                                        // 7.
                                        int count = 8 - (~(group - lastGroup) >>> 31);
                                        for (int slot = 0; slot < count; slot++) {
                                            // Tests only the lowest byte. The shift below moves
                                            // the next slot's tag into that position on each pass.
                                            if ((word & 0xffL) < 128L) {
                                                // The element index is group times 8 plus slot, so
                                                // group 1, slot 2 reads element 10.
                                                PressRecord record = (PressRecord) elements[(group << 3) + slot];
                                                // Each recorded press gets its own InteractionTask,
                                                // marked kind 0 and launched in the node's scope.
                                                Coroutines.launch(node.scope(), null, null, new InteractionTask(node, record, null, (byte) 0), 3);
                                            }
                                            // The arithmetic shift copies sign bits into the top
                                            // byte. Only the low byte is tested, so the copies
                                            // never reach a counted slot.
                                            word >>= 8;
                                        }
                                        // Only the last group yields a count below 8, so this ends
                                        // the scan after that group's slots.
                                        if (count != 8) {
                                            break;
                                        }
                                    }
                                    // Ends the loop when the last group was skipped as empty and
                                    // the break above was never reached.
                                    if (group == lastGroup) {
                                        break;
                                    }
                                    group++;
                                }
                            }
                            // Read after the set has been scanned. It is handled whether or not
                            // the set held any elements.
                            PressRecord current = node.currentInteraction;
                            if (current != null) {
                                // Marked kind 1, and launched after the tasks for the set's
                                // elements.
                                Coroutines.launch(node.scope(), null, null, new InteractionTask(node, current, null, (byte) 1), 3);
                            }
                        }
                        // Runs after the launches, which already hold their records. It also runs
                        // when there was no source, so a deactivation always leaves the set empty
                        // and the current interaction null.
                        interactions.clear();
                        node.currentInteraction = null;
                    }
                    return done;
                }
            case 1:
                {
                    Selection selection = (Selection) o;
                    // Null check: a null selection throws NullPointerException here rather than
                    // inside select.
                    selection.getClass();
                    ((SelectionHandler) target).select(selection);
                    return done;
                }
            case 2:
                {
                    MetadataEntity entry = (MetadataEntity) o;
                    // Kinds 2, 6 and 7 run the same conversion on a metadata entity.
                    entry.getClass();
                    return IconRepository.metadataToJson(entry);
                }
            case 3:
                {
                    WallpaperEntity wallpaper = (WallpaperEntity) o;
                    // Kinds 3 and 4 run the same conversion on a wallpaper entity.
                    wallpaper.getClass();
                    return IconRepository.wallpaperToJson(wallpaper);
                }
            case 4:
                {
                    WallpaperEntity wallpaper = (WallpaperEntity) o;
                    wallpaper.getClass();
                    return IconRepository.wallpaperToJson(wallpaper);
                }
            case 5:
                {
                    JSONObject object = (JSONObject) o;
                    // Null check: a null JSON object throws NullPointerException before any key is
                    // read.
                    object.getClass();
                    // optString yields an empty string, not null, for a missing key. MetadataEntity
                    // therefore never receives null from here.
                    String key = object.optString("key");
                    String value = object.optString("value");
                    // Both strings are set even when the JSON has neither key, so a missing entry
                    // yields an entity rather than an error.
                    return new MetadataEntity(key, value);
                }
            case 6:
                {
                    MetadataEntity entry = (MetadataEntity) o;
                    entry.getClass();
                    return IconRepository.metadataToJson(entry);
                }
            case 7:
                {
                    MetadataEntity entry = (MetadataEntity) o;
                    entry.getClass();
                    return IconRepository.metadataToJson(entry);
                }
            case 8:
                {
                    JSONObject object = (JSONObject) o;
                    object.getClass();
                    // Each text field reads the same way as in kind 5, giving an empty string for
                    // a missing key.
                    String url = object.optString("url");
                    String name = object.optString("name");
                    String author = object.optString("author");
                    String thumbnailUrl = object.optString("thumbnailUrl");
                    // Color is read only when the key exists and is not JSON null. A value that is
                    // present but not numeric gets optLong's default of 0, not null.
                    Long color = object.has("color") && !object.isNull("color") ? Long.valueOf(object.optLong("color"))
                            : noColor;
                    // Color is a nullable Long, so an absent color stays distinct from a color of
                    // 0.
                    return new WallpaperEntity(url, name, author, thumbnailUrl, color);
                }
            case 9:
                {
                    String query = (String) o;
                    query.getClass();
                    SearchViewModel model = (SearchViewModel) target;
                    // The saved query and the paging start offset both live in this saved state.
                    SavedValues saved = model.savedState;
                    // Compares against the value the query holder currently exposes, not against
                    // the saved state. Repeating the current query leaves both saved entries
                    // untouched.
                    if (!Intrinsics.areEqual(model.queryHolder.source.getValue(), query)) {
                        // Each set call in this class takes the value first and the key second.
                        saved.set(query, "query");
                        // A changed query restarts paging at offset 0.
                        saved.set(0, "pageStartOffset");
                    }
                    return done;
                }
            case 10:
                {
                    // No null check here, so a null can be stored under searchExpanded.
                    Boolean expanded = (Boolean) o;
                    ((SearchViewModel) target).savedState.set(expanded, "searchExpanded");
                    return done;
                }
            case 11:
                {
                    String query = (String) o;
                    // Null check before the query is passed to submitQuery.
                    query.getClass();
                    ((SearchViewModel) target).submitQuery(query);
                    return done;
                }
            case 12:
                {
                    PageInfo page = (PageInfo) o;
                    page.getClass();
                    SearchViewModel model = (SearchViewModel) target;
                    SavedValues saved = model.savedState;
                    int offset = page.offset;
                    // Negative offsets are clamped: an offset of -5 stores 0, while 20 stores 20.
                    saved.set(offset >= 0 ? offset : defaultOffset, "pageStartOffset");
                    MutableStateFlow reloads = model.reloadCount;
                    // Incremented on every page report, even when the offset did not change, so a
                    // collector of the count sees a new value each time, for example 3 then 4.
                    reloads.setValue(((Number) reloads.getValue()).intValue() + 1);
                    return done;
                }
            case 13:
                {
                    AppItem item = (AppItem) o;
                    item.getClass();
                    SearchViewModel model = (SearchViewModel) target;
                    MutableStateFlow selected = model.selectedItem;
                    // Replaces the current selection outright with the given item.
                    selected.setValue(item);
                    return done;
                }
            case 14:
                {
                    String query = (String) o;
                    query.getClass();
                    SearchViewModel model = (SearchViewModel) target;
                    // Launches a ScopedTask of kind 23 in the view model's scope, carrying the
                    // model and the query.
                    Coroutines.launch(ViewModelScopes.scopeOf(model), null, null, new ScopedTask(model, query, null, (byte) 23), 3);
                    return done;
                }
            case 15:
                {
                    Throwable error = (Throwable) o;
                    ((ErrorHandler) target).onError(error);
                    return done;
                }
            case 16:
                {
                    AppItem eventData = (AppItem) o;
                    eventData.getClass();
                    MainActivity activity = (MainActivity) target;
                    // Reads the current webhook setting. When none is set, the event is dropped
                    // and nothing is launched.
                    Webhook webhook = (Webhook) activity.webhookSettings.state.getValue();
                    if (webhook != null) {
                        LifecycleHolder lifecycle = activity.lifecycle;
                        // The scope slot lives on the activity's lifecycle holder, so events
                        // handled through the same holder share one scope.
                        RefBox scopeRef = lifecycle.scopeRef;
                        BoundScope scope;
                        // Reuse the lifecycle's scope, creating and publishing it once if missing.
                        acquire: while (true) {
                            // A scope already published by an earlier call or another thread is
                            // reused as it is.
                            scope = (BoundScope) scopeRef.ref.get();
                            if (scope != null) {
                                break;
                            }
                            // A supervisor job means one failing child does not cancel the scope's
                            // other children.
                            CompletableJob job = SupervisorKt.SupervisorJob(null);
                            // Children of this scope start on the main dispatcher's immediate
                            // variant unless they supply their own context.
                            CoroutineContext context = job.plus(Dispatchers.getMain().getImmediate());
                            scope = new BoundScope(lifecycle, context);
                            AtomicReference ref = scopeRef.ref;
                            do {
                                // Only the caller whose compareAndSet swaps null for its scope
                                // publishes it and launches the LifecycleTask of kind 5, so that
                                // task starts once per published scope.
                                if (ref.compareAndSet(null, scope)) {
                                    Coroutines.launch(scope, Dispatchers.getMain().getImmediate(), null, new LifecycleTask((byte) 5, null, scope), 2);
                                    break acquire;
                                }
                            } while (ref.get() == null);
                        }
                        // Delivery runs as an ActivityTask of kind 22, carrying the activity, the
                        // webhook and the event item, inside the shared scope.
                        Coroutines.launch(scope, null, null, new ActivityTask(activity, webhook, eventData, null, (byte) 22), 3);
                        return done;
                    }
                    return done;
                }
            case 17:
                // Kind 17 returns the drawable id directly, so the result is an Integer, not
                // Unit.
                return resolveDrawable((String) o);
            case 18:
                {
                    InputEvent event = (InputEvent) o;
                    EventDispatcher dispatcher = (EventDispatcher) target;
                    // Starts false. Only the FlagCallback passed to route can set it.
                    BooleanRef handled = new BooleanRef();
                    dispatcher.router.route(event, dispatcher.owner, new FlagCallback(handled, event, (byte) 7));
                    // Read as soon as route returns, so invalidate runs only if the flag was set
                    // during routing. A flag set later is never seen here.
                    if (handled.element) {
                        dispatcher.invalidate();
                    }
                    return done;
                }
            case 19:
                {
                    String text = (String) o;
                    // Null check: a null text throws NullPointerException before the state is
                    // copied.
                    text.getClass();
                    ProductSearchViewModel model = (ProductSearchViewModel) target;
                    // Mask 507 is 511 with bit 2 cleared, so only the third field takes text. The
                    // nulls and falses passed for the other fields are ignored, and those fields
                    // keep their values.
                    model.saveState(ProductSearchState.copy(model.uiState.getValue(), null, null, text, false, null, false, null, null, false, 507));
                    return done;
                }
            case 20:
                {
                    // Unboxing throws NullPointerException if the argument is null.
                    boolean expanded = (Boolean) o;
                    ProductSearchViewModel model = (ProductSearchViewModel) target;
                    // 503 is 511 with bit 3 cleared, so only the fourth field takes expanded.
                    // Every other field keeps its current value.
                    model.saveState(ProductSearchState.copy(model.uiState.getValue(), null, null, null, expanded, null, false, null, null, false,
                            503));
                    return done;
                }
            case 21:
                {
                    ProductMode mode = (ProductMode) o;
                    mode.getClass();
                    ProductSearchViewModel model = (ProductSearchViewModel) target;
                    ProductSearchState value = model.uiState.getValue();
                    // Choosing the mode already in place changes nothing and skips reset.
                    if (value.status != mode) {
                        // 365 clears bits 1, 4 and 7, so the second field becomes the empty set,
                        // the fifth becomes null, and the eighth becomes the new mode. All other
                        // fields are kept.
                        model.saveState(ProductSearchState.copy(value, null, java.util.Collections.EMPTY_SET, null, false, null, false, null, mode, false, 365));
                        // Called only after the state carrying the new mode has been saved.
                        model.reset();
                    }
                    return done;
                }
            case 22:
                {
                    // Unboxing throws NullPointerException if the argument is null, before the
                    // switch state is touched.
                    boolean checked = (Boolean) o;
                    ((SwitchState) target).set(checked);
                    return done;
                }
            case 23:
                {
                    // The offset arrives packed into one long and is passed on without being
                    // unpacked.
                    long offset = ((PackedOffset) o).packed;
                    TapNode node = (TapNode) target;
                    // The handler is looked up from the node's local values on every tap. When
                    // none is set, the tap is ignored and nothing is launched.
                    TapHandler handler = (TapHandler) NodeLocals.current(node, LocalKeys.TAP_HANDLER);
                    if (handler != null) {
                        TapAction action = new TapAction(node, offset);
                        // The TapAction and the raw packed offset both go to the TapTask, which is
                        // launched in the node's scope.
                        Coroutines.launch(node.scope(), null, null, new TapTask(node, offset, handler, action, null), 3);
                    }
                    return done;
                }
            case 24:
                {
                    ValueFunction callback = (ValueFunction) o;
                    ((CallbackHolder) target).listeners.add(callback);
                    return done;
                }
            case 25:
                {
                    String newText = (String) o;
                    newText.getClass();
                    FileResolver resolver = (FileResolver) target;
                    MutableStateFlow state = resolver.state;
                    // Mask 62 is 63 with bit 0 cleared, so only the first of the six fields takes
                    // newText and the rest keep their values.
                    state.setValue(ResolverState.copy((ResolverState) state.getValue(), newText, false, null, null, null, null, 62));
                    return done;
                }
            case 26:
                {
                    boolean enabled = (Boolean) o;
                    MutableStateFlow state = ((FileResolver) target).state;
                    // 61 clears only bit 1, so only the second field takes enabled.
                    state.setValue(ResolverState.copy((ResolverState) state.getValue(), null, enabled, null, null, null, null, 61));
                    return done;
                }
            case 27:
                {
                    ResolverRequest request = (ResolverRequest) o;
                    request.getClass();
                    FileResolver resolver = (FileResolver) target;
                    MutableStateFlow state = resolver.state;
                    ResolverState value = (ResolverState) state.getValue();
                    // A request is accepted only while no request is active. Otherwise it is
                    // ignored, not queued.
                    if (value.activeRequest == null) {
                        // Mask 47 is 63 with bit 4 cleared, so the request goes into the fifth
                        // field and every other field is kept.
                        state.setValue(ResolverState.copy(value, null, false, null, null, request, null, 47));
                    }
                    return done;
                }
            // Reached for kind 28 and for any value without its own case, including negative
            // bytes.
            default:
                {
                    ResolverRequest request = (ResolverRequest) o;
                    request.getClass();
                    FileResolver resolver = (FileResolver) target;
                    MutableStateFlow state = resolver.state;
                    ResolverState value = (ResolverState) state.getValue();
                    // Same guard as kind 27: a request arriving while one is active is ignored.
                    if (value.activeRequest == null) {
                        // Mask 31 is 63 with bit 5 cleared, so here the request goes into the
                        // sixth field rather than the fifth field used by kind 27.
                        state.setValue(ResolverState.copy(value, null, false, null, null, null, request, 31));
                    }
                    return done;
                }
        }
    }
}
