/*
 * Abstract base for ad event callbacks: subclasses must handle click, failure and success, while
 * the mediated-ad and leave-application callbacks default to doing nothing. The error limit given
 * at construction, 5 by default, is only stored here and read back through getLimit.
 */
package com.socdm.adgeneration;

public abstract class AdListener2 {
        /**
         * Kept exactly as given, with no range check, so zero or negative values pass through to
         * whoever reads getLimit.
         */
        private int limit;

        /**
         * 広告読み込みエラーの上限を5回としてリスナーを生成します.
         */
        public AdListener2() {
            this(5);
        }

        /**
         * 広告読み込みエラーの上限を指定してリスナーを生成します.
         * @param limit 広告の読み込みリクエストをエラーで繰り返す上限です. 設定しない場合、最大5回までリクエストを繰り返します.
         */
        public AdListener2(int limit) {
            // AdListenerProxy reads this value once, in its constructor, to size its LimitCounter.
            this.limit = limit;
        }

        /**
         * メディエーションのネイティブ広告を受信したときに呼び出されます。
         */
        public void onReceiveMediatedAd(Object mediationNativeAd) {}

        /**
         * 広告クリックの通知の後に呼び出されます。
         */
        public void onLeaveApplication() {}

        /**
         * 広告がクリックされたときに呼び出されます。
         */
        public abstract void onClickAd();

        /**
         * 広告取得に失敗したときに呼び出されます。
         * @param errorCode エラーコードです。
         */
        public abstract void onFailedToReceiveAd(final AdStatus.ErrorCode errorCode);

        /**
         * 広告取得に成功したときに呼び出されます。
         */
        public abstract void onReceiveAd();

        /**
         * 広告読み込みエラーが繰り返される上限を取得できます.
         * @return 広告読み込みエラーが繰り返される上限回数を返します.
         */
        public int getLimit() {
            return limit;
        }
    }
