package com.google.android.play.corecommon;

/**
 * Play Core 依赖提供的资源 ID 引用。
 */
public final class R {

    private R() {
    }

    public static final class style {

        private style() {
        }

        public static int Theme_PlayCore_Transparent = 0x7f090006;
    }
}
