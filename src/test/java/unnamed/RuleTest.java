/*
 * Exercises the rule section, tag 5, through the observer given to setObserver, which receives
 * each rule that fires with its index. One world holds five rules of different types over boxes
 * that fall or swing on a rope, and record logs, per rule index, the steps at which it was
 * reported.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RuleTest {
    static final int UNIT = 4096;

    static WorldWriter rule(WorldWriter world, int type, int tracking, int body, int joint, int... bounds) {
        // Each rule is type, tracking flag, body, a byte written as 255, joint, then four int
        // bounds; a type 5 rule also carries its own body record for the area.
        world.writeByte(type).writeByte(tracking).writeByte(body).writeByte(255).writeByte(joint);
        for (int bound : bounds) {
            world.writeInt(bound);
        }
        return type == 5 ? world.body(100, 40, 0, 0, 0, 0).string("area") : world.string("rule");
    }

    /**
     * Box 0 falls onto the floor at x = 0, box 1 falls through the area at (100, 40), and box 3
     * swings on a rope from pin 2. Rules: 0 box 0 in a box by the floor (tracking), 1 box 0's speed,
     * 2 a contact below box 0, 3 the area, 4 the rope's depth.
     */
    static ContactSolver world(String name) {
        WorldWriter world = new WorldWriter(2560).writeByte(1).writeByte(1).box(10, 10, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(4).body(0, 0, 0, 0, 0, 3).body(100, 0, 0, 0, 0, 3).body(300, 0, 0, 0, 0, 0).body(330, 0, 0, 0, 0, 3)
            .writeByte(3).writeByte(1).writeByte(0).writeByte(2).point(0, 0).writeByte(3).point(-30, 0).writeByte(0).string("rope")
            .writeByte(5).writeByte(5);
        rule(world, 0, 1, 0, 255, -50 * UNIT, 80 * UNIT, 50 * UNIT, 100 * UNIT);
        // Speed bounds written as 20 * 20 and 200 * 200 units, the squares of 20 and 200.
        rule(world, 1, 0, 0, 255, 20 * 20 * UNIT, 200 * 200 * UNIT, 0, 0);
        rule(world, 4, 0, 0, 255, 0, 0, 1, 0);
        rule(world, 5, 0, 255, 255, 0, 0, 0, 0);
        // Type 10 names joint 0, the rope, with no body (255).
        rule(world, 10, 0, 255, 0, 1, 1 << 30, 0, 0);
        return world.landscape(-1000, 100, 1000, 100).load(name);
    }

    static List<List<Integer>> record(ContactSolver world, int steps) {
        List<List<Integer>> reports = new ArrayList<>();
        for (int i = 0; i < 5; ++i) {
            reports.add(new ArrayList<>());
        }
        int[] step = new int[1];
        // Each report goes to the list for the rule's index, tagged with the current step.
        world.setObserver(rule -> reports.get(rule.getIndex()).add(step[0]));
        for (step[0] = 0; step[0] < steps; ++step[0]) {
            world.step();
        }
        return reports;
    }

    @Test
    public void eachRuleTypeReachesTheObserver() {
        List<List<Integer>> reports = record(world("rules.world"), 150);
        // Rule 0 tracks, so box 0 resting in its box is reported once; rule 1 stops before step
        // 100 as the box slows; rule 2 still fires at the last step while box 0 rests on the
        // floor; the area stops once box 1 has passed.
        assertEquals(1, reports.get(0).size());
        assertTrue(!reports.get(1).isEmpty() && reports.get(1).get(reports.get(1).size() - 1) < 100);
        assertTrue(reports.get(2).contains(149));
        assertTrue(!reports.get(3).isEmpty() && reports.get(3).get(reports.get(3).size() - 1) < 100);
        assertTrue(!reports.get(4).isEmpty());
    }

    @Test
    public void trackingReportsAgainOnlyAfterTheMatchEnds() {
        ContactSolver world = world("tracking.world");
        List<List<Integer>> reports = record(world, 100);
        Vehicle box = world.findBodyById(0);
        // Lifting the box to y -200 leaves the rule's box (y 80 to 100), ending the match; putting
        // it back at 90 starts a new match, reported once, and the second step adds nothing.
        box.setPosition(new Point(0, -200 * UNIT));
        world.step();
        box.setPosition(new Point(0, 90 * UNIT));
        world.step();
        world.step();
        assertEquals(2, reports.get(0).size());

        // With the observer cleared, the same exit and return add no report.
        world.setObserver(null);
        box.setPosition(new Point(0, -200 * UNIT));
        world.step();
        box.setPosition(new Point(0, 90 * UNIT));
        world.step();
        assertEquals(2, reports.get(0).size());
    }
}
