package palio.modules.hetman;

/**
 * A transition of a process to its destination node.
 */
public class Transition
{
	private final Process process;
	private final Node destination;

	public Transition(Process process, Node destination)
	{
		this.process = process;
		this.destination = destination;
	}

	public Process getProcess()
	{
		return this.process;
	}

	public Node getDestination()
	{
		return this.destination;
	}
}
