/*
 * Gathers standalone helpers: binomial feeds a partition-counting loop, and the rest check dotted
 * class names, write tag-gated log lines, make a qualified name relative to a package, and load a
 * class without initializing it. circleAttrs lists the attribute ids for a circular image view.
 */
package app.support

import android.util.Log
import com.bumptech.glide.g_2
import com.synera.cards.client.R
import name.FqName
import strings.StringUtils

object MiscUtils {

    private const val TAG = "InstallReferrerClient"

    val circleAttrs = intArrayOf(
        R.attr.civ_border_color,
        R.attr.civ_border_overlay,
        R.attr.civ_border_width,
        R.attr.civ_circle_background_color
    )

    /**
     * Computes C(n, m) by multiplying from n down to c+1, where c = max(m, n-m), and dividing by
     * 1..n-c along the way to keep intermediate values small. Each division is exact because t
     * consecutive integers divide by t!. For binomial(5, 2): c=3, 5/1=5, then 20/2=10.
     */
    private fun binomial(total: Int, size: Int): Int {
        val n = total
        val m = size
        val c = if(n - m > m) { n - m } else { m }

        var result = 1
        var i = 1

        for (j in n downTo c + 1) {
            result *= j
            if (i <= n - c) {
                result /= i
                i ++
            }
        }

        while (i <= n - c) {
            result /= i;
            i ++
        }

        return result;
    }

    /**
     * For every index except the last, the inner loop runs i from 1 up to set[index]-1.
     */
    fun countPartitions(
        set: IntArray,
        minPlayers: Int,
        uniform: Boolean
    ): Int {

        // sum of elements in a set
        var sum = set.sumOf { it }

        // size of set
        val k = set.count()

        var count = 0

        var index = 0
        var temp = 0
        while (index < k - 1) {
            // This bit is set before the first i and cleared after each pass, so the uniform
            // subtraction applies only when i is 2 or more.
            temp = temp or(1 shl index)

            var i = 1
            while (i < set[index]) {

                val M = sum - i

                val j = k - index

                var superpartitionsCount = binomial(M - 1, j - 2)

                if (uniform && (temp and (1 shl index)) == 0) {
                    if (M - (j - 1) >= (j - 1))
                        superpartitionsCount -= binomial(M - j, j - 2)
                }

                if (j - 1 > 1) {
                    var subCount = 0
                    var m = M - (j - 2)
                    while (m > minPlayers) {
                        subCount += binomial(M - m - 1, j - 3)
                        m--
                    }

                    superpartitionsCount -= subCount * (k - 1 - index)
                } else if(M > minPlayers) {
                    superpartitionsCount--
                }

                count += superpartitionsCount

                temp = temp and (1 shl index).inv()
                i++
            }

            // After the loop, i equals set[index] when that value is at least 1, and otherwise
            // stays 1.
            sum -= i
            index++
        }

        return count
    }

    /*
     * Walks the name with a small state machine; `started` holds the current state.
     */
    fun isValidClassName(possibleClassName: String): Boolean {
        val length = possibleClassName.length
        var started = 1
        for (i in 0 until length) {
            val locChar = possibleClassName[i]
            // Returns false on any character that is not a Java identifier part. It also returns
            // false when the name ends in state 3, which is entered on a '.'.
            when (g_2.b(started)) {
                0, 2 -> {
                }
                1 -> {
                    if (locChar == '.') {
                        started = 3
                        continue
                    }
                    if (!Character.isJavaIdentifierPart(locChar)) {
                        return false
                    }
                    continue
                }
                else -> continue
            }
            if (!Character.isJavaIdentifierPart(locChar)) {
                return false
            }
            started = 2
        }
        return started != 3
    }


    fun logVerbose(msg: String?) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, msg!!)
        }
    }

    fun logWarning(msg: String?) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, msg!!)
        }
    }

    /**
     * Strips the package prefix and its dot, so a.b.C relative to a.b gives C. Equal names give
     * ROOT, while a root package or a name outside the package returns this unchanged.
     */
    fun FqName.relativeTo(packageName: FqName): FqName {
        val isSubpackage = this == packageName || packageName.isRoot() ||
                with(packageName.asString()) {
                    StringUtils.startsWith(asString(), this, false) &&
                            asString()[length] == '.'
                }
        if (!isSubpackage || packageName.isRoot()) return this

        return if (this == packageName) FqName.ROOT
        else FqName(asString()
                .substring(packageName.asString().length + 1))
    }

    fun loadClassOrNull(classLoader: ClassLoader, fqName: String): Class<*>? {
        return try {
            // Passing false for initialize keeps static initializers from running. Only
            // ClassNotFoundException becomes null.
            Class.forName(fqName, false, classLoader)
        } catch (notFoundException: ClassNotFoundException) {
            null
        }
    }
}
