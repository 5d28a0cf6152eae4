/*
 * Builds small worlds byte by byte with WorldWriter, loads them into a ContactSolver, runs them
 * and checks where bodies end up: boxes stacking, compound shapes resting on a box and on a ball,
 * a ball leaving a ledge, two circles sharing motion, spin damping, bounce, sliding on a slope and
 * friction stopping a push. Positions and velocities are fixed point at 4096 per unit, and y grows
 * downward, so a box of half height 10 rests at y 90 on a floor at y 100. Each world gives its
 * shapes, then a compound count and any compounds, then bodies and an optional landscape.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionTest {
    static final double UNIT = 4096.0;

    /**
     * Height of the body with the given id in units; a larger value is lower down.
     */
    static double y(ContactSolver world, int id) {
        return world.findBodyById(id).getPosition().y / UNIT;
    }

    @Test
    public void boxesStack() {
        // Three boxes of half size 10 fall in one column: box 0 lands on the floor at 90, box 1 at
        // 70 just touches it, and box 2 falls from 30 until it sits on box 1's top at 60, so its
        // centre ends at 50.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(1).box(10, 10, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(3).body(0, 90, 0, 0, 0, 3).body(0, 70, 0, 0, 0, 3).body(0, 30, 0, 0, 0, 3)
            .landscape(-1000, 100, 1000, 100).load("stack.world");
        WorldWriter.run(world, 200);
        assertEquals(90, y(world, 0), 0.5);
        assertEquals(70, y(world, 1), 0.5);
        assertEquals(50, y(world, 2), 0.5);
    }

    @Test
    public void compoundsComeToRest() {
        // Shape index 2 is the first compound, since shapes 0 and 1 come first: the box plus a
        // thin plank from y -12 to -10 above it, so the box's bottom still sets the rest height of
        // 90.
        ContactSolver onFloor = new WorldWriter(2560).writeByte(1).writeByte(2).box(10, 10, 0, 2048)
            .shape(0, 2048, 4096, -20, -12, -20, -10, 20, -10, 20, -12)
            .writeByte(1).writeByte(2).writeByte(0).writeByte(1).string("box and plank")
            .writeByte(2).writeByte(1).body(0, 50, 0, 0, 2, 3)
            .landscape(-1000, 100, 1000, 100).load("compound-floor.world");
        WorldWriter.run(onFloor, 200);
        assertEquals(90, y(onFloor, 0), 0.5);

        // Static box 0 of half height 10 at y 90 has its top at 80; body 1 uses compound index 3,
        // a plank plus a ball of radius 15, so its origin settles at 80 - 15 = 65.
        ContactSolver onBox = new WorldWriter(2560).writeByte(1).writeByte(3).box(30, 10, 0, 2048)
            .shape(0, 2048, 4096, -20, -2, -20, 2, 20, 2, 20, -2).circle(15, 0, 2048)
            .writeByte(1).writeByte(2).writeByte(1).writeByte(2).string("plank and ball")
            .writeByte(2).writeByte(2).body(0, 90, 0, 0, 0, 0).body(0, 30, 0, 0, 3, 3)
            .load("compound-box.world");
        // The check runs every 25 steps, so the compound has to reach 65 within the first 25 and
        // then stay there.
        for (int i = 0; i < 8; ++i) {
            WorldWriter.run(onBox, 25);
            assertEquals(65, y(onBox, 1), 0.5);
        }

        // Here the plank-and-ball compound is static at y 90 with its ball's top at 75, and a free
        // ball of radius 10 lands on it at 75 - 10 = 65.
        ContactSolver onBall = new WorldWriter(2560).writeByte(1).writeByte(3)
            .shape(0, 2048, 4096, -20, -2, -20, 2, 20, 2, 20, -2).circle(15, 0, 2048).circle(10, 0, 2048)
            .writeByte(1).writeByte(2).writeByte(0).writeByte(1).string("plank and ball")
            .writeByte(2).writeByte(2).body(0, 90, 0, 0, 3, 0).body(0, 30, 0, 0, 2, 3)
            .load("compound-ball.world");
        WorldWriter.run(onBall, 200);
        assertEquals(65, y(onBall, 1), 0.5);
    }

    @Test
    public void ballRollsOffTheEndOfALedge() {
        // A ball of radius 10 starts at x 5, just past the landscape segment's end at x 0, so it
        // must leave the ledge, ending right of 10 and below the ledge's height.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(1).circle(10, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(1).body(5, -20, 0, 0, 0, 3)
            .landscape(-100, 0, 0, 0).load("ledge-end.world");
        WorldWriter.run(world, 60);
        assertTrue(world.findBodyById(0).getPosition().x / UNIT > 10);
        assertTrue(y(world, 0) > 10);
    }

    @Test
    public void movingCirclePassesItsMotionOn() {
        // Two circles of radius 16: body 0 moves at 20 units along x toward resting body 1, 50
        // units away. Both ending at 10 keeps the total of 20, and a gap of at least 31.5 keeps
        // them about the radius sum of 32 apart.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(1).circle(16, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(2).body(0, 0, 20, 0, 0, 11).body(50, 0, 0, 0, 0, 11)
            .load("circles.world");
        WorldWriter.run(world, 100);
        assertEquals(10, world.findBodyById(0).velocity.x / UNIT, 0.5);
        assertEquals(10, world.findBodyById(1).velocity.x / UNIT, 0.5);
        assertTrue(world.findBodyById(1).getPosition().x - world.findBodyById(0).getPosition().x >= 31.5 * UNIT);
    }

    static ContactSolver spinningBall(String name, int angularDamping) {
        // The body record is written field by field: position, velocity, heading, a spin of 2
        // radians (2 << 24 at 2^24 per radian), shape 0, flags, an int and a name; section 7 then
        // carries the angular damping under test.
        return new WorldWriter(2560).writeByte(1).writeByte(1).circle(10, 0, 4096).writeByte(0)
            .writeByte(2).writeByte(1).point(0, 0).point(0, 0).writeInt(0).writeInt(2 << 24).writeByte(0).writeByte(11).writeInt(0).string("ball")
            .writeByte(7).point(0, 100).writeInt(0).writeInt(angularDamping).string("world")
            .load(name);
    }

    @Test
    public void angularDampingSlowsSpinGradually() {
        ContactSolver damped = spinningBall("damped.world", 96);
        ContactSolver free = spinningBall("undamped.world", 0);
        WorldWriter.run(damped, 10);
        WorldWriter.run(free, 10);
        // The expected damping 96 keeps 4000/4096 of the spin each step, so after 10 steps the
        // spin is 2 * 0.9766^10, about 1.58 radians; the undamped ball keeps exactly 2.
        assertEquals(2 * Math.pow(4000 / 4096.0, 10), damped.findBodyById(0).angularVelocity / 16777216.0, 0.02);
        assertEquals(2, free.findBodyById(0).angularVelocity / 16777216.0, 0.001);
    }

    @Test
    public void bounceAndFriction() {
        // This circle's second value is 4096 where the other tests use 0; the ball is dropped from
        // y 0, and after 30 steps its best height over the next 60 must come back within 10 units
        // of where it started.
        ContactSolver bouncing = new WorldWriter(2560).writeByte(1).writeByte(1).circle(10, 4096, 2048).writeByte(0)
            .writeByte(2).writeByte(1).body(0, 0, 0, 0, 0, 3)
            .landscape(-1000, 100, 1000, 100).load("bounce.world");
        WorldWriter.run(bouncing, 30);
        // Smallest y seen, which is the highest point since y grows downward.
        double highest = 90;
        for (int i = 0; i < 60; ++i) {
            bouncing.step();
            highest = Math.min(highest, y(bouncing, 0));
        }
        assertEquals(0, highest, 10);

        // The landscape drops 300 over 600 units, and the heading 7778000 is atan(0.5) = 0.4636
        // radians times 2^24, so the box starts aligned with the slope; it uses shape 0, whose
        // last value is 0 where shape 1 has 4096, and must slide more than 30 units in 60 steps.
        ContactSolver slope = new WorldWriter(2560).writeByte(1).writeByte(2).box(10, 10, 0, 0).box(10, 10, 0, 4096).writeByte(0)
            .writeByte(2).writeByte(1).point(4.5, 90.5).point(0, 0).writeInt(7778000).writeInt(0).writeByte(0).writeByte(3).writeInt(0).string("box")
            .landscape(-200, 0, 400, 300).load("slope.world");
        WorldWriter.run(slope, 60);
        assertTrue(slope.findBodyById(0).getPosition().x / UNIT > 30);

        // A box pushed at 20 units along x on a flat floor must come to rest less than 10 units
        // from where it started.
        ContactSolver pushed = new WorldWriter(2560).writeByte(1).writeByte(1).box(10, 10, 0, 4096).writeByte(0)
            .writeByte(2).writeByte(1).body(0, 90, 20, 0, 0, 3)
            .landscape(-1000, 100, 1000, 100).load("push.world");
        WorldWriter.run(pushed, 60);
        double stoppedAt = pushed.findBodyById(0).getPosition().x / UNIT;
        assertEquals(0, pushed.findBodyById(0).velocity.x / UNIT, 0.1);
        assertTrue(stoppedAt > 0 && stoppedAt < 10);
    }
}
