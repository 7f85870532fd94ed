/*
 * Callback that passes an integer code and a log string; implementers must handle a null log.
 */
package com.jd.systempal.core.listener

interface OnSystemLogCallBack {
    fun onResult(code: Int, log: String?)
}
