/*
 * Assembles the query string for an ad request from caller settings and from device and app state
 * read at call time. The caller settings are the location id, extra params (URL-encoded when
 * added), the MRAID flag, and the ad ids already received. buildQueryString appends fixed
 * parameters in a set order, then the extra params, consent-dependent ids, seen ad ids and
 * location, and returns null if any step throws. addAdId, needsMoreAds and clearAdIds together
 * keep the seen-id list bounded by adLimit.
 */
package com.socdm.adgeneration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import core.AdData;
import core.ChildDirectedTreatment;

import utils.AdvertisingIdUtils;
import utils.DisplayUtils;
import utils.LocationHelper;
import utils.QueryStringUtils;

public class AdRequestBuilder {

    /**
     * Sent as the id parameter; LoadRequestTask makes no request while this is null or empty.
     */
    String locationId;
    /**
     * Null until the first addParam and again after clearParams; values are held already
     * URL-encoded.
     */
    private HashMap params;
    Context context;
    /**
     * Unique, non-empty ad ids in insertion order, sent comma-joined as wo-sch-id.
     */
    ArrayList adIds = new ArrayList();
    /**
     * needsMoreAds turns true once adIds holds more than this many ids, e.g. 3 ids against the
     * default of 2.
     */
    int adLimit = 2;
    private Boolean mraidEnabled = true;

