package com.vallaza.ARYamaNavi;

import static geometryutil.GeometryKt.angleToRadian;
import static geometryutil.GeometryKt.rotate;
import static geometryutil.GeometryKt.times;
import static org.junit.Assert.assertEquals;

import geometry.Quaternion;
import geometry.QuaternionUtil;
import geometry.Vector3;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;
import org.junit.Test;
import org.junit.runner.RunWith;

/** geometry / geometryutil (photo orientation) and QuaternionUtil (sensor fusion) turn vectors as rotations do. */
@RunWith(NativeAwareRobolectricRunner.class)
public class GeometryTest {
    private static final Vector3 X = new Vector3(1, 0, 0), Y = new Vector3(0, 1, 0), Z = new Vector3(0, 0, 1);

    private static void assertVec(float x, float y, float z, float vx, float vy, float vz) {
        assertEquals(x, vx, 1e-5f);
        assertEquals(y, vy, 1e-5f);
        assertEquals(z, vz, 1e-5f);
    }

    private static void assertVec(float x, float y, float z, Vector3 v) {
        assertVec(x, y, z, v.getX(), v.getY(), v.getZ());
    }

    @Test
    public void quaternionTurnsAndComposesAsRotations() {
        Quaternion id = new Quaternion();
        float quarter = angleToRadian(90);
        assertEquals(Math.PI / 2, quarter, 1e-6);
        // right-hand turn about Y takes Z to X; the axis need not be unit length
        assertVec(1, 0, 0, times(rotate(id, quarter, new Vector3(0, 3, 0)), Z));
        // a * b turns by b first, then by a
        Quaternion qz = rotate(id, quarter, Z), qx = rotate(id, quarter, X);
        assertVec(0, 0, 1, times(times(qz, qx), Y));
        assertVec(-1, 0, 0, times(times(qx, qz), Y));
        // shortest turn between two directions, whatever their lengths, also for opposite ones
        assertVec(0, 0, 1, times(rotate(id, new Vector3(2, 0, 0), new Vector3(0, 0, 5)), X));
        Quaternion flip = rotate(id, Z, new Vector3(0, 0, -2));
        assertVec(0, 0, -1, times(flip, Z));
        assertEquals(1f, flip.getX() * flip.getX() + flip.getY() * flip.getY() + flip.getZ() * flip.getZ() + flip.getW() * flip.getW(), 1e-5f);
    }

    @Test
    public void vecmathHelpersTurnAsTheSameRotations() {
        QuaternionUtil u = QuaternionUtil.INSTANCE;
        Quat4f qz = u.fromAxisAngle(new Quat4f(), (float) (Math.PI / 2), new Vector3f(0, 0, 2));
        Quat4f qx = u.fromAxisAngle(new Quat4f(), (float) (Math.PI / 2), new Vector3f(1, 0, 0));
        Vector3f v = u.rotate(u.multiply(qz, qx), new Vector3f(0, 1, 0));
        assertVec(0, 0, 1, v.x, v.y, v.z);
        v = u.rotate(u.multiply(qx, qz), new Vector3f(0, 1, 0));
        assertVec(-1, 0, 0, v.x, v.y, v.z);
        // half way from the identity to a quarter turn about Z is an eighth turn
        Quat4f q = u.interpolate(new Quat4f(0, 0, 0, 1), 0.5f, qz);
        v = u.rotate(q, new Vector3f(1, 0, 0));
        float c = (float) Math.sqrt(0.5);
        assertVec(c, c, 0, v.x, v.y, v.z);
        assertEquals(Math.cos(Math.PI / 8), u.dot(new Quat4f(0, 0, 0, 1), q), 1e-5);
    }
}
