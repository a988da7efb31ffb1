/*
 * Gives log calls for five levels, debug through verbose; every method body is empty, so nothing
 * is written.
 */
package com.vallaza.ARYamaNavi

/**
 * ログ出力用ユーティリティクラス
 * このビルドでは何も出力しない
 */
object DebugLog {

    fun logDebug(msg: String) {
    }

    fun logInfo(msg: String) {
    }

    fun logWarning(msg: String) {
    }

    fun logError(msg: String) {
    }

    fun logVerbose(msg: String) {
    }
}
