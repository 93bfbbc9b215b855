package com.melmelix.crown.event;

/**
 * Carries a display range from startIndex to endIndex, active by default; both indices are stored
 * unchecked.
 */
public final class Message extends Event {

	// 是否需要显示标志
	private boolean active = true;
	// 信息开始坐标
	private int startIndex;

	// 信息结束坐标
	private int endIndex;

	/**
	 * 构造函数
	 * 
	 * @param source
	 *            信息跟踪对象
	 * @param bx
	 *            信息开始坐标
	 * @param ex
	 *            信息结束坐标
	 */
	public Message(Object source, int bx, int ex)
	{
		super(source);
		this.startIndex = bx;
		this.endIndex = ex;
	}
}
