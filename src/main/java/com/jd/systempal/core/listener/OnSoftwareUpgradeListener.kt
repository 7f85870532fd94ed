package com.jd.systempal.core.listener

/**
 * Reports a version change as integer version numbers, old first, then new.
 */
interface OnSoftwareUpgradeListener {
    /**
     * @param versionOld 旧版本号
     * @param versionNew 新版本号
     */
    fun onUpgrade(versionOld: Int, versionNew: Int)
}
