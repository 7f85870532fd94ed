/*
 * Callback that hands its implementer an integer code and a result string that may be null.
 */
package com.jd.systempal.core.listener

interface OnHandleApkListener {
    fun onResult(code: Int, result: String?)
}
