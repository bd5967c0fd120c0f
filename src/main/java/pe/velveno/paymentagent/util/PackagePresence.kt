/*
 * Treats a package as installed when its package-info lookup throws nothing.
 */
package pe.velveno.paymentagent.util

import android.content.Context

object PackagePresence {
    fun isInstalled(context: Context, pkg: String): Boolean {
        return runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
    }
}
