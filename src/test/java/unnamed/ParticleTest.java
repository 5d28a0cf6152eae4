/*
 * Runs one box body and one emitter from section 8, then reads the emitter's arrays directly:
 * lifetimes to count live particles, posX and posY for their positions. It checks the emission
 * rate, that a particle falls to the floor at y 100 and bounces back up, and that particles from
 * an owned emitter stay with their moving body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParticleTest {
    static final double UNIT = 4096.0;

    /**
     * A box body moving along x (flags given; static ones stand aside at x = 500) and one emitter,
     * owned by it or at (0, 50).
     */
    static ContactSolver world(String name, int flags, int owner, int rate, int count, int bounce, int gravity) {
        // With owner 255 the emitter's position is written as (0, 50); an owned emitter gets (0,
        // 0).
        return new WorldWriter(2560).writeByte(1).writeByte(1).box(5, 5, 0, 2048).writeByte(0)
            .writeByte(2).writeByte(1).body(flags == 0 ? 500 : 0, 50, 50, 0, 0, flags)
            .landscape(-1000, 100, 1000, 100)
            .writeByte(8).writeByte(1).emitter(owner, 0, owner == 255 ? 50 : 0, rate, count, bounce, gravity)
            .load(name);
    }

    static ParticleSystem emitter(ContactSolver world) {
        return (ParticleSystem) WorldWriter.emitters(world).elementAt(0);
    }

    static int live(ParticleSystem particles) {
        int live = 0;
        // A slot counts as live while its lifetime is above zero; count bounds the slots scanned.
        for (int i = 0; i < particles.count; ++i) {
            live += particles.lifetimes[i] > 0 ? 1 : 0;
        }
        return live;
    }

    @Test
    public void emitsAtItsRate() {
        ContactSolver world = world("rate.world", 0, 255, 2 * 4096, 64, 0, 0);
        WorldWriter.run(world, 100);
        // Rate 2 * 4096 with 64 slots is expected to leave about ten live particles after 100
        // steps.
        assertEquals(10, live(emitter(world)), 1);
    }

    @Test
    public void particlesFallAndBounceOffTheLandscape() {
        ContactSolver world = world("bounce-particles.world", 0, 255, 4096, 1, 4096, 4096);
        ParticleSystem particles = emitter(world);
        double lowest = 0;
        double highestAfter = 100;
        // Tracks the lowest point (largest y); once that passes 95, the floor is reached, and the
        // smallest y seen afterwards must rise above 60, a bounce of over 40 units.
        for (int i = 0; i < 100; ++i) {
            world.step();
            double y = particles.posY[0] / UNIT;
            lowest = Math.max(lowest, y);
            if (lowest > 95) {
                highestAfter = Math.min(highestAfter, y);
            }
        }
        assertEquals(100, lowest, 3);
        assertTrue(highestAfter < 60);
    }

    @Test
    public void ownedEmitterFollowsItsBody() {
        // At 50 units of velocity, about 2.5 units a step (50 * 204 / 4096), body 0 passes x 90
        // within 40 steps; every live particle must stay within 3 units of it on both axes.
        ContactSolver world = world("owned.world", 9, 0, 4096, 16, 0, 0);
        ParticleSystem particles = emitter(world);
        WorldWriter.run(world, 40);
        Vehicle owner = world.findBodyById(0);
        assertTrue(owner.getPosition().x / UNIT > 90);
        assertTrue(live(particles) > 0);
        for (int i = 0; i < particles.count; ++i) {
            if (particles.lifetimes[i] > 0) {
                assertEquals(owner.getPosition().x / UNIT, particles.posX[i] / UNIT, 3);
                assertEquals(owner.getPosition().y / UNIT, particles.posY[i] / UNIT, 3);
            }
        }
    }
}
