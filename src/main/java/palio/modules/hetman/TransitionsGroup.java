/*
 * Holds the transitions offered together on one form; the list given to the constructor is stored
 * and returned as the same object.
 */
package palio.modules.hetman;

import java.util.LinkedList;

/**
 * Transitions offered together, on one form (TransitionsGroupForm).
 */
public class TransitionsGroup
{
	private final LinkedList<Transition> transitions;

	public TransitionsGroup(LinkedList<Transition> transitions)
	{
		this.transitions = transitions;
	}

	public LinkedList<Transition> getTransitions()
	{
		// Changes made to the returned list show in this group.
		return this.transitions;
	}
}
