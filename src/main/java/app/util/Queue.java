package app.util;

/**
 * Linked first-in first-out queue of objects
 */
public final class Queue
{
	/** front of queue */
	private Node head = null;

	/** back of queue */
	private Node tail = null;

	/** number of elements in queue */
	private int size = 0;

	/**
	 * Returns true if the queue is empty
	 * 
	 * @return true if the queue is empty
	 */
	public final boolean isEmpty()
	{
		if(size == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears out the queue
	 */
	public final void clear()
	{
		head = null;
		tail = null;
		size = 0;
		System.gc();
	}
	
	/**
	 * Queues a value at the back of the queue
	 * 
	 * @param value
	 *            value to queue
	 */
	public final void enqueue(Object value)
	{
		Node newNode = new Node();
		newNode.value = value;
		newNode.next = null;
		// A one-element queue keeps tail null; tail is set by the second enqueue.
		if(size == 0)
		{
			head = newNode;
		}
		else if(size == 1)
		{
			tail = newNode;
			head.next = tail;
		}
		else
		{
			tail.next = newNode;
			tail = newNode;
		}
		size++;
	}

	/**
	 * Dequeues and returns the front value
	 * 
	 * @return front value of the queue, or null if it is empty
	 */
	public final Object dequeue()
	{
		if(size == 0)
		{
			return null;
		}
		Object toReturn = head.value;
		// tail is not cleared when the last node leaves, but enqueue keys off size so the stale
		// tail is overwritten.
		head = head.next;
		size--;
		return toReturn;
	}
}
