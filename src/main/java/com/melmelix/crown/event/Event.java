/*
 * A base event that stores a non-null source object, rejects null at construction, and prints as
 * its class name followed by that source.
 */
package com.melmelix.crown.event;

/**
 * 事件
 */
public class Event {
	/**
	 * 事件源
	 */
	private Object source;

	/**
	 * 构造函数
	 * 
	 * @param source
	 *            事件源
	 */
	public Event(Object source)
	{
		if (source == null)
		{
			throw new IllegalArgumentException("null source");
		}

		this.source = source;
	}

	/**
	 * 描述事件
	 * 
	 * @return 事件描述文字
	 */
	@Override
	public String toString()
	{
		return new StringBuilder().append(this.getClass().getName()).append(
				"[source=").append(source).append("]").toString();
	}
}
