/*
 * In-memory parameter list guarded by the instance lock, loaded from one file and saved back to it
 * with Java object serialization. init must run first: it records the file and replaces the list
 * with the saved contents. sync then overwrites the whole file with a snapshot of the current
 * list. add, remove, clear and sort change only memory until sync is called.
 */
package com.landicorp.pbocengine.parameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 参数列表管理：内存中的列表，init 指定的文件保存（sync 写回）
 */
public abstract class BaseParameterManager<T extends Serializable> {
    private final List<T> items = new ArrayList<T>();
    private String file;

    /**
     * 遍历回调，返回 false 时停止遍历
     */
    public interface EachHandler<T> {
        boolean handle(T data);
    }

    /** 指定保存文件，并读入其中已有的参数（文件不存在时为空列表） */
    @SuppressWarnings("unchecked")
    public synchronized boolean init(String file) {
        this.file = file;
        // The list is cleared before loading, so a second init replaces the entries instead of
        // appending to them; after a failed read, the list stays empty.
        items.clear();
        File f = new File(file);
        if (!f.exists()) {
            return true;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(f));
            // The cast is unchecked and elements are not checked against T here, so a file written
            // by another manager loads without error and fails with ClassCastException only where
            // an element is used.
            items.addAll((List<T>) in.readObject());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
        }
    }

    /** 写回文件；未 init 时无处保存，返回 false */
    public synchronized boolean sync() {
        if (file == null) {
            return false;
        }
        ObjectOutputStream out = null;
        try {
            File f = new File(file);
            if (f.getParentFile() != null) {
                // Parent directories are created, so the first sync into a new path can open the
                // file.
                f.getParentFile().mkdirs();
            }
            out = new ObjectOutputStream(new FileOutputStream(f));
            out.writeObject(new ArrayList<T>(items));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void foreach(EachHandler<T> handler) {
        // The loop runs over a copy, so a handler may add or remove entries (the lock is
        // reentrant) without disturbing it; returning false stops the loop early.
        for (T item : new ArrayList<T>(items)) {
            if (!handler.handle(item)) {
                break;
            }
        }
    }

    public synchronized T get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public synchronized void add(T item) {
        items.add(item);
    }

    public synchronized boolean remove(T item) {
        return items.remove(item);
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized void sort(Comparator<T> comparator) {
        Collections.sort(items, comparator);
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }
}
