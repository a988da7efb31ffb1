package geometry

import javax.vecmath.AxisAngle4f
import javax.vecmath.Matrix3f
import javax.vecmath.Quat4f
import javax.vecmath.Vector3f

object QuaternionUtil {
    /** a × b as a new quaternion. */
    fun multiply(a: Quat4f, b: Quat4f) = Quat4f().apply { mul(a, b) }

    fun dot(a: Quat4f, b: Quat4f) = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w

    /** Moves q (in place) the fraction weight of the way toward target along the great circle. */
    fun interpolate(q: Quat4f, weight: Float, target: Quat4f): Quat4f = q.apply { interpolate(target, weight) }

    /** v rotated by q (unit q) as a new vector. */
    fun rotate(q: Quat4f, v: Vector3f) = Vector3f(v).also { Matrix3f().apply { set(q) }.transform(it) }

    fun fromAxisAngle(out: Quat4f, angle: Float, axis: Vector3f): Quat4f = out.apply { set(AxisAngle4f(axis, angle)) }
}
