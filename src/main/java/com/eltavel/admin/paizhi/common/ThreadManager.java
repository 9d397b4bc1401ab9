/*
 * Sends Runnables and AsyncTasks to separate executors by kind of work, so jobs for one device
 * wait in their own queue and not behind another's. The manager is a process-wide singleton that
 * is created on demand. clearThreadResource shuts every pool down and drops the instance, so the
 * next getInstance call builds a fresh set of pools. Code that keeps the old reference gets
 * silently ignored or logged submissions.
 */
package com.eltavel.admin.paizhi.common;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程管理器
 */
public final class ThreadManager {

    private static ThreadManager instance;

    /**
     * Thread count for six of the pools; the ICT pool uses five and the AsyncTask pool grows as
     * needed.
     */
    private static final int FIXEDNUMBER = 3;

    /**
     * Makes the gangdu pool's shutdown check and its submit one step, as against shutting it down.
     */
    private Object singleLock = new Object();

    /**
     * Counts AsyncTask submissions for the log only; nothing else reads it.
     */
    int testNum=0;

    /**
     * gangdu线程池
     */
    private final ExecutorService gangduThreadPool = Executors
            .newFixedThreadPool(FIXEDNUMBER);
    /**
     * 通用固定线程池
     */
    private final ExecutorService fixedThreadPool = Executors.
            newFixedThreadPool(FIXEDNUMBER);
    /**
     * singleThread线程池
     */
    private final ExecutorService singleThread=Executors.
            newFixedThreadPool(FIXEDNUMBER);
    /**
     * 电机
     */
    private final ExecutorService mMotorTool = Executors.
            newFixedThreadPool(FIXEDNUMBER);
    /**
     * NV11
     */
    private final ExecutorService mNv11Tool = Executors.
            newFixedThreadPool(FIXEDNUMBER);

    /**
     * 出币
     */
    private final ExecutorService mOutCoinTool=Executors.
            newFixedThreadPool(FIXEDNUMBER);

    /**
     * 纸币模块
     */
    private final ExecutorService mICTNoteTool = Executors.
            newFixedThreadPool(5);

    /**
     * A cached pool creates threads on demand and reuses idle ones, so queued AsyncTasks never
     * wait for a free thread.
     */
    private final ExecutorService mAsncTaskTool=Executors.
            newCachedThreadPool();

    /**
     * 私有构造函数，防止外部直接通过new来实例化
     */
    private ThreadManager(){
    }

    /**
     * 同步锁 是为了保证多线程时候不会出现重复创建本实例的情况
     */
    public static synchronized ThreadManager getInstance() {
        // After toNull clears the field, this builds a new instance with new pools.
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * 添放广播处理
     * @param command 线程执行体
     */
    public void addToGangduThread(Runnable command) {
        // Without the lock, a shutdown between the check and execute would make execute throw;
        // with it, a command sent after shutdown is dropped with no log.
        synchronized (singleLock) {
            if (!gangduThreadPool.isShutdown())
                gangduThreadPool.execute(command);
        }
    }

    /**
     * This pool runs FIXEDNUMBER threads, so tasks sent here may run at the same time.
     */
    public void addToSingleThread(Runnable command) {
        try {
            // Once the pool is shut down, execute throws RejectedExecutionException, which is
            // caught and only logged, so the command never runs.
            singleThread.execute(command);
        } catch (Exception e) {
            LogUtil.d(e.toString());
        }
    }

    /**
     * 电机线程处理
     */
    public void addToMotorThread(Runnable command) {
        try {
            mMotorTool.execute(command);
        } catch (Exception e) {
            LogUtil.d(e.toString());
        }
    }

    /**
     * NV11线程处理
     */
    public void addToNv11Thread(Runnable command){
        try {
            mNv11Tool.execute(command);
        }catch (Exception e){
            LogUtil.e("execute error",e);
        }
    }

    public void addToOutCoinThread(Runnable command){
        try {
            mOutCoinTool.execute(command);
        }catch (Exception e){
            LogUtil.e("execute error",e);
        }
    }

    /**
     * 新加入一个线程
     */
    public void addToFixedThreadPool(Runnable command) {
        try {
            fixedThreadPool.execute(command);
        } catch (Exception e) {
            LogUtil.d(e.toString());
        }
    }

    /**
     * 纸币模块线程处理
     */
    public void addICTThreadPool(Runnable command){
        try {
            mICTNoteTool.execute(command);
        }catch (Exception e){
            LogUtil.d(e.toString());
        }
    }


    /**
     * 在缓存线程池中执行异步任务
     */
    public void excutAsncTask(AsyncTask<Void,Void,Void> task){
        if(task==null||mAsncTaskTool==null)
            return;

        // Logs the count before incrementing it, so the first task logs 0.
        LogUtil.d("threadName;testThreadNum="+testNum++);

        // An AsyncTask instance can run only once; executing the same one again throws
        // IllegalStateException, which is not caught here.
        task.executeOnExecutor(mAsncTaskTool);
    }

    /**
     * 关闭电机线程
     */
    public void shutDownMotorThread(boolean now){
        if(mMotorTool!=null){
            try{
                // With now set, running tasks are interrupted and queued ones dropped; otherwise
                // queued work finishes and new work is refused.
                if (now)
                    mMotorTool.shutdownNow();
                else
                    mMotorTool.shutdown();
            }catch (SecurityException e){
                LogUtil.d(e.toString());
            }
        }
    }

    /**
     * 这个方法只用于释放singleThread资源
     */
    private void shutDownSingleThread(boolean now){
        try{
            if (now)
                singleThread.shutdownNow();
            else
                singleThread.shutdown();
        }catch (SecurityException e){
            LogUtil.d(e.toString());
        }
    }

    /**
     * 关闭NV11处理线程
     */
    public void shutDownNv11Thread(boolean now){
        if(mNv11Tool!=null){
            try{
                if (now)
                    mNv11Tool.shutdownNow();
                else
                    mNv11Tool.shutdown();
            }catch (SecurityException e){
                LogUtil.d(e.toString());
            }
        }
    }

    /**
     * 关闭广播线程池
     */
    private void shutDownBroadcastExecutor() {
        try {
            synchronized (singleLock) {
                // Taken under singleLock so it cannot fall between addToGangduThread's check and
                // its submit.
                gangduThreadPool.shutdown();
            }
        } catch (SecurityException e) {
            LogUtil.d(e.toString());
        }
    }

    /**
     * 关闭固定线程池
     */
    private void shutDownFixedExecutor(){
        try {

            fixedThreadPool.shutdown();
        } catch (SecurityException e) {
            LogUtil.d(e.toString());
        }
    }

    /**
     * 释放线程资源
     */
    public void clearThreadResource() {
        // Uses graceful shutdown, so queued work still finishes. Callers still holding the old
        // instance keep pools that reject work.
        LogUtil.d("clear!");
        shutDownFixedExecutor();
        shutDownBroadcastExecutor();
        shutDownSingleThread(false);
        shutDownMotorThread(false);
        shutDownNv11Thread(false);
        mOutCoinTool.shutdown();
        mICTNoteTool.shutdown();
        mAsncTaskTool.shutdown();
        // Cleared last, after every pool has been told to shut down.
        toNull();
    }

    /**
     * 清空单例对象instance
     */
    private static void toNull() {
        instance = null;
    }


}