    /**
     * Maps the active connection to the networktype value. No active connection, or any type
     * other than mobile or Wi-Fi, gives an empty string.
     */
    private String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network maps to -1, which falls into the default branch.
        switch (info == null ? -1 : info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                return "carrier";
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            default:
                return "";
        }
    }

    /**
     * A null ad, an empty id, or an id already held is ignored, so the list holds each id at most
     * once.
     */
    public void addAdId(AdData ad) {
        String adId = ad != null ? ad.getAdId() : "";
        if (!adIds.contains(adId) && !TextUtils.isEmpty(adId)) {
            adIds.add(adId);
        }
    }

    /**
     * The app label, package name, language and locale are URL-encoded here, while the location
     * id, app version and time zone are appended as they are. Extra params were encoded earlier by
     * addParam.
     */
    final String buildQueryString() {
        try {

            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);

            String versionName = pInfo.versionName;
            String packageName = context.getPackageName();
            String apName      = pm.getApplicationLabel(context.getApplicationInfo()).toString();

            DisplayUtils.Size size = DisplayUtils.getScreenSize(context);

            StringBuilder url = new StringBuilder();

            QueryStringUtils.appendParam(url, "posall", "SSPLOC");
            QueryStringUtils.appendParam(url, "id", locationId);
            QueryStringUtils.appendParam(url, "sdktype", "1");
            QueryStringUtils.appendParam(url, "sdkver", "2.24.1");
            QueryStringUtils.appendParam(url, "appname", URLEncoder.encode(apName, "utf-8"));
            QueryStringUtils.appendParam(url, "appbundle", URLEncoder.encode(packageName, "utf-8"));
            QueryStringUtils.appendParam(url, "appver", versionName);
            QueryStringUtils.appendParam(url, "lang", URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8"));
            QueryStringUtils.appendParam(url, "locale", URLEncoder.encode(Locale.getDefault().toString(), "utf-8"));
            QueryStringUtils.appendParam(url, "tz", TimeZone.getDefault().getID());
            QueryStringUtils.appendParam(url, "networktype", getNetworkType());
            QueryStringUtils.appendParam(url, "carrier", getCarrierCode());
            QueryStringUtils.appendParam(url, "imark", "1");
            QueryStringUtils.appendParam(url, "vplayer", "1");
            // Screen width and height are sent in dp, converted from the pixel size.
            QueryStringUtils.appendParam(url, "dw", String.valueOf(DisplayUtils.pxToDp(context.getResources(), size.getWidth())));
            QueryStringUtils.appendParam(url, "dh", String.valueOf(DisplayUtils.pxToDp(context.getResources(), size.getHeight())));

            if (this.mraidEnabled) {
                QueryStringUtils.appendParam(url, "mraid", "2.0");
            }

            // Extra params follow the fixed ones in HashMap iteration order, so their relative
            // order is not fixed.
            if (params != null) {
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> e = it.next();
                    QueryStringUtils.appendParam(url, e.getKey(), e.getValue());
                }
            }

            if (ChildDirectedTreatment.isEnabled()) {
                QueryStringUtils.appendParam(url, "child_directed", "1");
            }

            // The advertising id is sent only when ad tracking is not limited and child-directed
            // treatment is off; an empty id is skipped.
            if (!AdvertisingIdUtils.isLimitAdTrackingEnabled() && !ChildDirectedTreatment.isEnabled()) {
                String advId = AdvertisingIdUtils.getAdvertisingId();
                if (advId.length() > 0) {
                    QueryStringUtils.appendParam(url, "advertising_id", advId);
                }
            }
            if (adIds.size() > 0) {
                // For example, held ids a and b give wo-sch-id=a,b.
                QueryStringUtils.appendParam(url, "wo-sch-id", QueryStringUtils.join(adIds, ','));
            }

            LocationHelper locationHelper = LocationHelper.getInstance(context);
            // Latitude and longitude are added only when the helper already holds a location.
            if (locationHelper.hasLocation()) {
                QueryStringUtils.appendParam(url, "lat", String.valueOf(locationHelper.getLocation().getLatitude()));
                QueryStringUtils.appendParam(url, "lon", String.valueOf(locationHelper.getLocation().getLongitude()));
            }

            QueryStringUtils.appendParam(url, "t", "json3");
            return url.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 追加パラメータを全て削除(nullでクリア)します。
     */
    public void clearParams() {
        this.params = null;
    }

    /**
     * 指定したキーの追加パラメータを削除します。
     *
     * @param key 削除するパラメータのキーを指定します。
     */
    public void removeParam(String key) {
        // Does nothing when there are no params or when the key is empty or absent.
        if (params != null && !params.isEmpty() && !key.isEmpty() && params.containsKey(key)) {
            params.remove(key);
        }
    }

    /**
     * 取得済みの広告ID一覧を消します。
     */
    public void clearAdIds() {
        this.adIds.clear();
    }

    /**
     * LocationIdを取得します.
     *
     * @return 現在設定しているLocationIdを取得します.
     */
    public String getLocationId() {
        return locationId;
    }
    /**
     * 追加パラメータを全て取得します。
     *
     * @return 現在設定している追加パラメータ(key-value)を全て渡します。
     */
    public Map getParams() {
        return params;
    }
    /**
     * 保持する取得済み広告IDの件数の上限を設定します.
     *
     * @param limit 上限を設定します。 未設定の場合は2です。
     */
    public void setAdLimit(int limit) {
        // No range check; with 0, needsMoreAds is true as soon as one id is held.
        this.adLimit = limit;
    }

    /**
     * MRAIDを有効化するかを設定します.
     *
     * @param mraidEnabled true:MRAIDパラメータを付与する, false:付与しない
     */
    public void setMraidEnabled(Boolean mraidEnabled) {
        this.mraidEnabled = mraidEnabled;
    }

    /**
     * LocationIdを設定できます。
     *
     * @param locationId 設定するLocationId
     */
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * 追加パラメータを設定します。値はURLエンコードして保持します。
     *
     * @param key   パラメータのキー
     * @param value パラメータの値
     */
    public void addParam(String key, String value) {
        try {
            // The map is created before the key and value are checked, so after any call getParams
            // returns a map, possibly empty.
            if (params == null) {
                this.params = new HashMap();
            }
            // An empty key or a null value is dropped silently, and an existing key is
            // overwritten.
            if (!TextUtils.isEmpty(key) && value != null) {
                this.params.put(key, URLEncoder.encode(value, "utf-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 広告IDが空、または取得済み広告IDの件数が上限を超えた場合にtrueを返します。
     */
    public boolean needsMoreAds(AdData ad) {
        String adId = ad != null ? ad.getAdId() : "";
        // True when the response carries no ad id, or when the held ids outnumber adLimit; with
        // adLimit 2, three held ids give true and two give false.
        return TextUtils.isEmpty(adId) || adLimit < adIds.size();
    }

    private String getCarrierCode() {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tel.getSimOperator();
        if (carrier.isEmpty()) {
            return "";
        }
        // A hyphen goes after the third character of the SIM operator code, so a five-character
        // code ABCDE becomes ABC-DE.
        return new StringBuilder(carrier).insert(3, "-").toString();
    }

    public AdRequestBuilder(Context context) {
        this.context = context;
    }
}
