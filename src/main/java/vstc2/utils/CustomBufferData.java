/*
 * One buffered chunk: its CustomBufferHead and the bytes it carries.
 */
package vstc2.utils;

/**
 * 缓冲中的一段数据: 头和字节
 */
public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
