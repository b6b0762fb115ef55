/*
 * Header of a buffered chunk: a start code and the chunk's byte count.
 */
package vstc2.utils;

/**
 * 缓冲中一段数据的头: 起始码和数据字节数
 */
public class CustomBufferHead {
	public int startcode;
	public int length;
}
