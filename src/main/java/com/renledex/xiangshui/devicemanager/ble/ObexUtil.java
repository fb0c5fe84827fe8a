/*
 * Sends one file over a stream pair in an OBEX-style exchange: connect, a put naming the file,
 * body packets of up to bufSize file bytes, then a closing write. Every packet is flushed and
 * answered by a reply read from inStream, whose first byte decides whether to go on. Packet
 * lengths are written big-endian, and progress goes to an optional listener as whole percentages.
 */
package com.renledex.xiangshui.devicemanager.ble;

import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ObexUtil {

	private InputStream inStream;
	private OutputStream outStream;

	/**
	 * File bytes per body packet; also advertised in the connect packet.
	 */
	private short bufSize = 10240;

	public ObexUtil(InputStream inputStream, OutputStream outputStream) {
		super();
		inStream = inputStream;
		outStream = outputStream;
	}

	private byte[] getConnectCmd() {
		byte[] mMaxLen = ByteUtils.short2byte(bufSize);
		byte[] cmd = new byte[] { (byte) 0x80, 0x00, 0x07, 0x10, 0x00, mMaxLen[0], mMaxLen[1] };
		return cmd;
	}

	private byte[] getDisconnectCmd() {
		byte[] cmd = new byte[] {};
		return cmd;
	}

	private byte[] getFileNameCmd(String fileName) {
		byte[] name = null;
		try {
			name = fileName.getBytes("UnicodeBigUnmarked");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: "a.txt" gives 10 name bytes, so cmd is 18 bytes: packet header 3, name header
		// 3, name 10, zero terminator 2; the name header length at cmd[4..5] is 10 + 5 = 15.
		byte[] cmd = new byte[7 + 1 + name.length];

		// opcode
		cmd[0] = (byte) 0x82;
		// total len
		cmd[1] = (byte) ((cmd.length >> 8) & 0xff);
		cmd[2] = (byte) ((cmd.length) & 0xff);
		cmd[3] = (byte) 0x01;
		// len
		cmd[4] = (byte) (((name.length + 5) >> 8) & 0xff);
		cmd[5] = (byte) (((name.length + 5)) & 0xff);
		// data
		int index = 0;
		for (; index < name.length; index++) {
			cmd[6 + index] = name[index];
		}
		// Two zero bytes end the UTF-16 name.
		cmd[6 + index++] = (byte) 0;
		cmd[6 + index] = (byte) 0;
		return cmd;
	}

	public boolean sendFile(File f) {
		return sendFile(f, null);
	}

	/**
	 * True only if every checked reply was accepted, the file was read to its end and the closing
	 * write was made; a missing file, a rejected reply or an exception gives false.
	 */
	public boolean sendFile(File f, IProgressListener listener) {
		boolean result = false;
		if (f == null || !f.exists()) {
			return result;
		}
		FileInputStream inputStream = null;
		try {
			// write connect
			outStream.write(getConnectCmd());
			outStream.flush();
			LogUtil.log("bt write------connect");
			// read reponse
			byte[] responseC = new byte[7];
			int len = inStream.read(responseC);
			LogUtil.log("read--------len:" + len + ",data:" + Arrays.toString(responseC));
			// check
			if (len > 0 && responseC[0] == (byte) 0xA0) {
				// write file name
				outStream.write(getFileNameCmd(f.getName()));
				outStream.flush();
				LogUtil.log("bt write------filename:" + f.getName());
				// read response
				byte[] responseF = new byte[3];
				len = inStream.read(responseF);
				LogUtil.log("read--------len:" + len + ",data:" + Arrays.toString(responseF));
				// check
				if (len > 0 && responseF[0] == (byte) 0xA0) {
					// write file body
					inputStream = new FileInputStream(f);
					int fLen = inputStream.available();
					byte[] buffer = (byte[]) new byte[bufSize];
					int offset = 0;
					boolean canSend = true;
					int lastProgress = -1;
					while ((len = inputStream.read(buffer)) != -1) {
						offset += len;
						byte[] body = new byte[len];
						System.arraycopy(buffer, 0, body, 0, len);
						// The chunk that brings offset to fLen goes out as the final packet and
						// must be answered 0xA0; earlier chunks need 0x90.
						if (offset >= fLen) {
							// end
							if (canSend) {
								// write file body end text
								outStream.write(ObexUtil.buildFileEnd(body));
								outStream.flush();
								LogUtil.log("bt write------endbody");
								// read response
								len = inStream.read(responseF);
								LogUtil.log("read--------len:" + len + ",data:" + Arrays.toString(responseF));
								// check
								if (len > 0 && responseF[0] == (byte) 0xA0) {
									canSend = true;
								} else {
									// Further writes stop: the next chunk breaks the loop, or if
									// none is left, canSend keeps the check after the loop false.
									canSend = false;
								}
							} else {
								break;
							}
						} else {
							if (canSend) {
								// write file body text
								outStream.write(ObexUtil.buildFileBody(body));
								outStream.flush();
								LogUtil.log("bt write------body");
								// read response
								len = inStream.read(responseF);
								LogUtil.log("read--------len:" + len + ",data:" + Arrays.toString(responseF));
								// check
								if (len > 0 && responseF[0] == (byte) 0x90) {
									canSend = true;
								} else {
									canSend = false;
								}
							} else {
								break;
							}
						}
						if (listener != null) {
							// Example: 5120 of 20480 bytes gives 25; lastProgress stops the same
							// or a lower value from being reported again.
							int temp = (int) (offset / (float) fLen * 100);
							if (temp > lastProgress) {
								listener.onProgressChanged(temp);
								lastProgress = temp;
							}
						}
					}
					// only reached the end of the file cleanly if the last response was accepted
					if (len == -1 && canSend) {
						// Reached only when len is -1; after a break len still holds a chunk
						// length. The reply to this write is not checked.
						outStream.write(getDisconnectCmd());
						outStream.flush();
						LogUtil.log("bt write------disconnect:");
						// read response
						len = inStream.read(responseF);
						LogUtil.log("read--------len:" + len + ",data:" + Arrays.toString(responseF));
						result = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.log("send file err----------" + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Example: a 10240-byte chunk gives total length 10246 (bytes 0x28, 0x06) and header length
	 * 10243, covering the 0x48 id, its two length bytes and the data.
	 */
	public static byte[] buildFileBody(byte[] body) {
		byte[] cmd = new byte[3 + 3 + body.length];
		// opcode
		cmd[0] = (byte) 0x02;
		// total len
		cmd[1] = (byte) ((cmd.length >> 8) & 0xff);
		cmd[2] = (byte) ((cmd.length) & 0xff);
		cmd[3] = (byte) 0x48;
		// len
		cmd[4] = (byte) (((body.length + 3) >> 8) & 0xff);
		cmd[5] = (byte) (((body.length + 3)) & 0xff);
		for (int index = 0; index < body.length; index++) {
			cmd[6 + index] = body[index];
		}
		return cmd;
	}

	/**
	 * Same layout as buildFileBody, but final opcode 0x82 and header 0x49 mark the last chunk.
	 */
	public static byte[] buildFileEnd(byte[] body) {
		byte[] cmd = new byte[3 + 3 + body.length];
		// opcode
		cmd[0] = (byte) 0x82;
		// total len
		cmd[1] = (byte) ((cmd.length >> 8) & 0xff);
		cmd[2] = (byte) ((cmd.length) & 0xff);
		cmd[3] = (byte) 0x49;
		// len
		cmd[4] = (byte) (((body.length + 3) >> 8) & 0xff);
		cmd[5] = (byte) (((body.length + 3)) & 0xff);
		for (int index = 0; index < body.length; index++) {
			cmd[6 + index] = body[index];
		}
		return cmd;
	}
}
