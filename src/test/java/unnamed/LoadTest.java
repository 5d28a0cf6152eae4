/*
 * Checks that ContactSolver.load reads every section of the world format and returns null for
 * input it cannot read. After a header value come sections, each opened by a tag byte: 1 shapes
 * then compounds, 2 bodies, 3 joints, 4 tracks and their links, 5 rules, 7 world values and 8
 * emitters, plus a landscape. The tests compare counts, one body's fields and observer reports
 * with what was written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LoadTest {
    static final double UNIT = 4096.0;

    @Test
    public void everySectionLoadsAsWritten() {
        // Body 0 is written by hand with position (-50, 20), velocity (3, -4) and heading 25165824
        // = 1.5 * 2^24; body 1 uses the circle and body 2 the compound at index 2.
        ContactSolver world = new WorldWriter(2560)
            .writeByte(1).writeByte(2).box(10, 10, 0, 2048).circle(5, 0, 2048)
            .writeByte(1).writeByte(2).writeByte(0).writeByte(1).string("compound")
            .writeByte(2).writeByte(3)
            .point(-50, 20).point(3, -4).writeInt(25165824).writeInt(4096).writeByte(0).writeByte(3).writeInt(0).string("a")
            .body(0, 0, 0, 0, 1, 3).body(50, 0, 0, 0, 2, 3)
            .writeByte(3).writeByte(3)
            .writeByte(0).writeByte(0).point(0, 0).writeByte(1).point(0, 0).writeByte(0).string("rope")
            .writeByte(1).writeByte(1).point(0, 0).writeByte(2).point(0, 0).writeInt(50 * 4096).writeInt(0).string("distance")
            .writeByte(3).writeByte(2).writeInt(0).writeInt(0).writeInt(4096).writeByte(1).string("hinge")
            .writeByte(4).writeByte(1).writeByte(1).writeByte(1).writeByte(5).writeInt(0).writeInt(0).writeByte(0)
            .writeByte(1).link(0, 0)
            .writeByte(5).writeByte(1).writeByte(0).writeByte(0).writeByte(0).writeByte(255).writeByte(255)
            .writeInt(-1000 * 4096).writeInt(-1000 * 4096).writeInt(1000 * 4096).writeInt(1000 * 4096).string("rule")
            .landscape(-100, 100, 0, 100, 0, 100, 100, 100)
            .writeByte(7).point(0, 100).writeInt(0).writeInt(0).string("world")
            .writeByte(8).writeByte(1).writeByte(0).writeByte(0).point(0, 0).point(10, 0)
            .writeInt(0).writeInt(0).writeInt(0).writeInt(0).writeInt(4096).writeInt(0).writeInt(4096).writeInt(0)
            .writeInt(16).writeInt(0).writeInt(4096).writeInt(0).string("emitter")
            .load("every-section.world");

        assertEquals(3, world.getBodyCount());
        assertEquals(3, world.jointCount);
        assertEquals(1, world.springLinkCount);
        // The landscape was given four points, two pairs, so it yields two segments.
        assertEquals(2, world.getBroadphase().getSegmentCount());
        assertEquals(1, WorldWriter.emitters(world).size());
        Vehicle first = world.findBodyById(0);
        assertEquals(-50, first.getPosition().x / UNIT, 0.01);
        assertEquals(20, first.getPosition().y / UNIT, 0.01);
        assertEquals(1.5, first.getHeading() / 16777216.0, 0.01);
        assertEquals(3, first.velocity.x / UNIT, 0.01);
        assertEquals(-4, first.velocity.y / UNIT, 0.01);
        int[] reported = new int[1];
        // The single rule, type 0 on body 0 with a box of ±1000 units, covers the whole scene, so
        // one step gives exactly one report.
        world.setObserver(rule -> ++reported[0]);
        world.step();
        assertEquals(1, reported[0]);
    }

    @Test
    public void boxAndBallComeToRestOnTheFloor() {
        // A box of half size 10 and a ball of radius 10, both dropped from y 50, must rest at y 90
        // on the floor at 100 with no vertical speed left.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(2).box(10, 10, 0, 2048).circle(10, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(2).body(0, 50, 0, 0, 0, 3).body(100, 50, 0, 0, 1, 3)
            .landscape(-1000, 100, 1000, 100).load("drop.world");
        WorldWriter.run(world, 200);
        for (int id = 0; id < 2; ++id) {
            assertEquals(90, world.findBodyById(id).getPosition().y / UNIT, 0.5);
            assertEquals(0, world.findBodyById(id).velocity.y / UNIT, 0.1);
        }
    }

    @Test
    public void shapeWithNoAreaLoads() {
        // Three collinear points at y 0 make a polygon with zero area; loading must still succeed
        // and keep the one body.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(1).shape(0, 2048, 4096, -10, 0, 0, 0, 10, 0).writeByte(0)
            .writeByte(2).writeByte(1).body(0, 0, 0, 0, 0, 3).load("flat.world");
        assertNotNull(world);
        assertEquals(1, world.getBodyCount());
    }

    @Test
    public void loadRefusesWhatItCannotRead() {
        // A missing resource and headers just below (0x00ff) and just above (0x0b00) the range all
        // load as null, while 0x0100 and 2560 (0x0a00) load elsewhere in this class.
        assertNull(ContactSolver.load(new ResourceReader("missing.world")));
        assertNull(new WorldWriter(0x00ff).writeByte(0).load("too-old.world"));
        assertNull(new WorldWriter(0x0b00).writeByte(0).load("too-new.world"));
    }

    @Test
    public void oldestHeaderReadsFixedSectionsWithTheirExtraBytes() {
        // With the oldest header each body record is preceded by an extra int and no record ends
        // with a name; the one rule's box spans ±1000 units.
        ContactSolver world = new WorldWriter(0x0100)
            .writeByte(1).writeByte(7).writeByte(4).point(-10, -10).point(-10, 10).point(10, 10).point(10, -10).writeInt(0).writeInt(2048)
            .writeByte(2)
            .writeInt(0).point(0, 0).point(0, 0).writeInt(0).writeInt(0).writeByte(0).writeByte(0).writeInt(0)
            .writeInt(0).point(0, 30).point(0, 0).writeInt(0).writeInt(0).writeByte(0).writeByte(3).writeInt(0)
            .writeByte(1).writeByte(1).writeByte(0).point(0, 0).writeByte(1).point(0, 0).writeInt(30 * 4096).writeInt(0)
            .writeByte(1).writeByte(0).writeByte(9).writeByte(255).writeByte(255)
            .writeInt(-1000 * 4096).writeInt(-1000 * 4096).writeInt(1000 * 4096).writeInt(1000 * 4096)
            .load("oldest.world");
        assertNotNull(world);
        assertEquals(2, world.getBodyCount());
        assertEquals(1, world.jointCount);
        int[] reported = new int[1];
        world.setObserver(rule -> ++reported[0]);
        WorldWriter.run(world, 40);
        // The rule is reported twice per step, 80 over 40 steps, and the distance joint of length
        // 30 holds body 1 at y 30 below static body 0.
        assertEquals(80, reported[0]);
        assertEquals(30, world.findBodyById(1).getPosition().y / UNIT, 0.5);
    }
}
