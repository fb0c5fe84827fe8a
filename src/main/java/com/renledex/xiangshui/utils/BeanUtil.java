/*
 * Makes a deep copy of an object by serializing it to an in-memory byte array and reading it
 * straight back. The source and everything it references must be Serializable.
 */
package com.renledex.xiangshui.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Bean 工具类
 */
public class BeanUtil {
    public static <T> T cloneTo(T src) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        T dto = null;
        try {
            out = new ObjectOutputStream(byteOut);
            out.writeObject(src);
            out.flush();
            in = new ObjectInputStream(new ByteArrayInputStream(byteOut.toByteArray()));
            // The cast is unchecked. readObject rebuilds the object graph from the bytes written
            // just above.
            dto = (T) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The result is null when writing or reading fails. For example, a non-Serializable field
        // throws inside the try and is only printed.
        return dto;
    }
}
