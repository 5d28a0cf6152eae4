/*
 * Checks the track section, tag 4: a track is a looping flag and a list of commands, each a kind
 * byte, x and y ints and an extra byte, and each link ties a body to a track. The tests read a
 * floating body's raw state after each step to see which value each kind sets, how long a command
 * lasts and what happens at a track's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrackTest {
    static final double UNIT = 4096.0;

    /** One floating body linked to one track; each command is kind, x, y, extra. */
    static ContactSolver tracked(String name, boolean loops, int[]... commands) {
        WorldWriter world = new WorldWriter(2560).writeByte(1).writeByte(1).box(5, 5, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(1).body(0, 0, 0, 0, 0, 11)
            .writeByte(4).writeByte(1).writeByte(loops ? 1 : 0).writeByte(commands.length);
        for (int[] command : commands) {
            world.writeByte(command[0]).writeInt(command[1]).writeInt(command[2]).writeByte(command[3]);
        }
        return world.writeByte(1).link(0, 0).load(name);
    }

    /** Position, velocity, heading and spin after one step, in raw fixed point. */
    static int[] afterOneStep(ContactSolver world) {
        world.step();
        Vehicle body = world.findBodyById(0);
        return new int[] {body.position.x, body.position.y, body.velocity.x, body.velocity.y, body.heading, body.angularVelocity};
    }

    @Test
    public void eachKindDoesOnlyItsOwnAction() {
        int x = 10 * 4096;
        int y = 4 * 4096;
        // Rows per kind: 1 sets position, 2 velocity, 3 adds x and y times the step factor to
        // velocity, 4 sets heading, 5 spin, 6 adds to spin the same way. A step moves position by
        // velocity * 204 >> 12, about 1/20: 10 units of velocity give 40960 * 204 >> 12 = 2040
        // raw, about half a unit, and spin lowers the heading by the same factor.
        int[][] expected = {
            {x, y, 0, 0, 0, 0},
            {x * 204 >> 12, y * 204 >> 12, x, y, 0, 0},
            {(x * 204 >> 12) * 204 >> 12, (y * 204 >> 12) * 204 >> 12, x * 204 >> 12, y * 204 >> 12, 0, 0},
            {0, 0, 0, 0, x, 0},
            {0, 0, 0, 0, FixedPointMath.normalizeAngle(-(x * 204 >> 12)), x},
            {0, 0, 0, 0, FixedPointMath.normalizeAngle(-((x * 204 >> 12) * 204 >> 12)), x * 204 >> 12},
        };
        for (int kind = 1; kind <= 6; ++kind) {
            int[] state = afterOneStep(tracked("kind" + kind + ".world", false, new int[] {kind, x, y, 0}));
            for (int k = 0; k < state.length; ++k) {
                // A tolerance of 8 raw units absorbs rounding in the fixed point products.
                assertEquals("kind " + kind + ", value " + k, expected[kind - 1][k], state[k], 8);
            }
        }
    }

    @Test
    public void commandHoldsForItsExtraCallsThenTheNextRuns() {
        // Extra 3 keeps the first command for three steps; on the fourth the second one sets
        // velocity (0, 1).
        ContactSolver world = tracked("hold.world", false, new int[] {2, 4096, 0, 3}, new int[] {2, 0, 4096, 0});
        for (int i = 0; i < 3; ++i) {
            assertEquals(1, afterOneStep(world)[2] / UNIT, 0.01);
        }
        int[] state = afterOneStep(world);
        assertEquals(0, state[2] / UNIT, 0.01);
        assertEquals(1, state[3] / UNIT, 0.01);
    }

    @Test
    public void loopingTrackRestartsAndOtherUnlinksItsBody() {
        int[] first = {2, 4096, 0, 1};
        int[] second = {2, -4096, 0, 1};
        ContactSolver looping = tracked("looping.world", true, first, second);
        ContactSolver once = tracked("once.world", false, first, second);
        // With extra 1 each command lasts one step, so the looping track is back on its first
        // command at the fifth step; the one-shot track has run out, its link slot is null and its
        // body keeps the -1 last set.
        for (int i = 0; i < 4; ++i) {
            looping.step();
            once.step();
        }
        assertEquals(1, afterOneStep(looping)[2] / UNIT, 0.01);
        assertNotNull(looping.springBodies[0]);
        assertEquals(-1, afterOneStep(once)[2] / UNIT, 0.01);
        assertNull(once.springBodies[0]);
    }
}
