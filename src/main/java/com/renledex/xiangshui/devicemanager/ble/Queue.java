/*
 * Circular byte buffer: write adds at rear, read takes from front, both wrapping modulo the array
 * length; one slot stays free so equal pointers mean empty, giving max - 1 usable bytes.
 */
package com.renledex.xiangshui.devicemanager.ble;

/**
 * 队列类
 */
public class Queue
{
	public int front;					//队头指针
	public int rear;					//队尾指针
	public byte[] data;					//数组下标表示队列项

	public Queue(int max)
	{
		data = new byte[max];				//初始化判空标志
		rear = front = 0;
	}

	/**
	 * Capacity, not the count of stored bytes.
	 */
	public int size()
	{
		if (data != null)
			return data.length;
		return 0;
	}

	public void clear()
	{
		rear = front = 0;
		for(int i = 0;i < size();i++)
		{
			data[i] = 0;
		}
	}

	public boolean full()					//判满
	{
		return (((rear + 1) % size()) == front) ? true : false;
	}

	public boolean empty()				//判空
	{
		return rear == front ? true : false;
	}

	public byte get(int offset)
	{ //获取队列指定偏移位置的数据
		return data[(front + offset) % size()];
	}

	public int read()
	{
		if (!empty())
		{
			int temp = data[front];				//将数组data中front位置的保存到temp中
			front = (front + 1) % size();		//队头指针循环加1
			// Masked to 0..255 so the empty result 0xFFFF cannot match a byte.
			return temp & 0xFF;
		}
		return 0xFFFF;
	}

	public void write(byte x)				//数组单向循环插入,尾部插入
	{
		// A full queue drops the byte.
		if (full() == false)				//如果队列不满
		{
			data[rear] = x;					//向队尾指针插入元素
			rear = (rear + 1) % size();		//队尾指针循环加1
		}
	}
}
