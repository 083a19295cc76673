package palio.modules.hetman.objects;

import palio.modules.hetman.Transition;

/**
 * A workflow object that belongs to a transition; its default code is built from the
 * transition's destination node.
 */
public abstract class TransitionObject extends HetmanObject
{
	/**
	 * The transition the object belongs to.
	 */
	protected final Transition transition;

	public TransitionObject(Transition transition, String palioObjectCode)
	{
		super(transition.getProcess(), palioObjectCode);
		this.transition = transition;
	}

	public Transition getTransition()
	{
		return this.transition;
	}
}
