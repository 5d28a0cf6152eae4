package unnamed;

/**
 * Loads a world resource (the shipped example.world unless a name is given), prints each rule the
 * observer is handed, and prints every body's id and position in units every 20 steps.
 */
public final class Example {
    /**
     * Takes an optional resource name as the first argument; a null world means the resource was
     * missing or its header was refused, so the run stops there.
     */
    public static void main(String[] args) {
        ContactSolver world = ContactSolver.load(new ResourceReader(args.length > 0 ? args[0] : "/example.world"));
        if (world == null) {
            System.out.println("no world could be read");
            return;
        }

        // A one-element array lets the observer lambda read the current step, since a captured
        // local int would have to be effectively final.
        final int[] step = new int[1];
        world.setObserver(rule -> System.out.println("step " + step[0] + ": rule " + rule.getIndex() + " (type " + rule.getType() + ") fired"));
        // Runs steps 0 to 200 inclusive, so positions print 11 times, each before that step runs.
        for (; step[0] <= 200; ++step[0]) {
            if (step[0] % 20 == 0) {
                for (int i = 0; i < world.getBodyCount(); ++i) {
                    Vehicle body = world.getBodies()[i];
                    // Positions are fixed point with 4096 per unit, so a raw 204800 prints as
                    // 50.00.
                    System.out.printf("step %d: body %d at (%.2f, %.2f)%n", step[0], body.sectorIndex, body.getPosition().x / 4096.0, body.getPosition().y / 4096.0);
                }
            }
            world.step();
        }
    }
}
