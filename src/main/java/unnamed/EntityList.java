/*
 * Holds Rule objects in insertion order; updateAll calls collect on each rule from last to first,
 * passing the same pool and visitor.
 */
package unnamed;

/**
 * Registry of rules, visited in reverse order by {@link #updateAll}.
 */
public final class EntityList {

	private java.util.Vector items;

	public EntityList() {
		items = new java.util.Vector();
	}

	public final void updateAll(ContactSolver pool, Visitor visitor) {
		for (int i = items.size() - 1; i >= 0; --i) {
			((Rule) items.elementAt(i)).collect(pool, visitor);
		}
	}

	public final java.util.Vector getItems() {
		return items;
	}

	public final void addItem(Rule rule) {
		// A rule whose index is already zero or more is skipped, so adding the same rule twice
		// keeps one entry.
		if (rule.index < 0) {
			rule.index = items.size();
			items.addElement(rule);
		}
	}
}
