/*
 * Callback that delivers an integer code and logcat text that may be null.
 */
package com.jd.systempal.core.listener

interface OnLogcatCallBack {
    fun onResult(code: Int, logcat: String?)
}
