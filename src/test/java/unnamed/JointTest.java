/*
 * Checks joints read from the joint section, tag 3, or added in code: a rope holding a box at a
 * fixed distance from a pin, a rigid distance joint and a springy one, a hinge driving spin and
 * another driving velocity, and a rope whose angle byte holds the box's heading. pinAndBox
 * supplies a static pin at the origin and a box of half size 5, and each test appends joint
 * records before loading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JointTest {
    static final double UNIT = 4096.0;
    /**
     * Angles and spin are stored at 2^24 per radian, as in FixedPointMath.
     */
    static final double RADIAN = 16777216.0;

    /**
     * Distance between the two bodies' positions in units.
     */
    static double distance(Vehicle a, Vehicle b) {
        return Math.hypot(a.getPosition().x - b.getPosition().x, a.getPosition().y - b.getPosition().y) / UNIT;
    }

    /** A static pin (body 0) at the origin and a box (body 1) at (x, y). */
    static WorldWriter pinAndBox(double x, double y, int flags) {
        return new WorldWriter(2560).writeByte(1).writeByte(2).box(2, 2, 0, 2048).box(5, 5, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(2).body(0, 0, 0, 0, 0, 0).body(x, y, 0, 0, 1, flags);
    }

    /** The box hangs at (30, 0) from the pin by a rope joining the pin's origin to the box's left side. */
    static ContactSolver pinnedByRope(String name, int flags, int holdsAngle) {
        // Rope record: type 0, body 0 at its origin, body 1 at local (-30, 0), then the angle byte
        // and a name; the box starts 30 units right of the pin and level with it.
        return pinAndBox(30, 0, flags)
            .writeByte(3).writeByte(1).writeByte(0).writeByte(0).point(0, 0).writeByte(1).point(-30, 0).writeByte(holdsAngle).string("rope")
            .load(name);
    }

    @Test
    public void ropeSwingsAtItsDistanceFromThePin() {
        ContactSolver world = pinnedByRope("rope.world", 3, 0);
        Vehicle box = world.findBodyById(1);
        double lowest = 0;
        // The distance is checked after every step, so the rope may never stretch by more than a
        // unit while the box swings; y over 25 means the box swung well below the pin.
        for (int i = 0; i < 60; ++i) {
            world.step();
            lowest = Math.max(lowest, box.getPosition().y / UNIT);
            assertEquals(30, distance(box, world.findBodyById(0)), 1);
        }
        assertTrue(lowest > 25);
    }

    @Test
    public void distanceConstraintHoldsOrPullsBackToItsLength() {
        // Distance record: type 1 between bodies 0 and 1 with length 40 * 4096 and a second value
        // of 0; the box starts at exactly 40, must stay within a unit of it every step and still
        // swing below y 20.
        ContactSolver rigid = pinAndBox(40, 0, 3)
            .writeByte(3).writeByte(1).writeByte(1).writeByte(0).point(0, 0).writeByte(1).point(0, 0).writeInt(40 * 4096).writeInt(0).string("rigid")
            .load("rigid.world");
        for (int i = 0; i < 60; ++i) {
            rigid.step();
            assertEquals(40, distance(rigid.findBodyById(1), rigid.findBodyById(0)), 1);
        }
        assertTrue(rigid.findBodyById(1).getPosition().y / UNIT > 20);

        // The same joint with its second value at 4096 and the box 20 units past the length; the
        // nearest approach must fall under 41, so the joint pulls it back toward 40.
        ContactSolver spring = pinAndBox(60, 0, 11)
            .writeByte(3).writeByte(1).writeByte(1).writeByte(0).point(0, 0).writeByte(1).point(0, 0).writeInt(40 * 4096).writeInt(4096).string("spring")
            .load("spring.world");
        double nearest = 60;
        for (int i = 0; i < 60; ++i) {
            spring.step();
            nearest = Math.min(nearest, distance(spring.findBodyById(1), spring.findBodyById(0)));
        }
        assertTrue(nearest < 41);
    }

    @Test
    public void hingeDrivesSpinAndVelocityToTheirTargets() {
        // Hinge record: type 3 on body 1 with a first value of 3 << 24 and a final byte of 1;
        // after 20 steps the box spins at 3 radians.
        ContactSolver wheel = pinAndBox(30, 0, 11)
            .writeByte(3).writeByte(1).writeByte(3).writeByte(1).writeInt(3 << 24).writeInt(0).writeInt(1 << 30).writeByte(1).string("spin motor")
            .load("spin-motor.world");
        WorldWriter.run(wheel, 20);
        assertEquals(3, wheel.findBodyById(1).angularVelocity / RADIAN, 0.05);

        ContactSolver driven = pinAndBox(30, 0, 11).load("driven.world");
        Vehicle body = driven.findBodyById(1);
        // A Hinge made in code with 10 * 4096 and 0 instead drives the box's velocity to (10, 0).
        driven.addJoint(new Hinge(body, 10 * 4096, 0, 1 << 30));
        WorldWriter.run(driven, 20);
        assertEquals(10, body.velocity.x / UNIT, 0.1);
        assertEquals(0, body.velocity.y / UNIT, 0.1);
    }

    @Test
    public void ropeWithTheAngleFlagHoldsTheRelativeHeading() {
        ContactSolver world = pinnedByRope("angle-rope.world", 11, 1);
        Vehicle box = world.findBodyById(1);
        // Tilts the box by half a radian (1 << 23) and spins it at 2 radians; with the angle byte
        // set, 40 steps must bring both heading and spin back to zero.
        box.setHeading(1 << 23);
        box.angularVelocity = 2 << 24;
        WorldWriter.run(world, 40);
        assertEquals(0, FixedPointMath.angleDifference(0, box.getHeading()) / RADIAN, 0.1);
        assertEquals(0, box.angularVelocity / RADIAN, 0.1);
    }
}
