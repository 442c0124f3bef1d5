package app.util;

/**
 * Node for the queue
 */
final class Node
{
	/** value held by this node */
	Object value;

	/** next node in queue */
	Node next;
}
