package palio.modules.hetman;

/**
 * A node (state) of a process. Its id is part of the codes of the Palio objects of the
 * transitions that lead to it: &lt;process prefix&gt;.&lt;node id&gt;.condition, .action, .form.
 */
public class Node
{
	private final String id;

	public Node(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return this.id;
	}
}
