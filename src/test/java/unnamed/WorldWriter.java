package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a world's bytes, big-endian as ResourceReader reads them, onto the test classpath and loads
 * it through ContactSolver.load. Lengths are given in units (4096 each).
 */
final class WorldWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    WorldWriter(int header) {
        writeInt(header);
    }

    WorldWriter writeByte(int value) {
        // Only the low 8 bits are kept. Writing straight to bytes keeps order with out, which is
        // unbuffered.
        bytes.write(value);
        return this;
    }

    WorldWriter writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            // A ByteArrayOutputStream target never actually fails.
            throw new AssertionError(e);
        }
        return this;
    }

    WorldWriter point(double x, double y) {
        // Scales to fixed point at 4096 per unit and rounds, so 0.5 becomes 2048 and -1.25 becomes
        // -5120; the int cast saturates beyond about 524287 units.
        return writeInt((int) Math.round(x * 4096)).writeInt((int) Math.round(y * 4096));
    }

    WorldWriter string(String text) {
        byte[] utf8 = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        writeInt(utf8.length);
        bytes.write(utf8, 0, utf8.length);
        return this;
    }

    /** A shape record for headers above 1536: vertices given as x, y pairs in units. */
    WorldWriter shape(int elasticity, int friction, int mass, double... coordinates) {
        // The vertex count is one byte, so more than 255 vertices wrap. An odd coordinate count
        // fails in the loop on the missing y.
        writeByte(coordinates.length / 2);
        for (int i = 0; i < coordinates.length; i += 2) {
            point(coordinates[i], coordinates[i + 1]);
        }
        return writeInt(elasticity).writeInt(friction).writeInt(mass).string("shape");
    }

    WorldWriter box(double halfWidth, double halfHeight, int elasticity, int friction) {
        return shape(elasticity, friction, 4096, -halfWidth, -halfHeight, -halfWidth, halfHeight, halfWidth, halfHeight, halfWidth, -halfHeight);
    }

    WorldWriter circle(double radius, int elasticity, int friction) {
        return shape(elasticity, friction, 4096, radius, 0);
    }

    /** A body record for headers above 1536; velocity in units per time unit. */
    WorldWriter body(double x, double y, double velocityX, double velocityY, int shape, int flags) {
        return point(x, y).point(velocityX, velocityY).writeInt(0).writeInt(0).writeByte(shape).writeByte(flags).writeInt(0).string("body");
    }

    /** Section 6: each segment as x1, y1, x2, y2 with side flag 0, then a landscape shape of friction 4096. */
    WorldWriter landscape(double... coordinates) {
        writeByte(6).writeInt(coordinates.length / 4);
        for (int i = 0; i < coordinates.length; i += 4) {
            point(coordinates[i], coordinates[i + 1]).point(coordinates[i + 2], coordinates[i + 3]).writeByte(0);
        }
        // A shape with zero vertices.
        return shape(4096, 4096, 4096);
    }

    /** An emitter record relative to its owner (255 none), from (x, y) at speed 0; lifetime 100. */
    WorldWriter emitter(int owner, double x, double y, int rate, int count, int bounce, int gravity) {
        // Lifetime 100 units is 409600.
        return writeByte(owner).writeByte(1).point(x, y).point(x, y).writeInt(0).writeInt(0).writeInt(0).writeInt(0)
            .writeInt(rate).writeInt(0).writeInt(100 * 4096).writeInt(0).writeInt(count).writeInt(bounce).writeInt(gravity).writeInt(0).string("emitter");
    }

    /** A track link whose refs are also its slots. */
    WorldWriter link(int track, int body) {
        return writeByte(track).writeByte(body).writeByte(track).writeByte(body);
    }

    static void run(ContactSolver world, int steps) {
        for (int i = 0; i < steps; ++i) {
            world.step();
        }
    }

    /** The emitters of a world, which it keeps to itself. */
    static java.util.Vector<?> emitters(ContactSolver world) {
        try {
            // Depends on the private field being named emitters.
            java.lang.reflect.Field emitters = ContactSolver.class.getDeclaredField("emitters");
            emitters.setAccessible(true);
            return (java.util.Vector<?>) emitters.get(world);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    ContactSolver load(String name) {
        try {
            // The file goes beside the compiled class so ResourceReader finds it by bare name; a
            // class inside a jar cannot be turned into a File here.
            File file = new File(new File(WorldWriter.class.getResource("WorldWriter.class").toURI()).getParentFile(), name);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // Each load writes every byte written so far.
                bytes.writeTo(stream);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ContactSolver.load(new ResourceReader(name));
    }
}
