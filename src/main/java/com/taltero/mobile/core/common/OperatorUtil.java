/*
 * Groups two separate jobs: starting the engine from a bundled configuration, and classifying the
 * device's carrier from build properties. loadEngine reads the engine configuration from a raw
 * resource, opens the shared AtokEngine with it, sets the operator mode, releases the engine, then
 * resets input history and runs MyColleInit. detectCarrier checks brand names first and then
 * tables of brand and product pairs, falling back to the generic type, and carrierToCode turns the
 * result into a small integer.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Build;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.mycolle.MyColleInit;
import com.justsystems.atokmobile.pv.service.R;

import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * 機種判定、エンジンロードに関するユーティリティ
 */
public abstract class OperatorUtil {

    public static void loadEngine(Context context, int inputMode, int atokModeKana) throws IOException {
        // The stream is closed in the finally block even if parsing throws, and any IOException
        // from opening or reading reaches the caller.
        InputStream in = context.getResources().openRawResource(R.raw.atokengine);
        DictionaryConfig dc;
        try {
            dc = PropertiesDictionaryConfig.create(in);
        } finally {
            in.close();
        }

        // Start up the Atok engine.
        AtokEngine engine = AtokEngine.getInstance();
        // open sits outside the try, so the release in the finally block below pairs only with a
        // successful open.
        engine.open(context, dc, AtokEngine.getLicense());
        try {
            // initOperator runs before changeOperator, and release follows both even when either
            // one throws.
            engine.initOperator(inputMode);
            engine.changeOperator(atokModeKana, false);
        } finally {
            engine.release();
        }
        // Clearing history and running MyColleInit happen only after the engine steps succeed; any
        // exception above skips them.
        InputHistory.clearAndSave(context);
        MyColleInit.init(context);
    }

    /**
     * キャリアの判定
     *
     * @return キャリアを表す KeyboardSettings.OperatorType
     */
    public static KeyboardSettings.OperatorType detectCarrier() {
        String mf = Build.BRAND;
        String product = Build.PRODUCT;

        // Brand checks are case-insensitive and come first, so a device with one of these brands
        // is classified before any table lookup.
        if (mf.equalsIgnoreCase("docomo")) {
            return KeyboardSettings.OperatorType.DCM;
        } else if (mf.equalsIgnoreCase("kddi")) {
            return KeyboardSettings.OperatorType.KDDI;
        } else if (mf.equalsIgnoreCase("sbm") || mf.equalsIgnoreCase("softbank_jp")) {
            return KeyboardSettings.OperatorType.SBM;
        }

        // FingerPrintにSC-04Dを含むGalaxy Nexusはドコモとして動作させる。
        String fingerprint = Build.FINGERPRINT;
        // A fingerprint containing either SC-04D or SC04D counts only together with the model name
        // Galaxy Nexus; either condition alone falls through.
        int pos = fingerprint.indexOf("SC-04D");
        if (pos == -1) {
            pos = fingerprint.indexOf("SC04D");
        }
        if (pos != -1 && "Galaxy Nexus".equalsIgnoreCase(Build.MODEL)) {
            return KeyboardSettings.OperatorType.DCM;
        }

        // Build.BRAND and Build.PRODUCT based check
        if ("dell".equalsIgnoreCase(mf)) {
            // This is checked before the tables because sbmDevices lists dell/streakpro as SBM: a
            // streakpro with model GS01 returns GEN, while any other streakpro model reaches the
            // SBM table.
            if ("streakpro".equalsIgnoreCase(product) &&
                    "GS01".equalsIgnoreCase(Build.MODEL) ) {
                return KeyboardSettings.OperatorType.GEN;
            }
        }

        // Each table row is a brand followed by a product, both compared case-insensitively; the
        // tables are searched in the order DCM, KDDI, SBM, and the first match wins. For example,
        // brand LGE with product g2_dcm_jp matches the lge/g2_dcm_jp row and returns DCM.
        for (String[] d : dcmDevices) {
            if (mf.equalsIgnoreCase(d[0]) && product.equalsIgnoreCase(d[1])) {
                return KeyboardSettings.OperatorType.DCM;
            }
        }

        for (String[] d : kddiDevices) {
            if (mf.equalsIgnoreCase(d[0]) && product.equalsIgnoreCase(d[1])) {
                return KeyboardSettings.OperatorType.KDDI;
            }
        }

        for (String[] d : sbmDevices) {
            if (mf.equalsIgnoreCase(d[0]) && product.equalsIgnoreCase(d[1])) {
                return KeyboardSettings.OperatorType.SBM;
            }
        }

        // Any device not matched above is treated as generic.
        return KeyboardSettings.OperatorType.GEN;
    }

