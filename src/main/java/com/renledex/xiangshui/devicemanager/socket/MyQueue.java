/*
 * Keeps a fixed-size ring of bytes that slides over an incoming stream to spot the frame
 * terminator. write appends until the ring is full, then TryToMatchEnd compares the held bytes
 * with SocketFrame.FRAME_END and, on a mismatch, drops the oldest byte. begin and end wrap modulo
 * the array length.
 */
package com.renledex.xiangshui.devicemanager.socket;

public class MyQueue {

    private int size;// 数组元素总个数
    private int begin = 0;// 起点下标
    private int end = 0;// 终点下标
    private byte[] data;// 队列数据
    private byte[] endValues;

    public MyQueue(int size) {
        this.size = size;
        data = new byte[size];
        endValues = SocketFrame.FRAME_END.getBytes();
    }

    private int getSize() {
        return data == null ? 0 : data.length;
    }

    private boolean isEmpty() {
        // begin=end时队列为空
        return (begin == end);
    }

    public boolean isFull() {
        // One slot stays unused so that full differs from empty; with size 4, begin 0 and end 3
        // give (3+1)%4 == 0, which is full.
        return (end + 1) % getSize() == begin;
    }

    public void clear() {
        begin = end = 0;
    }

    public int read() {
        if (!isEmpty()){
            int r =data[begin] & 0xff;// byte转为无符号的int
            begin = (begin + 1) % getSize();
            return r;
        }
        // 0xffff signals an empty queue and lies outside the 0..255 range of real bytes.
        return 0xffff;
    }

    private byte get(int index) {
        return data[(begin + index) % getSize()];
    }

    // 满了就不放了，塞不进去了
    public boolean write(byte b) {
        if (isFull()){
            return false;
        }
        end = (end + 1) % getSize();
        data[end % getSize()] = b;
        return true;
    }

    public boolean TryToMatchEnd(){
        if (isFull()){
            // The loop runs to size, so endValues must hold at least size bytes or the indexing
            // throws.
            for (int i = 0; i < size; i++) {
                if (get(i) != endValues[i]){
                    //满员时出现不匹配结束符的，就把队首清除出去
                    read();
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
