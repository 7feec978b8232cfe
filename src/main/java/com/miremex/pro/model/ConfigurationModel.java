/*
 * Reads configuration.json from the context's assets, parses it with JsonUtil into a
 * ConfigurationModel, and keeps that object in a static field that getConfig returns until the
 * next load. The nested ProjectModel, MaxConfigModel and GooglePayModel hold the project, ad-unit
 * and payment sections. They have only getters, so their values come from the JSON parser filling
 * the private fields. load must run before getConfig, which returns null until then.
 */
package com.miremex.pro.model;

import android.content.Context;

import app.base.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The plug-in's configuration, read from configuration.json in the app's assets. Each load reads
 * the file again and keeps the result for getConfig.
 */
public class ConfigurationModel {
    private static final String FILE_NAME = "configuration.json";
    /**
     * Written only by load, and shared by every caller of getConfig; each load replaces it.
     */
    private static ConfigurationModel config;

    private ProjectModel project;
    private MaxConfigModel max;
    private GooglePayModel googlePay;

    /**
     * Returns null, and keeps null, when the file is not in the assets.
     */
    public static ConfigurationModel load(Context context) throws IOException {
        // try-with-resources closes the asset stream once reading ends, or if reading or parsing
        // throws.
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            // The whole file is buffered in memory before parsing, read in 4096-byte chunks until
            // read returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read may fill less than the buffer, so only the first n bytes are copied: a
            // 5000-byte file takes one 4096-byte read and one 904-byte read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded as UTF-8 only after the loop, so a multi-byte character split
            // across two reads is still decoded whole. An IOException raised while reading
            // propagates and leaves config at its earlier value.
            config = JsonUtil.fromJson(out.toString("UTF-8"), ConfigurationModel.class);
        } catch (FileNotFoundException e) {
            // Only a missing file is caught here, and it also clears a configuration kept from an
            // earlier load.
            config = null;
        }
        return config;
    }

    public static ConfigurationModel getConfig() {
        return config;
    }

    public ProjectModel getProject() {
        return project;
    }

    public MaxConfigModel getMaxModel() {
        return max;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePay;
    }

    public static class ProjectModel {
        private String baseUrl;
        private String dataUrl;
        private int flushBulkSize;
        // 秒
        private int flushInterval;
        private boolean gzipData;
        private String adjustToken;
        private String gaKey;
        private String gaSecret;

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public int getFlushBulkSize() {
            return flushBulkSize;
        }

        public int getFlushInterval() {
            return flushInterval;
        }

        public boolean isGzipData() {
            return gzipData;
        }

        public String getAdjustToken() {
            return adjustToken;
        }

        public String getGaKey() {
            return gaKey;
        }

        public String getGaSecret() {
            return gaSecret;
        }
    }

    public static class MaxConfigModel {
        private boolean debug;
        private String video;
        private String inter;
        private String banner;

        public boolean isDebug() {
            return debug;
        }

        public String getVideo() {
            return video;
        }

        public String getInter() {
            return inter;
        }

        public String getBanner() {
            return banner;
        }
    }

    public static class GooglePayModel {
        private boolean useful;
        private String eventToken;
        private String[] productIDs;
        private String[] subIDs;

        public boolean isUseful() {
            return useful;
        }

        public String getEventToken() {
            return eventToken;
        }

        public String[] getProductIDs() {
            return productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }
    }
}
