/*
 * A FIFO of CustomBufferData in which every method locks the instance, so one thread can add while
 * another removes.
 */
package vstc2.utils;

import java.util.LinkedList;

/**
 * 先进先出的数据缓冲: 回调线程放入，播放线程取出
 */
public class CustomBuffer {
	private final LinkedList<CustomBufferData> list = new LinkedList<CustomBufferData>();

	public synchronized void addData(CustomBufferData data) {
		list.add(data);
	}

	/** 取出最早的一段，没有时为null */
	public synchronized CustomBufferData RemoveData() {
		return list.poll();
	}

	public synchronized void ClearAll() {
		list.clear();
	}
}