    /**
     * Converts the carrier to a numeric code: DCM 1, KDDI 2, SBM 3, UNICODE 4, and 0 for GEN or
     * any other value. detectCarrier never returns UNICODE, and a null operatorType throws
     * NullPointerException at the switch.
     */
    public static int carrierToCode(KeyboardSettings.OperatorType operatorType) {
        switch (operatorType) {
            case DCM:
                return 1;
            case KDDI:
                return 2;
            case SBM:
                return 3;
            case UNICODE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * docomo系機種判定用の情報
     * メーカー、製品名
     */
    private static final String[][] dcmDevices = {
            {"dtab", "MediaPad"},
            {"dtab", "M2-A04L"},
            {"fujitsu", "f11sha"},
            {"Huawei", "MediaPad"} ,

            // LG系
            {"LGE", "elini"},
            {"lge", "lge_startablet"},
            {"lge", "lge_bproj"},
            {"lge", "lge_iproj"},

            {"LGE", "i_dcm"},
            {"lge", "lge_b2dcm"},
            {"lge", "p2_dcm_jp"},
            {"lge", "l_DCM_JP"},
            {"lge", "batman_dcm_jp"},
            {"lge", "batmanjojo_dcm_jp"},
            {"lge", "geehdc_dcm_jp"},
            {"lge", "l1_DCM_JP"},
            {"lge", "geevl04e_dcm_jp"},
            {"lge", "L05E_dcm_jp"},
            {"lge", "g2_dcm_jp"},
            {"lge","dzny_dcm_jp"},

            // サムソンSC-xx
            {"samsung", "SC-02B"},
            {"samsung", "SC-01C"},
            {"samsung", "SC-02C"},
            {"samsung", "SC-01D"},
            {"samsung", "SC-02D"},
            {"samsung", "SC-03D"},
            {"samsung", "SC-05D"},
            {"samsung", "d2om"},
            {"samsung", "SC-01E"},
            {"samsung", "SC-02E"},
            {"samsung", "SC-03E"},
            {"samsung", "SC-04E"},
            {"samsung", "SC-01F"},
            {"samsung", "SC-02F"},
            {"samsung", "SC-04F"},
            {"samsung", "SC-01G"},
            {"samsung", "SC-02G"},
            {"samsung", "SC-03G"},
            {"samsung", "SC-04G"},
            {"samsung", "SC-05G"},
            {"samsung", "SC-01H"},
            {"Sony", "nbx03_006"},

            {"Sony", "nbx02_012"},
            {"Huawei", "HW-01E"},
            {"Huawei", "HW-03E"},
    };

    /**
     * KDDI系機種判定用の情報
     * メーカー、製品名
     */
    private static final String[][] kddiDevices = {
            {"MOTO", "HUBKDDI"},
            {"TOSHIBA", "tostab11BA"},

            // HTC
            {"htc", "m7_jp_kdi"},
            {"htc", "HTL23_jp_kdi"},
            {"htc", "HTV31_jp_kdi"},
            {"Huawei", "HWT31_jp_kdi"},

    };

    /**
     * Softbank系機種判定用の情報
     * メーカー、製品名
     */
    private static final String[][] sbmDevices = {
            {"dell", "streak"},
            {"ZTE", "P729J_SBM"},
            {"Huawei_SoftBank", "007HW"},
            {"ZTE", "P855A10"},
            {"ZTE", "P855D10"},

            {"dell", "streakpro"},
    };
}
