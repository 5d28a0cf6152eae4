/*
 * Covers ContactSolver.merge and removeBody. Merging copies a second world's bodies into the first
 * and brings along its joints, track links, rules, emitters and landscape, tied to the copies;
 * removing a body drops its joints, links, emitters and contacts while the rest keeps working.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    static final double UNIT = 4096.0;

    @Test
    public void mergeCopiesEverythingTiedToTheCopies() {
        // The target world: one floating body at the origin linked to a one-shot track with two
        // velocity commands, (5, 0) with extra 2, then (7, 0).
        ContactSolver into = new WorldWriter(2560).writeByte(1).writeByte(1).box(5, 5, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(1).body(0, 0, 0, 0, 0, 11)
            .writeByte(4).writeByte(1).writeByte(0).writeByte(2)
            .writeByte(2).writeInt(5 * 4096).writeInt(0).writeByte(2).writeByte(2).writeInt(7 * 4096).writeInt(0).writeByte(0)
            .writeByte(1).link(0, 0)
            .landscape(-1000, 100, 1000, 100).load("into.world");
        // The scene: bodies at x 200 and 230, a hinge on body 1, a track setting body 0's velocity
        // to (0, -10), a rule on body 0 whose box ends at y -5, a landscape at y 200 and an
        // emitter owned by body 1.
        ContactSolver scene = new WorldWriter(2560).writeByte(1).writeByte(1).box(5, 5, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(2).body(200, 0, 0, 0, 0, 11).body(230, 0, 0, 0, 0, 11)
            .writeByte(3).writeByte(1).writeByte(3).writeByte(1).writeInt(0).writeInt(0).writeInt(1 << 20).writeByte(1).string("hinge")
            .writeByte(4).writeByte(1).writeByte(0).writeByte(1).writeByte(2).writeInt(0).writeInt(-10 * 4096).writeByte(0)
            .writeByte(1).link(0, 0)
            .writeByte(5).writeByte(1).writeByte(0).writeByte(0).writeByte(255).writeByte(255).writeByte(255)
            .writeInt(-1000 * 4096).writeInt(-1000 * 4096).writeInt(1000 * 4096).writeInt(-5 * 4096).string("rule")
            .landscape(-1000, 200, 1000, 200)
            .writeByte(8).writeByte(1).emitter(1, 0, 0, 4096, 8, 0, 0)
            .load("scene.world");
        WorldWriter.run(into, 3);
        // merge returns the copies in the scene's body order.
        Vehicle[] copies = into.merge(scene);

        assertEquals(3, into.getBodyCount());
        for (int id = 0; id < 2; ++id) {
            // Copies get ids after the existing body 0 and can be found by them.
            assertTrue(copies[id].sectorIndex >= 1);
            assertSame(copies[id], into.findBodyById(copies[id].sectorIndex));
        }
        assertNotSame(scene.findBodyById(0), copies[0]);
        assertEquals(1, into.jointCount);
        // The hinge now refers to the copy of scene body 1 and not to copies[0].
        assertTrue(into.getJoints()[0].visit(copies[1]));
        assertFalse(into.getJoints()[0].visit(copies[0]));
        assertEquals(2, into.springLinkCount);
        // The scene's link is appended after the target's own, at slot 1, and points at copies[0].
        assertSame(copies[0], into.springBodies[1]);
        assertEquals(1, WorldWriter.emitters(into).size());
        assertSame(copies[1], ((ParticleSystem) WorldWriter.emitters(into).elementAt(0)).getOwner());
        // One landscape segment from each world.
        assertEquals(2, into.getBroadphase().getSegmentCount());

        int[] reported = new int[1];
        into.setObserver(rule -> ++reported[0]);
        WorldWriter.run(into, 1);
        // By the fourth step the target's track has moved on to its second command.
        assertEquals(7, into.findBodyById(0).velocity.x / UNIT, 0.01);
        WorldWriter.run(into, 19);
        // copies[0] rises at 10 units, about half a unit a step (10 * 204 / 4096), so within 20
        // steps it passes the rule's edge at y -5 and the rule reports.
        assertEquals(-10, copies[0].velocity.y / UNIT, 0.01);
        assertEquals(0, copies[0].velocity.x / UNIT, 0.01);
        assertTrue(reported[0] > 0);
        // The scene itself was never stepped, so its body 0 is still at y 0.
        assertEquals(0, scene.findBodyById(0).getPosition().y / UNIT, 0.01);
    }

    @Test
    public void removedBodyTakesItsJointsLinksEmittersAndContacts() {
        // Body 0 is a static pin, body 1 hangs 30 below it on a distance joint of length 30, and
        // body 2 rests on the floor with a hinge, a track link and an emitter, so after 20 steps
        // there are contacts.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(2).box(2, 2, 0, 2048).box(10, 10, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(3).body(0, 0, 0, 0, 0, 0).body(0, 30, 0, 0, 1, 3).body(100, 90, 0, 0, 1, 3)
            .writeByte(3).writeByte(2)
            .writeByte(1).writeByte(0).point(0, 0).writeByte(1).point(0, 0).writeInt(30 * 4096).writeInt(0).string("distance")
            .writeByte(3).writeByte(2).writeInt(0).writeInt(0).writeInt(1 << 20).writeByte(1).string("hinge")
            .writeByte(4).writeByte(1).writeByte(0).writeByte(1).writeByte(5).writeInt(0).writeInt(0).writeByte(0)
            .writeByte(1).link(0, 2)
            .landscape(-1000, 100, 1000, 100)
            .writeByte(8).writeByte(1).emitter(2, 0, 0, 4096, 8, 0, 0)
            .load("remove.world");
        WorldWriter.run(world, 20);
        Vehicle removed = world.findBodyById(2);
        assertTrue(world.contactCount > 0);

        // Removing body 2 must take the hinge, its link, the emitter and every contact naming it,
        // leaving the distance joint.
        world.removeBody(removed);
        assertEquals(2, world.getBodyCount());
        assertEquals(1, world.jointCount);
        assertEquals(0, world.springLinkCount);
        assertTrue(WorldWriter.emitters(world).isEmpty());
        for (int i = 0; i < world.contactCount; ++i) {
            assertFalse(world.contacts[i].involvesBody(removed));
        }
        WorldWriter.run(world, 20);
        Vehicle hanging = world.findBodyById(1);
        // After 20 more steps body 1 still hangs 30 units from the pin at the origin.
        assertEquals(30, Math.hypot(hanging.getPosition().x, hanging.getPosition().y) / UNIT, 0.5);
    }

    @Test
    public void removalKeepsEveryOtherLinkWithItsOwnTrack() {
        // Track 0 sets velocity (1, 0) with extra 1; track 1 sets (0, 3). Links: body 0 on track
        // 0, body 1 on track 1, and body 2 on track 1 twice.
        ContactSolver world = new WorldWriter(2560).writeByte(1).writeByte(1).box(2, 2, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(3).body(0, 0, 0, 0, 0, 11).body(50, 0, 0, 0, 0, 11).body(100, 0, 0, 0, 0, 11)
            .writeByte(4).writeByte(2)
            .writeByte(0).writeByte(1).writeByte(2).writeInt(4096).writeInt(0).writeByte(1)
            .writeByte(0).writeByte(1).writeByte(2).writeInt(0).writeInt(3 * 4096).writeByte(0)
            .writeByte(4).link(0, 0).link(1, 1).link(1, 2).link(1, 2)
            .load("links.world");
        WorldWriter.run(world, 5);
        // Track 0 has finished by now, so its link slot holds null.
        assertNull(world.springBodies[0]);

        world.removeBody(world.findBodyById(2));
        // After removing body 2, one link remains, body 1's, now in slot 0.
        assertEquals(1, world.springLinkCount);
        assertSame(world.findBodyById(1), world.springBodies[0]);
        world.findBodyById(1).velocity.setXY(0, 0);
        WorldWriter.run(world, 1);
        // With its velocity cleared, one step shows body 1 is still driven by track 1's (0, 3).
        assertEquals(3, world.findBodyById(1).velocity.y / UNIT, 0.01);
    }
}
