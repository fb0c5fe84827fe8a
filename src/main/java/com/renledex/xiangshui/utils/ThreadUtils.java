package com.renledex.xiangshui.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread helper
 *
 */
public class ThreadUtils {
    
    private static final int NORMAL_POOL_SIZE = Integer.MAX_VALUE;
    
    private static ExecutorService normalTask; 
    
    private ThreadUtils () {
        
    }
    
    /**
     * start a new thread task
     * @param runnable
     * @return Thread
     */
    public static Thread startThread(Runnable runnable){
        Thread t = new Thread(runnable);
        t.start();
        return t;
    }
    
    /**
     * start a new thread task with name
     * @param runnable
     * @param name
     * @return Thread
     */
    public static Thread startThread(Runnable runnable,String name){
        Thread t = new Thread(runnable,name);
        t.start();
        return t;
    }
    
    /**
     * execute task in thread pool
     * @param runnable : runnable which will be executed
     */
    public static void executeNormalTask(Runnable runnable){
        if (normalTask == null) {          
            // A SynchronousQueue holds no tasks, so each task goes to an idle thread or gets a new
            // thread, with no upper bound. Threads beyond the single core thread end as soon as
            // they are idle, because keep-alive is 0.
            normalTask = new ThreadPoolExecutor(1,NORMAL_POOL_SIZE, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        normalTask.execute(runnable);
    }

}
