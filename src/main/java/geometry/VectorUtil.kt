/*
 * Vector3f helpers returning new vectors: a sum, and a copy scaled by a Double narrowed to Float.
 */
package geometry

import javax.vecmath.Vector3f

object VectorUtil {
    fun add(a: Vector3f, b: Vector3f) = Vector3f().apply { add(a, b) }

    fun scale(v: Vector3f, s: Double) = Vector3f(v).apply { scale(s.toFloat()) }
}
